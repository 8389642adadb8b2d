/*
 * Routes each call to the first delegate, in list order, whose isAccepted returns true, so the
 * list order decides which helper wins when several accept a URL.
 */
package com.velnezo.confluence.azure.link;

import java.util.List;

public class DelegateLinkHelper implements AzureLinkHelper {

    protected final List<AzureLinkHelper> delegates;

    public DelegateLinkHelper(final List<AzureLinkHelper> delegates) {
        this.delegates = delegates;
    }

    @Override
    public String getBaseUrl(final String url) {
        final AzureLinkHelper linkHelper = getAccepted(url);
        return linkHelper.getBaseUrl(url);
    }

    @Override
    public String getOriginalBaseUrl(final String url) {
        final AzureLinkHelper linkHelper = getAccepted(url);
        return linkHelper.getOriginalBaseUrl(url);
    }

    @Override
    public String getOrganizationID(final String url) {
        final AzureLinkHelper linkHelper = getAccepted(url);
        return linkHelper.getOrganizationID(url);
    }

    @Override
    public String getProjectName(final String url) {
        final AzureLinkHelper linkHelper = getAccepted(url);
        return linkHelper.getProjectName(url);
    }

    @Override
    public String getId(final String url) {
        final AzureLinkHelper linkHelper = getAccepted(url);
        return linkHelper.getId(url);
    }

    @Override
    public boolean isAccepted(final String url) {
        // True exactly when some delegate accepts the URL.
        return getAccepted(url) != null;
    }

    /**
     * Rescans the delegates on every call and returns null when none accepts; the forwarding
     * methods then throw NullPointerException, so callers should check isAccepted first.
     */
    public AzureLinkHelper getAccepted(final String url) {
        return delegates.stream()
                .filter(linkHelper -> linkHelper.isAccepted(url))
                .findFirst()
                .orElse(null);
    }
}
