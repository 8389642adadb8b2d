package com.velnezo.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.util.ConnectorUtil;

import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Base of the plug-ins' ActiveObjects upgrade tasks: a lenient JSON mapper for the stored content,
 * and the writing of a model as a new plug-in setting row.
 */
public abstract class AbstractUpgradeTask implements ActiveObjectsUpgradeTask {

    /**
     * The same mapper factory the repositories use, so rows written here read back the same way.
     */
    protected final ObjectMapper objectMapper = ConnectorUtil.createObjectMapper();

    /**
     * Adds a {@link PluginSettingEntity} row for the model: TYPE from its {@link EntityType}, its
     * tag and key, and the model as JSON.
     */
    @SneakyThrows
    protected void savePluginSetting(PluginEntity model, ActiveObjects activeObjects) {
        Map<String, Object> row = new HashMap<>();
        // The model class, or a base class, must carry @EntityType. There is no fallback to the
        // class name here, so without it this throws a NullPointerException.
        row.put("TYPE", model.getClass().getAnnotation(EntityType.class).value());
        row.put("TAG", model.getTag());
        row.put("KEY", model.getKey());
        row.put("CONTENT", objectMapper.writeValueAsString(model));
        // The ID column is auto-incremented, so none is given.
        activeObjects.create(PluginSettingEntity.class, row);
    }
}
