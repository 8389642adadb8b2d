package com.velnezo.model.teams.payload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The message a Teams incoming webhook takes: one attachment holding an Adaptive Card.
 */
@Getter
public class Message {
    /**
     * Always "message", the type the webhook takes.
     */
    private final String type = "message";
    private final List<Attachment> attachments = new ArrayList<>();

    public Message(Map<String, Object> card) {
        // Exactly one attachment, whose content is the Adaptive Card map.
        attachments.add(new Attachment("application/vnd.microsoft.card.adaptive", card));
    }

    @Getter
    @AllArgsConstructor
    public static class Attachment {
        private final String contentType;
        private final Map<String, Object> content;
    }
}
