package com.velnezo.component;

import com.velnezo.model.MessageAudit;
import com.velnezo.service.MessageAuditService;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * POSTs a JSON payload to a webhook URL; any 2xx answer is a success. Run as a task, it fills the
 * message audit (if any) with the result and saves it.
 */
@Slf4j
public class SendPayloadTask implements Runnable {
    private final String payload;
    private final String url;
    private final MessageAudit messageAudit;
    private final MessageAuditService messageAuditService;

    public SendPayloadTask(String payload, String url) {
        this(payload, url, null, null);
    }

    public SendPayloadTask(String payload, String url, MessageAudit messageAudit, MessageAuditService messageAuditService) {
        this.payload = payload;
        this.url = url;
        this.messageAudit = messageAudit;
        this.messageAuditService = messageAuditService;
    }

    /**
     * @param throwErrors throw a failure (the URL is wrong, not reached or answers other than 2xx)
     *                    instead of logging it
     */
    public void sendMessage(boolean throwErrors) throws IOException, URISyntaxException {
        try {
            send();
        } catch (IOException | URISyntaxException | RuntimeException e) {
            if (throwErrors) {
                // Rethrown as is, so the caller sees the original type and message.
                throw e;
            }
            // Only the message is logged, without the stack trace.
            log.error("Can't send the message: {}", e.getMessage());
        }
    }

    @Override
    public void run() {
        try {
            // send() returns only for a 2xx answer, so reaching the next lines means success.
            int statusCode = send();
            if (messageAudit != null) {
                messageAudit.setStatusCode(statusCode);
                messageAudit.setSuccess(true);
            }
        } catch (Exception e) {
            log.error("Can't send the message: {}", e.getMessage());
            if (messageAudit != null) {
                // The failure goes into the audit, and the audit is still saved below.
                messageAudit.setException(e);
            }
        }
        // Saved after success and failure alike, dated at the end of the attempt. Nothing is saved
        // when the audit or the service is null.
        if (messageAudit != null && messageAuditService != null) {
            messageAudit.setDate(new Date());
            messageAuditService.save(messageAudit);
        }
    }

    /** Returns the HTTP status of a 2xx answer; throws for any other. */
    private int send() throws IOException, URISyntaxException {
        // A malformed URL fails here with a URISyntaxException before any request is made.
        HttpPost post = new HttpPost(new URI(url));
        post.setEntity(new StringEntity(payload, ContentType.APPLICATION_JSON));
        // A new client per send, closed together with the response, so no connection is kept
        // between sends.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            int statusCode = response.getStatusLine().getStatusCode();
            // The body is read so it can go into the error. A response without an entity gives an
            // empty body.
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
            // For example, 204 succeeds, while 199 and 301 both throw.
            if (statusCode < 200 || statusCode >= 300) {
                throw new IOException("The webhook answered " + statusCode + ": " + body);
            }
            return statusCode;
        }
    }
}
