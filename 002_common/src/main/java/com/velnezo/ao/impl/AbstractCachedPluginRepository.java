package com.velnezo.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.cache.CacheManager;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.ao.PluginRepository;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.ao.entity.PersistenceEntity;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.util.ConnectorUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import net.java.ao.Entity;
import net.java.ao.Query;

import org.springframework.core.ResolvableType;

/**
 * Keeps each model M as JSON in a row of its own ActiveObjects table E (columns TYPE, TAG, KEY,
 * CONTENT and whatever createParams adds). The rows' TYPE is M's {@link EntityType}, else its
 * upper-cased simple name; the row id is the model id. The host's ActiveObjects is in the same
 * process, so rows are read from it directly rather than kept in a cache.
 */
public abstract class AbstractCachedPluginRepository<M extends PluginEntity, E extends Entity & PersistenceEntity>
        implements PluginRepository<M> {

    protected final ActiveObjects activeObjects;
    protected final TransactionTemplate transactionTemplate;
    protected final ObjectMapper objectMapper = ConnectorUtil.createObjectMapper();
    private final Class<E> entityClass;
    private final Class<M> modelClass;
    private final String entityType;

    @SuppressWarnings("unchecked")
    protected AbstractCachedPluginRepository(ActiveObjects activeObjects, CacheManager cacheManager, Class<E> entityClass,
                                             TransactionTemplate transactionTemplate) {
        this.activeObjects = activeObjects;
        this.transactionTemplate = transactionTemplate;
        this.entityClass = entityClass;
        // Read from the concrete subclass's type argument. For example, a repository declared with
        // <Foo> gets Foo. The subclass must bind M to a real class, or getAnnotation below fails.
        this.modelClass = (Class<M>) ResolvableType.forClass(getClass()).as(AbstractCachedPluginRepository.class).resolveGeneric(0);
        EntityType type = modelClass.getAnnotation(EntityType.class);
        // Without the annotation, a model class ReportConfig is stored under TYPE "REPORTCONFIG".
        this.entityType = type != null ? type.value() : modelClass.getSimpleName().toUpperCase();
    }

    @Override
    public String getEntityType() {
        return entityType;
    }

    @Override
    public List<M> getAll() {
        return toModels(find("TYPE = ?", entityType));
    }

    @Override
    public M get(Integer id) {
        E row = getRow(id);
        return row == null ? null : toModel(row);
    }

    @Override
    public M getByKey(String key) {
        // Rows come ordered by ID, so with duplicate keys the oldest row is returned.
        return toModels(find("TYPE = ? AND KEY = ?", entityType, key)).stream().findFirst().orElse(null);
    }

    @Override
    public List<M> getByTag(String tag) {
        return toModels(find("TYPE = ? AND TAG = ?", entityType, tag));
    }

    @Override
    public int count() {
        return activeObjects.count(entityClass, Query.select().where("TYPE = ?", entityType));
    }

    /** Updates the row of the model's id, or adds one, and sets the row id on the model. */
    @Override
    public M save(M model) {
        // The lookup, insert and update run in one transaction.
        return transactionTemplate.execute(() -> {
            // An id that belongs to a row of another TYPE counts as absent, so a new row is added
            // instead of overwriting it.
            E row = getRow(model.getId());
            if (row == null) {
                row = create(model);
                // The id is set before the content is written below, so the stored JSON sees the
                // new id.
                model.setId(row.getID());
            }
            row.setTag(model.getTag());
            row.setKey(model.getKey());
            row.setContent(toJson(model));
            // Setters on an ActiveObjects row take effect only once save() is called.
            row.save();
            return model;
        });
    }

    /** Returns the deleted model, or null when there was no such row. */
    @Override
    public M delete(Integer id) {
        return transactionTemplate.execute(() -> {
            E row = getRow(id);
            if (row == null) {
                return null;
            }
            // Converted before the delete so the removed model can be returned.
            M model = toModel(row);
            activeObjects.delete(row);
            return model;
        });
    }

    @Override
    public int deleteAll() {
        return transactionTemplate.execute(() -> {
            E[] rows = find("TYPE = ?", entityType);
            activeObjects.delete(rows);
            return rows.length;
        });
    }

    /** The columns of a new row for the model. */
    protected Map<String, Object> createParams(M model) throws IOException {
        Map<String, Object> params = new HashMap<>();
        params.put("TYPE", entityType);
        params.put("TAG", model.getTag());
        params.put("KEY", model.getKey());
        params.put("CONTENT", objectMapper.writeValueAsString(model));
        return params;
    }

    protected E[] find(String where, Object... params) {
        // Ordering by ID gives the same order on every call.
        return activeObjects.find(entityClass, Query.select().where(where, params).order("ID"));
    }

    private E getRow(Integer id) {
        E row = id == null ? null : activeObjects.get(entityClass, id);
        // Rows of another TYPE are treated as missing, so one repository never returns or changes
        // another's rows.
        return row != null && entityType.equals(row.getType()) ? row : null;
    }

    private List<M> toModels(E[] rows) {
        return Arrays.stream(rows).map(this::toModel).collect(Collectors.toList());
    }

    @SneakyThrows
    private M toModel(E row) {
        M model = objectMapper.readValue(row.getContent(), modelClass);
        // The id comes from the row, not the JSON, so it is right even when the content's id is
        // absent or stale.
        model.setId(row.getID());
        return model;
    }

    @SneakyThrows
    private E create(M model) {
        return activeObjects.create(entityClass, createParams(model));
    }

    @SneakyThrows
    private String toJson(M model) {
        return objectMapper.writeValueAsString(model);
    }
}
