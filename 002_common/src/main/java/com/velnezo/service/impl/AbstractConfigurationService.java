package com.velnezo.service.impl;

import com.velnezo.ao.PluginRepository;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.component.ValidationHelper;
import com.velnezo.model.DestinationHolder;
import com.velnezo.service.ConfigurationService;
import com.velnezo.service.OperationListener;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Configurations kept in a repository. With checkPermissions, reads keep what the current user
 * may read, and writes and deletes need the right on both the stored and the new entity. Entities
 * are validated before they are saved, the operation listeners hear of each save and delete, and
 * every entity read is enhanced (e.g. user names filled in).
 */
public abstract class AbstractConfigurationService<T extends PluginEntity> implements ConfigurationService<T> {

    protected final PluginRepository<T> pluginRepository;
    protected final List<OperationListener> operationListeners;
    protected final ValidationHelper validationHelper;

    protected AbstractConfigurationService(PluginRepository<T> pluginRepository, List<OperationListener> operationListeners,
                                           ValidationHelper validationHelper) {
        this.pluginRepository = pluginRepository;
        this.operationListeners = operationListeners;
        this.validationHelper = validationHelper;
    }

    @Override
    public List<T> getAll(boolean checkPermissions) {
        List<T> entities = pluginRepository.getAll();
        return enhanceConfigurations(checkPermissions ? filter(entities) : entities, true);
    }

    @Override
    public List<T> getByTag(String tag, boolean checkPermissions) {
        List<T> entities = pluginRepository.getByTag(tag);
        return enhanceConfigurations(checkPermissions ? filter(entities) : entities, true);
    }

    @Override
    public T get(Integer id, boolean checkPermissions) {
        return checked(pluginRepository.get(id), checkPermissions);
    }

    @Override
    public T getByKey(String key, boolean checkPermissions) {
        return checked(pluginRepository.getByKey(key), checkPermissions);
    }

    @Override
    public T save(T entity, boolean checkPermissions) {
        // Validation runs before the permission checks, so invalid input fails the same way for
        // every user.
        validate(entity);
        validationHelper.validateLevel(entity);
        if (checkPermissions) {
            validationHelper.checkWritePermissions(entity);
            // The stored entity is checked too, so saving over an id needs the right on what is
            // stored now, not only on the new content.
            T existing = entity.getId() == null ? null : pluginRepository.get(entity.getId());
            if (existing != null) {
                validationHelper.checkWritePermissions(existing);
            }
        }
        T saved = pluginRepository.save(entity);
        // A null listener list means there are no listeners.
        if (operationListeners != null) {
            operationListeners.forEach(listener -> listener.onSave(saved));
        }
        // The saved entity is enhanced like any read, so the caller sees the same fields as from
        // get.
        return enhanceConfiguration(saved, true);
    }

    @Override
    public T delete(Integer id, boolean checkPermissions) {
        // The stored entity is loaded first, so an unknown id fails here even without
        // checkPermissions.
        T existing = pluginRepository.get(id);
        if (existing == null) {
            throw new IllegalArgumentException("Configuration is not found: " + id);
        }
        if (checkPermissions) {
            // The delete right is checked on the stored entity, as the caller passes only an id.
            validationHelper.checkDeletePermissions(existing);
        }
        T deleted = pluginRepository.delete(id);
        if (operationListeners != null) {
            // Listeners get what the repository delete returned.
            operationListeners.forEach(listener -> listener.onDelete(deleted));
        }
        return deleted;
    }

    /**
     * A configuration with a destination needs a name and a destination the destination validator
     * accepts. Save puts the level in order after it, as a subclass's validate may not call this one.
     */
    protected void validate(T entity) {
        if (entity instanceof DestinationHolder) {
            DestinationHolder<?> holder = (DestinationHolder<?>) entity;
            if (StringUtils.isBlank(holder.getName())) {
                throw new IllegalArgumentException("Name is not set");
            }
            // Without a destination validator only the name is checked.
            if (validationHelper.getDestinationValidator() != null) {
                validationHelper.getDestinationValidator().validate(holder.getDestination());
            }
        }
    }

    /** The entities the current user may read. */
    protected List<T> filter(List<T> entities) {
        // The current user is fetched again for each entity.
        return entities.stream()
                .filter(entity -> validationHelper.hasReadPermissions(entity, validationHelper.getCurrentUser()))
                .collect(Collectors.toList());
    }

    protected List<T> enhanceConfigurations(List<T> entities, boolean perform) {
        if (perform) {
            // Entities are changed in place, and the same list is returned.
            entities.forEach(this::doEnhancement);
        }
        return entities;
    }

    protected T enhanceConfiguration(T entity, boolean perform) {
        if (perform && entity != null) {
            doEnhancement(entity);
        }
        return entity;
    }

    /** Fills in what is not stored; nothing by default. */
    protected void doEnhancement(T entity) {
    }

    private T checked(T entity, boolean checkPermissions) {
        // A missing entity is returned as null without a permission check.
        if (checkPermissions && entity != null) {
            validationHelper.checkReadPermissions(entity);
        }
        return enhanceConfiguration(entity, true);
    }
}
