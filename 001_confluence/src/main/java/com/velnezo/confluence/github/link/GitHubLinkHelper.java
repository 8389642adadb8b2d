/*
 * Declares owner, repository, id and query extraction for GitHub links on top of LinkHelper.
 */
package com.velnezo.confluence.github.link;

import com.velnezo.confluence.common.link.LinkHelper;

public interface GitHubLinkHelper extends LinkHelper {
	String getOwner(String url);
	String getRepo(String url);
	String getId(String url);
	String getUrlWithoutParameters(String url);
	String getParameters(String url);
}
