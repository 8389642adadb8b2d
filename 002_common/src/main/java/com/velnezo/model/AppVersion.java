package com.velnezo.model;

import com.velnezo.ao.entity.EntityType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * A version of a product or app, by the product's or app's key.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
@EntityType("APP_VERSION")
public class AppVersion extends AbstractPluginEntity {
    /**
     * Equality uses only these fields, not the inherited id, enabled or lastModified.
     */
    private String key;
    private String name;
    private String version;
    private String url;
    private String notes;

    /**
     * Leaves url and notes null.
     */
    public AppVersion(String key, String name, String version) {
        this.key = key;
        this.name = name;
        this.version = version;
    }
}
