package com.velnezo.confluence.gitlab.link;

import com.velnezo.confluence.common.link.LinkHelper;

/**
 * A common link helper interface for GitLab issues, merge requests, etc.
 */
public interface GitlabLinkHelper extends LinkHelper {

    /**
     * to get the value of :project_id
     */
    String getProjectId(String url);

    /**
     * get the id of an issue, merge request, etc.
     * @param url url of an item
     */
    String getId(String url);

    /**
     * remove the '?....' in a URL.
     */
    String getUrlWithoutParameters(String url);

    /**
     * The query string forwarded to the API, with defaults added and unusable pairs removed.
     */
    String getParameters(String url);

}
