/*
 * Classifies Confluence events and custom content as questions or answers of a questions plugin.
 * The event overload checks the event's runtime class name first. For a plugin-content-created
 * event it hands the event's content to the content overload, which compares the content's plugin
 * module key with each constant's key. Results come back as an Optional, empty when nothing
 * matches.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.atlassian.confluence.content.CustomContentEntityObject;
import com.atlassian.confluence.content.event.PluginContentCreatedEvent;
import com.atlassian.confluence.event.events.ConfluenceEvent;

import java.util.Optional;

import lombok.Getter;

@Getter
public enum QuestionType {
    QUESTION("com.atlassian.confluence.plugins.confluence-questions:question"),
    ANSWER("com.atlassian.confluence.plugins.confluence-questions:answer")
    ;

    /**
     * Full plugin module key, compared exactly with CustomContentEntityObject.getPluginModuleKey()
     * and exposed through the class-level getter.
     */
    private String pluginModuleKey;

    QuestionType(final String pluginModuleKey) {
        this.pluginModuleKey = pluginModuleKey;
    }

    /**
     * The class-name checks run before the instanceof check. A PluginContentCreatedEvent whose
     * content matches neither key still ends up empty, through the content overload.
     */
    public static Optional<QuestionType> from(ConfluenceEvent confluenceEvent) {
        // Events of the other questions plugin are matched by class name, as its classes are not on the classpath
        if (confluenceEvent.getClass().getName().equals("com.confluence.tiny.question.answer.services.QuestionEvent")) {
            return Optional.of(QUESTION);
        } else if (confluenceEvent.getClass().getName().equals("com.confluence.tiny.question.answer.services.AnswerEvent")) {
            return Optional.of(ANSWER);
        } else if (confluenceEvent instanceof PluginContentCreatedEvent) {
            return from(((PluginContentCreatedEvent) confluenceEvent).getContent());
        }

        return Optional.empty();
    }

    public static Optional<QuestionType> from(CustomContentEntityObject content) {
        if (isQuestionEvent(content)) {
            return Optional.of(QUESTION);
        } else if (isAnswerEvent(content)) {
            return Optional.of(ANSWER);
        }

        return Optional.empty();
    }

    public static boolean isQuestionEvent(CustomContentEntityObject content) {
        // Equals is called on the constant's key, so content with a null module key gives false
        // instead of throwing; a null content itself would throw.
        return QUESTION.getPluginModuleKey().equals(content.getPluginModuleKey());
    }

    public static boolean isAnswerEvent(CustomContentEntityObject content) {
        return ANSWER.getPluginModuleKey().equals(content.getPluginModuleKey());
    }
}
