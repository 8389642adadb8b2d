package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * A managed webhook URL, kept at a level: personal ones are tagged with their owner's key, the
 * others with their source key. The tag and source keys are derived, so they are not read from
 * input.
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true, value = {"tag", "sourceKey", "sourceKeys", "userKeys"})
public abstract class AbstractUrlConfiguration<L extends ConfigurationLevel> extends AbstractPluginEntity
        implements LevelPluginEntity<L>, SourcePluginEntity, UserPluginEntity {

    private User owner = new User();
    private List<User> users = new ArrayList<>();

    public abstract String getUrl();

    @Override
    public String getTag() {
        L level = getLevel();
        // Personal URLs are tagged with the owner's user key, all others with the source key. A
        // personal one without an owner also uses the source key. The level's toString must be
        // exactly PERSONAL.
        return level != null && "PERSONAL".equals(level.toString()) && owner != null ? owner.getUserKey() : getSourceKey();
    }
}
