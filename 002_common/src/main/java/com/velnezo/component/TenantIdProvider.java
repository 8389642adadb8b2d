package com.velnezo.component;

/**
 * The id of this installation, made once and kept.
 */
public interface TenantIdProvider {

    /**
     * The same value on every call once it has been made.
     */
    String getTenantId();
}
