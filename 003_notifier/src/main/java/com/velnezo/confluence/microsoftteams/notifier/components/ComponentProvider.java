package com.velnezo.confluence.microsoftteams.notifier.components;

import com.velnezo.ao.PluginRepository;
import com.velnezo.ao.entity.PluginEntity;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.stereotype.Component;

/**
 * Gives the plug-in's beans of a generic type as lists of that type.
 */
@Component
public class ComponentProvider {

    private final ListableBeanFactory beanFactory;

    @Inject
    public ComponentProvider(ListableBeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    /** Every repository of the plug-in. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<PluginRepository<? extends PluginEntity>> getRepositories() {
        return new ArrayList(beanFactory.getBeansOfType(PluginRepository.class).values());
    }
}
