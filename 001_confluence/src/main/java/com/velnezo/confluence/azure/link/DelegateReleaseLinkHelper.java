/*
 * Combines the release-definition and single-release helpers, trying the "_release?" segment
 * before the "_releaseProgress?" one.
 */
package com.velnezo.confluence.azure.link;

import java.util.Arrays;

public class DelegateReleaseLinkHelper extends DelegateLinkHelper {

    public DelegateReleaseLinkHelper() {
        super(Arrays.asList(
                new ReleasesLinkHelper(),
                new ReleaseLinkHelper()));
    }
}
