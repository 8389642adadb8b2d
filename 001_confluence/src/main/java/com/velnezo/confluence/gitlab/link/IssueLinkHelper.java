/*
 * Issue link parsing: the AbstractLinkHelper logic keyed on the "issues" segment.
 */
package com.velnezo.confluence.gitlab.link;

public class IssueLinkHelper extends AbstractLinkHelper{


    @Override
    public String getKeyPath() {
        return "issues";
    }
}
