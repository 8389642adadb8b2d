package com.velnezo.v2.ao.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.util.ConnectorUtil;
import com.velnezo.v2.ao.Persistence;
import com.velnezo.v2.ao.PersistentConverter;
import com.velnezo.v2.model.BasePersistenceEntity;
import com.velnezo.v2.model.IdModel;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.core.GenericTypeResolver;

/**
 * Keeps models of several kinds as JSON in E rows. Each model class names its row TYPE and its
 * converter with {@link Persistence}; every read is limited to the rows of the class asked for, so
 * kinds that share a tag stay apart. A null tag finds nothing.
 */
public abstract class AbstractPluginRepository<E extends PluginSettingEntity> {

    protected final ActiveObjects activeObjects;
    protected final TransactionTemplate transactionTemplate;
    /**
     * Unknown properties in stored content are ignored when rows are read back.
     */
    protected final ObjectMapper objectMapper = ConnectorUtil.createObjectMapper();
    private final Class<E> entityClass;

    @SuppressWarnings("unchecked")
    public AbstractPluginRepository(ActiveObjects activeObjects, TransactionTemplate transactionTemplate) {
        this.activeObjects = activeObjects;
        this.transactionTemplate = transactionTemplate;
        // E is resolved from the concrete subclass. A subclass that leaves E open gets null here,
        // so subclasses must name E.
        this.entityClass = (Class<E>) GenericTypeResolver.resolveTypeArgument(getClass(), AbstractPluginRepository.class);
    }

    public <T> List<T> getAll(Class<T> clazz) {
        return toModels(rows(clazz).stream(), clazz);
    }

    public <T> List<T> getAll(int limit, int offset, Class<T> clazz) {
        // Paging runs after all rows of the type are loaded in ID order, so offset 20 with limit
        // 10 gives the 21st to 30th rows. Negative values make the stream throw
        // IllegalArgumentException.
        return toModels(rows(clazz).stream().skip(offset).limit(limit), clazz);
    }

    public <T> List<T> getByTag(String tag, Class<T> clazz) {
        return toModels(tagged(tag, clazz), clazz);
    }

    public <T> List<T> getByTag(String tag, int limit, int offset, Class<T> clazz) {
        // The same paging is applied after the tag filter.
        return toModels(tagged(tag, clazz).skip(offset).limit(limit), clazz);
    }

    public <T> int count(Class<T> clazz) {
        return rows(clazz).size();
    }

    public <T> int count(String tag, Class<T> clazz) {
        return (int) tagged(tag, clazz).count();
    }

    public <T> T get(Integer id, Class<T> clazz) {
        // A null id finds nothing instead of failing on unboxing.
        return toModels(rows(clazz).stream().filter(row -> id != null && row.getID() == id), clazz)
                .stream().findFirst().orElse(null);
    }

    /**
     * Updates the row of the model's id, or adds a row when there is none, and sets the row id on
     * the model.
     */
    @SuppressWarnings("unchecked")
    @SneakyThrows
    public <T extends IdModel> T save(T model) {
        // The converter comes from the model's own class. A model without @Persistence is refused
        // with IllegalArgumentException.
        PersistentConverter<BasePersistenceEntity, T> converter =
                persistence(model.getClass()).converter().getDeclaredConstructor().newInstance();
        BasePersistenceEntity row = converter.convertToAo(model);
        int id = transactionTemplate.execute(() -> {
            // The converter's row ID picks the row to update, and a new row is added when there is
            // none.
            E entity = activeObjects.get(entityClass, row.getID());
            // A row of another TYPE under that ID is left alone and a new row is created, so one
            // kind never overwrites another.
            if (entity == null || !row.getType().equals(entity.getType())) {
                // TYPE is set only when the row is created. CONTENT starts as {} and is replaced
                // below.
                entity = activeObjects.create(entityClass, new DBParam("TYPE", row.getType()), new DBParam("CONTENT", "{}"));
            }
            entity.setKey(row.getKey());
            entity.setTag(row.getTag());
            entity.setContent(row.getContent());
            entity.save();
            return entity.getID();
        });
        // The id is set after the transaction returns, so a new model learns its row id.
        model.setId(id);
        return model;
    }

    public void delete(Integer id) {
        transactionTemplate.execute(() -> {
            // A null id or a missing row deletes nothing.
            E entity = id == null ? null : activeObjects.get(entityClass, id);
            if (entity != null) {
                activeObjects.delete(entity);
            }
            return null;
        });
    }

    /**
     * The rows of this TYPE, oldest first.
     */
    private List<BasePersistenceEntity> findRows(String type) {
        // Ordering by ID keeps paging offsets stable between calls.
        return Arrays.stream(activeObjects.find(entityClass, Query.select().where("TYPE = ?", type).order("ID")))
                .map(entity -> {
                    BasePersistenceEntity row = new BasePersistenceEntity();
                    row.setID(entity.getID());
                    row.setKey(entity.getKey());
                    row.setTag(entity.getTag());
                    row.setType(entity.getType());
                    row.setContent(entity.getContent());
                    return row;
                }).collect(Collectors.toList());
    }

    private List<BasePersistenceEntity> rows(Class<?> clazz) {
        return findRows(persistence(clazz).entityType());
    }

    private Stream<BasePersistenceEntity> tagged(String tag, Class<?> clazz) {
        return rows(clazz).stream().filter(row -> tag != null && tag.equals(row.getTag()));
    }

    private static Persistence persistence(Class<?> clazz) {
        Persistence persistence = clazz.getAnnotation(Persistence.class);
        if (persistence == null) {
            throw new IllegalArgumentException(clazz.getName() + " has no @Persistence");
        }
        return persistence;
    }

    private <T> List<T> toModels(Stream<BasePersistenceEntity> rows, Class<T> clazz) {
        return rows.map(row -> toModel(row, clazz)).collect(Collectors.toList());
    }

    @SneakyThrows
    private <T> T toModel(BasePersistenceEntity row, Class<T> clazz) {
        // The row ID set below replaces any id held in the JSON content.
        T model = objectMapper.readValue(row.getContent(), clazz);
        if (model instanceof IdModel) {
            ((IdModel) model).setId(row.getID());
        }
        return model;
    }
}
