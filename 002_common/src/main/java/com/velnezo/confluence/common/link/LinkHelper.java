package com.velnezo.confluence.common.link;

/**
 * Resolves per-tenant link settings by tenant id.
 */
public interface LinkHelper {
    String getBaseUrl(final String tenantId);
    boolean isAccepted(final String tenantId);
}
