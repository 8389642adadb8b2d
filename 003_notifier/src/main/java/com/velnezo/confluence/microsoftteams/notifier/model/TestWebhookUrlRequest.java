/*
 * Jackson-bound request naming a webhook URL to test, either given literally or picked through the
 * managed flag and numeric id; unknown JSON properties are ignored.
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
public class TestWebhookUrlRequest {
    private String webhookUrl;
    private boolean useManagedWebhookUrl = false;
    private Integer webhookUrlId = null;
}
