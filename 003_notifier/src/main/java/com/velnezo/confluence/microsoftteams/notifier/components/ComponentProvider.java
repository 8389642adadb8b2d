package com.velnezo.confluence.microsoftteams.notifier.components;

import com.velnezo.ao.PluginRepository;
import com.velnezo.ao.entity.PluginEntity;
import com.velnezo.confluence.microsoftteams.notifier.report.AbstractReportExecutor;
import com.velnezo.model.ScheduledPluginEntity;
import com.velnezo.report.PayloadDataHolder;
import com.velnezo.service.ReportService;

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
        // Every call asks the bean factory again and returns a fresh list the caller may change.
        // Only the raw type is matched, not the elements' type arguments.
        return new ArrayList(beanFactory.getBeansOfType(PluginRepository.class).values());
    }

    /** Every report and alert configuration service. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<ReportService<? extends ScheduledPluginEntity>> getReportServices() {
        // This matches every implementation of the raw interface, whatever its entity type.
        return new ArrayList(beanFactory.getBeansOfType(ReportService.class).values());
    }

    /** Every report and alert executor. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<AbstractReportExecutor<? extends ScheduledPluginEntity, ? extends PayloadDataHolder>> getReportExecutors() {
        // Subclasses of AbstractReportExecutor are included. Being abstract, the class itself
        // gives no bean.
        return new ArrayList(beanFactory.getBeansOfType(AbstractReportExecutor.class).values());
    }
}
