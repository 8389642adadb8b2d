/*
 * Keys issue-link parsing on the issues path segment.
 */
package com.velnezo.confluence.github.link;

public class IssueLinkHelper extends AbstractLinkHelper {

	@Override
	public String getKeyPath() {
		return "issues";
	}
}
