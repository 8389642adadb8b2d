package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Record of one message sent, or not sent, for an event: what happened where (tag), to which
 * configuration and URL, and the result.
 */
@Getter
@Setter
@ToString
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageAudit {
    private Date date;
    private String eventType;
    private String tag;
    private Map<String, String> targetDetails;
    /**
     * Only the configuration's id, name and URL are recorded.
     */
    private Configuration configuration;
    private boolean success;
    private Integer statusCode;
    private String error;

    /**
     * Keeps the class name and message, not the stack trace; a null message is written as "null".
     */
    public void setException(Exception exception) {
        this.error = exception.getClass().getSimpleName() + ": " + exception.getMessage();
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Configuration {
        private Integer id;
        private String name;
        private String url;
    }
}
