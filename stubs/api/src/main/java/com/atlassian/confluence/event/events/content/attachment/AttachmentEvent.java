/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.event.events.content.attachment;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.event.events.content.ContentEvent;
import com.atlassian.confluence.pages.Attachment;
import java.util.List;

public abstract class AttachmentEvent extends ContentEvent {
    private final List<Attachment> attachments;

    protected AttachmentEvent(Object source, List<Attachment> attachments, boolean suppressNotifications) {
        super(source, suppressNotifications);
        this.attachments = attachments;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    /** The first attachment of the event. */
    public Attachment getAttachment() {
        return attachments.get(0);
    }

    /** The content the attachments belong to. */
    public ContentEntityObject getAttachedTo() {
        return getAttachment().getContainer();
    }

    @Override
    public ContentEntityObject getContent() {
        return getAttachedTo();
    }
}
