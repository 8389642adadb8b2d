package com.velnezo.v2.service.impl;

import com.velnezo.exception.DetailedException;
import com.velnezo.service.OperationListener;
import com.velnezo.v2.ao.impl.AbstractPluginRepository;
import com.velnezo.v2.model.IdModel;
import com.velnezo.v2.validation.AbstractRecordValidator;
import com.velnezo.v2.validation.ValidationGroups;

import jakarta.validation.groups.Default;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.GenericTypeResolver;

/**
 * Configurations of type T: each one saved is first validated (its constraints and the Save group)
 * and each listener is told of it; each one read or deleted must pass the Get group.
 */
public abstract class AbstractConfigurationService<T extends IdModel> {

    protected final AbstractPluginRepository<?> pluginRepository;
    protected final AbstractRecordValidator recordValidator;
    protected final List<OperationListener> operationListeners;
    private final Class<T> clazz;

    @SuppressWarnings("unchecked")
    public AbstractConfigurationService(AbstractPluginRepository<?> pluginRepository,
                                        AbstractRecordValidator recordValidator,
                                        List<OperationListener> operationListeners) {
        this.pluginRepository = pluginRepository;
        this.recordValidator = recordValidator;
        this.operationListeners = operationListeners;
        // T is resolved from the subclass's type argument, so subclasses must name T.
        this.clazz = (Class<T>) GenericTypeResolver.resolveTypeArgument(getClass(), AbstractConfigurationService.class);
    }

    public T get(Integer id) {
        T record = pluginRepository.get(id, clazz);
        if (record == null) {
            // "id" names the field concerned in the refusal.
            throw new DetailedException("Configuration not found: " + id, "id");
        }
        recordValidator.validate(record, ValidationGroups.Get.class);
        return record;
    }

    /**
     * The records under this tag, or none when the current user may not reach the tag at this level.
     */
    public List<T> getByTag(String tag, String level) {
        // The permission is checked before any row is read. A refusal gives an empty list, not an
        // error.
        return recordValidator.hasTagPermission(tag, level) ? pluginRepository.getByTag(tag, clazz) : new ArrayList<>();
    }

    public T save(T record) {
        // Validation runs first, so an invalid record is never stored and no listener hears of it.
        validate(record);
        T saved = pluginRepository.save(record);
        // Listeners get the saved record, which carries its row id.
        operationListeners.forEach(listener -> listener.onSave(saved));
        return saved;
    }

    public void delete(Integer id) {
        // Reading first makes a missing id, or a record failing the Get group, fail before
        // anything is deleted. It also keeps the record for the listeners.
        T record = get(id);
        pluginRepository.delete(id);
        operationListeners.forEach(listener -> listener.onDelete(record));
    }

    protected void validate(T record) {
        recordValidator.validate(record, Default.class, ValidationGroups.Save.class);
    }
}
