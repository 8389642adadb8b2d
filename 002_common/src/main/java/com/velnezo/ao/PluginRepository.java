package com.velnezo.ao;

import java.util.List;

/**
 * Store of one kind of plug-in entity, kept as JSON rows of an ActiveObjects table.
 */
public interface PluginRepository<T> {

    List<T> getAll();

    T get(Integer id);

    /**
     * The first by row id when several rows share the key.
     */
    T getByKey(String key);

    List<T> getByTag(String tag);

    T save(T entity);

    T delete(Integer id);

    /**
     * Returns how many entities were removed.
     */
    int deleteAll();

    int count();

    /** The TYPE column value the entities are stored under. */
    String getEntityType();
}
