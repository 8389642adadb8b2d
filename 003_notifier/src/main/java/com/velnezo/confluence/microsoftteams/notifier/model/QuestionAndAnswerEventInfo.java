package com.velnezo.confluence.microsoftteams.notifier.model;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A question or an answer just posted: who posted it, where (the space may be null), its title
 * and shortened text, its URL path and its topics (labels).
 */
@Data
@NoArgsConstructor
public class QuestionAndAnswerEventInfo {
    /**
     * Tells whether this is a question or an answer.
     */
    private QuestionType questionType;
    private ConfluenceUser trigger;
    /**
     * Null when there is no space, so check it before reading its key.
     */
    private Space space;
    private String title;
    private String abbreviateContent;
    private String urlPath;
    private List<String> topics;
}
