package com.velnezo.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.ao.PluginSettingRepository;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.util.ConnectorUtil;

import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import net.java.ao.DBParam;
import net.java.ao.Query;

/**
 * Keeps each model T as JSON in a {@link PluginSettingEntity} row. T is the type argument the
 * concrete repository gives; the rows' TYPE is its {@link EntityType}, else its upper-cased simple
 * name. The row id is the model id.
 */
public abstract class AbstractPluginSettingRepository<T extends PluginEntity> implements PluginSettingRepository<T> {

    protected final ActiveObjects activeObjects;
    protected final TransactionTemplate transactionTemplate;
    protected final ObjectMapper objectMapper = ConnectorUtil.createObjectMapper();
    private final Class<T> modelClass;
    private final String entityType;

    protected AbstractPluginSettingRepository(ActiveObjects activeObjects, TransactionTemplate transactionTemplate) {
        this.activeObjects = activeObjects;
        this.transactionTemplate = transactionTemplate;
        this.modelClass = findModelClass(getClass());
        EntityType type = modelClass.getAnnotation(EntityType.class);
        this.entityType = type != null ? type.value() : modelClass.getSimpleName().toUpperCase();
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> findModelClass(Class<?> repositoryClass) {
        // Walks up past subclasses that give no type argument, such as Spring proxies.
        for (Class<?> c = repositoryClass; c != null; c = c.getSuperclass()) {
            if (c.getGenericSuperclass() instanceof ParameterizedType type
                    && type.getActualTypeArguments()[0] instanceof Class<?> model) {
                return (Class<T>) model;
            }
        }
        throw new IllegalStateException("No model class given to " + repositoryClass.getName());
    }

    @Override
    public String getEntityType() {
        return entityType;
    }

    @Override
    public List<T> getAll() {
        return toModels(find("TYPE = ?", entityType));
    }

    @Override
    public T get(Integer id) {
        PluginSettingEntity row = getRow(id);
        return row == null ? null : toModel(row.getID(), row.getContent());
    }

    @Override
    public T getByKey(String key) {
        return toModels(find("TYPE = ? AND KEY = ?", entityType, key)).stream().findFirst().orElse(null);
    }

    @Override
    public List<T> getByTag(String tag) {
        return toModels(find("TYPE = ? AND TAG = ?", entityType, tag));
    }

    @Override
    public int count() {
        return activeObjects.count(PluginSettingEntity.class, Query.select().where("TYPE = ?", entityType));
    }

    /**
     * Updates the row of the model's id, or adds a row when there is none, and sets the row id on
     * the model.
     */
    @Override
    public T save(T model) {
        return transactionTemplate.execute(() -> {
            PluginSettingEntity row = getRow(model.getId());
            if (row == null) {
                row = activeObjects.create(PluginSettingEntity.class,
                        new DBParam("TYPE", entityType), new DBParam("CONTENT", "{}"));
            }
            model.setId(row.getID());
            row.setKey(model.getKey());
            row.setTag(model.getTag());
            row.setContent(toJson(model));
            row.save();
            return model;
        });
    }

    /**
     * Returns the deleted model, or null when there was no such row.
     */
    @Override
    public T delete(Integer id) {
        return transactionTemplate.execute(() -> {
            PluginSettingEntity row = getRow(id);
            if (row == null) {
                return null;
            }
            T model = toModel(row.getID(), row.getContent());
            activeObjects.delete(row);
            return model;
        });
    }

    @Override
    public int deleteAll() {
        return transactionTemplate.execute(() -> {
            PluginSettingEntity[] rows = find("TYPE = ?", entityType);
            activeObjects.delete(rows);
            return rows.length;
        });
    }

    protected PluginSettingEntity[] find(String where, Object... params) {
        return activeObjects.find(PluginSettingEntity.class, Query.select().where(where, params).order("ID"));
    }

    /**
     * The row of this id when it holds this repository's type.
     */
    private PluginSettingEntity getRow(Integer id) {
        PluginSettingEntity row = id == null ? null : activeObjects.get(PluginSettingEntity.class, id);
        return row != null && entityType.equals(row.getType()) ? row : null;
    }

    private List<T> toModels(PluginSettingEntity[] rows) {
        return Arrays.stream(rows).map(row -> toModel(row.getID(), row.getContent())).collect(Collectors.toList());
    }

    @SneakyThrows
    protected T toModel(int id, String content) {
        T model = objectMapper.readValue(content, modelClass);
        model.setId(id);
        return model;
    }

    @SneakyThrows
    private String toJson(T model) {
        return objectMapper.writeValueAsString(model);
    }
}
