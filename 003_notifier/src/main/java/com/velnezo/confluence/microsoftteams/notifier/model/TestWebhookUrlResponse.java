/*
 * Response for a webhook test, echoing the request's three fields and adding the outcome flag and
 * an error message.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@NoArgsConstructor
public class TestWebhookUrlResponse {
    private String webhookUrl;
    private boolean useManagedWebhookUrl = false;
    private Integer webhookUrlId = null;
    /**
     * Lombok names the accessors isSuccess and setSuccess, so Jackson exposes this as the property
     * "success".
     */
    private boolean isSuccess;
    private String errorMessage;
}
