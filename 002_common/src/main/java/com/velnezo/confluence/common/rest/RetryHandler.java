/*
 * Apache HTTP client retry policy: up to three retries, including requests already sent, with no
 * exception class excluded.
 */
package com.velnezo.confluence.common.rest;

import java.util.Collections;

import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

public class RetryHandler extends DefaultHttpRequestRetryHandler {

    private static final int ATTEMPTS_COUNT = 3;

    public RetryHandler() {
        super(ATTEMPTS_COUNT, true, Collections.emptyList());
    }

}
