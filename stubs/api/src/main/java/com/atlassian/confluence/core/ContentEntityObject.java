/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.core;

import com.atlassian.confluence.api.model.content.id.ContentId;
import com.atlassian.confluence.labels.Label;
import java.util.ArrayList;
import java.util.List;

public abstract class ContentEntityObject extends AbstractVersionedEntityObject {
    private String title;
    private String urlPath;
    private String bodyAsString;
    private List<Label> labels = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDisplayTitle() {
        return title;
    }

    /** As set by the host. */
    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String urlPath) {
        this.urlPath = urlPath;
    }

    public String getBodyAsString() {
        return bodyAsString;
    }

    public void setBodyAsString(String bodyAsString) {
        this.bodyAsString = bodyAsString;
    }

    public String getBodyAsStringWithoutMarkup() {
        return bodyAsString == null ? null : bodyAsString.replaceAll("<[^>]*>", "");
    }

    public ContentId getContentId() {
        return ContentId.of(getId());
    }

    public List<Label> getLabels() {
        return labels;
    }

    public void setLabels(List<Label> labels) {
        this.labels = labels;
    }
}
