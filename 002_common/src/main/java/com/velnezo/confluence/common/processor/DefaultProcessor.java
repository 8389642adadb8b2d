/*
 * Renders a macro's url parameter as an HTML link that opens in a new tab, or as a red error span
 * when the value is blank or fails to parse; other processors reuse its static link builder.
 */
package com.velnezo.confluence.common.processor;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;

import java.net.URI;
import java.net.URL;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class DefaultProcessor implements Processor {

    static final String BAD_URL = "<span style='color: red'>Bad URL parameter</span>";
    static final String DEFAULT_URL = "<a href=\"%1$s\" target=\"_blank\" >%1$s</a>";

    @Override
    public boolean canProcess(Map<String, String> parameters) {
        return false;
    }

    @Override
    public String process(Map<String, String> parameters, ConversionContext conversionContext) {
        String url = getUrl(parameters);
        return getRawLink(url);
    }

    public static String getRawLink(String url) {
        try {
            // Blank covers null, empty and whitespace-only values.
            if (!StringUtils.isNotBlank(url)) {
                return BAD_URL;
            }
            // Both constructors only validate; a relative value or one with an unknown scheme
            // throws and falls through to the catch.
            new URI(url);
            new URL(url);
            return String.format(DEFAULT_URL, StringEscapeUtils.escapeHtml4(url));
        } catch (Exception e) {
            log.warn("Bad url {}: {}", url, e.getMessage());
            return BAD_URL;
        }
    }
}
