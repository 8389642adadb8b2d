/*
 * Keys pull-request link parsing on the pull path segment.
 */
package com.velnezo.confluence.github.link;

public class PullRequestLinkHelper extends AbstractLinkHelper {

	@Override
	public String getKeyPath() {
		return "pull";
	}

}
