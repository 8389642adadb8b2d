/*
 * Base for HTTP clients that send token-authenticated requests to JSON services. getEntity and
 * postEntity build a GET or a JSON POST and pass it to executeRequest. executeRequest builds a
 * client with the configured timeouts and retry handler, lets the subclass add headers, and binds
 * a 200 body to the requested type; any other status goes to processErrorResponse. Exceptions are
 * logged and rethrown there, but postEntity catches them and returns null.
 */
package com.velnezo.confluence.common.rest;

import com.google.common.base.Throwables;
import com.velnezo.util.ConnectorUtil;

import java.nio.charset.StandardCharsets;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.core.type.TypeReference;

@Slf4j
public abstract class AbstractRestClient {
    /**
     * Caps the length of logged response bodies and stack traces, in characters.
     */
    public static final int DEFAULT_ERROR_MESSAGE_LENGTH = 3000;
    /**
     * Milliseconds, as RequestConfig expects, so 200000 is 200 seconds, applied to connecting,
     * leasing a pooled connection and reading alike.
     */
    public static final int DEFAULT_REQUEST_TIMEOUT = 200000;


    protected final ObjectMapper objectMapper = ConnectorUtil.createObjectMapper(true);
    /**
     * Read on each createClient call, so a change affects only clients created afterwards.
     */
    protected int requestTimeout = DEFAULT_REQUEST_TIMEOUT;

    protected CloseableHttpClient createClient() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(requestTimeout)
                .setConnectionRequestTimeout(requestTimeout)
                .setSocketTimeout(requestTimeout).build();
        return HttpClientBuilder.create()
                .useSystemProperties()
                .setRetryHandler(new RetryHandler())
                .setDefaultRequestConfig(config)
                .build();
    }
    
    protected <T> T getEntity(final String url, final String token, final TypeReference<T> clazz) {
        return executeRequest(url, token, new HttpGet(url), clazz);
    }
    
    protected <T> T postEntity(final String url, final String token, final Object payload, final TypeReference<T> clazz) {
    	try {
            final HttpPost request = new HttpPost(url);
            request.addHeader(HttpHeaders.CONTENT_TYPE, ContentType.APPLICATION_JSON.toString());
            // A String payload is sent as its UTF-8 bytes unchanged, so it should already hold
            // JSON text; any other object is serialized by the shared ObjectMapper.
            final byte[] payloadBytes = payload instanceof String
                    ? ((String)payload).getBytes(StandardCharsets.UTF_8) : objectMapper.writeValueAsBytes(payload);
            request.setEntity(new ByteArrayEntity(payloadBytes));
            return executeRequest(url, token, request, clazz);
        } catch (Exception e) {
    		log.error(e.getMessage(), e);
    		return null;
    	}
    }

    @SneakyThrows
    protected <T> T executeRequest(final String url, final String token, final HttpRequestBase request, final TypeReference<T> clazz) {

        String content = null;
        int statusCode = 0;
        try {
            log.debug("URL: {}", url);
            // A new client is built and closed for every request, so no connections are reused
            // between calls.
            try (final CloseableHttpClient client = createClient()) {

                processHeaders(url, token, request);
                HttpResponse response = client.execute(request);

                content = EntityUtils.toString(response.getEntity());
                statusCode = response.getStatusLine().getStatusCode();
                log.debug("Status code: {}", statusCode);
                log.debug("Content: {}", content);
                if (statusCode == HttpStatus.SC_OK) {
                    // For a String target type the raw body is returned unchanged; otherwise
                    // Jackson binds it, and a parse error is caught below, logged and rethrown.
                    return clazz.getType().equals(String.class) ? (T) content :
                            objectMapper.readValue(content, clazz);
                }
                return processErrorResponse(url, token, statusCode, content, request, response, clazz);
            }
        } catch (Exception e) {
            // content and statusCode keep their initial values when the failure happens before a
            // response is read, so such a failure logs status 0 and an empty response.
            logErrorResponse(url, statusCode, content);
            String errorText = Throwables.getStackTraceAsString(e);
            log.error(e.getMessage() + ", \n stacktrace: " + errorText.substring(0, Math.min(errorText.length(), DEFAULT_ERROR_MESSAGE_LENGTH)));
            throw e;
        }
    }

    @SneakyThrows
    protected void logErrorResponse(final String url, final int statusCode, final String content) {
        if(content == null) {
            log.error("Response is empty for url: {}, status code: {}", url, statusCode);
        }
        else {
            log.error("Error while getting content from url {}", url);
            log.error("Status code: {}", statusCode);
            log.error("Response: \n{}", content.substring(0, Math.min(content.length(), DEFAULT_ERROR_MESSAGE_LENGTH)));
        }
    }

    protected abstract void processHeaders(final String url, final String token, final HttpRequestBase request);

    protected abstract <T> T processErrorResponse(final String url, final String token, final int statusCode, final String content,
                                                  final HttpRequestBase request, final HttpResponse response, final TypeReference<T> clazz);
}
