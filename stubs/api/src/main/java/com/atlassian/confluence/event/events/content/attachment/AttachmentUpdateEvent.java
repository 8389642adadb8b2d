/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.pages.Attachment;
import java.util.List;

public class AttachmentUpdateEvent extends AttachmentEvent {
    public AttachmentUpdateEvent(Object source, List<Attachment> attachments, boolean suppressNotifications) {
        super(source, attachments, suppressNotifications);
    }
}
