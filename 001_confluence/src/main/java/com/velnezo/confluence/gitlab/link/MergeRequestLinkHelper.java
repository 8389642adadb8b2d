/*
 * Merge request link parsing: the AbstractLinkHelper logic keyed on "merge_requests".
 */
package com.velnezo.confluence.gitlab.link;

public class MergeRequestLinkHelper extends AbstractLinkHelper {

    @Override
    public String getKeyPath() {
        return "merge_requests";
    }
}
