package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.PluginEntity;

import java.util.Date;

import lombok.Data;

/**
 * Base of the stored models: the row id, whether the entity is enabled (new ones are) and when it
 * last changed. Models that are found by key or tag override getKey and getTag; by default they
 * have none.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractPluginEntity implements PluginEntity {

    private Integer id;
    /**
     * True by default, so a new entity is enabled unless set otherwise.
     */
    private boolean enabled = true;
    private Date lastModified;

    /**
     * Null means no key; models found by key override this.
     */
    @Override
    public String getKey() {
        return null;
    }

    @Override
    public String getTag() {
        return null;
    }
}
