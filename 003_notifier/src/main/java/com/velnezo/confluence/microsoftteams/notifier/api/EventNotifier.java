/*
 * Declares the notification entry points. Overloads take Confluence comment, page, blog post and
 * attachment events, and separately named methods take calendar and question-and-answer info
 * objects from the plugin's own model package.
 */
package com.velnezo.confluence.microsoftteams.notifier.api;

import com.atlassian.confluence.event.events.content.attachment.AttachmentEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.event.events.content.comment.CommentEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.velnezo.confluence.microsoftteams.notifier.model.CalendarEventInfo;
import com.velnezo.confluence.microsoftteams.notifier.model.QuestionAndAnswerEventInfo;

public interface EventNotifier {

    void notify(CommentEvent commentEvent);

    void notify(PageEvent pageEvent);

    void notify(BlogPostEvent blogPostEvent);

    void notify(AttachmentEvent attachmentEvent);

    /**
     * Takes a plugin model object, not a Confluence event.
     */
    void notifyCalendarEvent(final CalendarEventInfo calendarEventInfo);

    void notifyQuestionAndAnswerEvent(QuestionAndAnswerEventInfo questionAndAnswerEventInfo);
}
