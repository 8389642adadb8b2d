/*
 * Serves a family of scheduled-report configurations over REST, each identified by a type string
 * that selects one report service and one report executor. The constructor keeps only the services
 * and executors whose type the subclass accepts and indexes each by type. Every endpoint therefore
 * starts by looking up its type, and fails with a RuntimeException when nothing is registered for
 * it. Listing, saving, reading and deleting go to the report service with permission checks
 * requested, while testing and forced execution go to the executor. Request bodies arrive as raw
 * maps and are converted to the service's configuration class by the shared ObjectMapper.
 */
package com.velnezo.confluence.microsoftteams.notifier.rest;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfigurationLevel;
import com.velnezo.confluence.microsoftteams.notifier.report.AbstractReportExecutor;
import com.velnezo.confluence.microsoftteams.notifier.report.ReportConfigurationTester;
import com.velnezo.confluence.microsoftteams.notifier.services.AbstractReportConfigurationService;
import com.velnezo.ao.entity.ScheduledEntity;
import com.velnezo.model.ScheduledPluginEntity;
import com.velnezo.report.PayloadDataHolder;
import com.velnezo.service.ReportService;
import com.velnezo.util.ConnectorUtil;

import jakarta.inject.Inject;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.env.Environment;

@Slf4j
public abstract class AbstractScheduledReportsController {
    /**
     * Passed to every service call here, so the services are always asked to enforce the caller's
     * permissions.
     */
    protected static final boolean CHECK_PERMISSIONS = true;

    /**
     * Executors keyed by their type string; only types accepted by the subclass are present.
     */
    protected final Map<String, AbstractReportExecutor<? extends ScheduledPluginEntity, ? extends PayloadDataHolder>> reportExecutors;
    private final Map<String, ReportService<? extends ScheduledPluginEntity>> reportServices;

    protected ObjectMapper objectMapper = ConnectorUtil.createObjectMapper();

    protected ReportConfigurationTester reportConfigurationTester = new ReportConfigurationTester();

    /**
     * Read once at construction and consulted only by the forced execution endpoint.
     */
    private boolean isDevMode;

    @Inject
    public AbstractScheduledReportsController(List<ReportService<? extends ScheduledPluginEntity>> reportServices,
                                              List<AbstractReportExecutor<? extends ScheduledPluginEntity, ? extends PayloadDataHolder>> reportExecutors,
                                              Environment environment) {
        //noinspection Convert2MethodRef
        this.reportServices = reportServices.stream()
                .filter(service -> acceptType(service.getType()))
                .collect(Collectors.toMap(ReportService::getType, reportService -> reportService));

        //noinspection Convert2MethodRef
        this.reportExecutors = reportExecutors.stream()
                .filter(executor -> acceptType(executor.getType()))
                .collect(Collectors.toMap(AbstractReportExecutor::getType, executor -> executor));

        // Defaults to false when the property is absent, so forced execution stays disabled unless
        // it is switched on explicitly.
        isDevMode = environment.getProperty("velnezo.dev.mode", Boolean.class, false);
    }

    /**
     * Called from this class's constructor, before subclass fields are initialized, so
     * implementations must decide from the type string alone.
     */
    protected abstract boolean acceptType(String type);

    /**
     * Merges the configurations of every accepted service. A missing spaceKey or the GLOBAL level
     * returns everything, PERSONAL returns those tagged with the current user's key, and any other
     * value is used directly as the tag. The order across services follows the map's iteration
     * order, which is not specified.
     */
    @GET
    public List<? extends ScheduledPluginEntity> getConfigurations(@QueryParam("spaceKey") String spaceKey) {
        log.debug("Reminder Configurations for level: " + spaceKey);
        List<? extends ScheduledPluginEntity> configurations;
        if (spaceKey == null || ConfigurationLevel.GLOBAL.toString().equals(spaceKey)) {
            configurations = reportServices.values().stream()
                    .flatMap(s -> s.getAll(CHECK_PERMISSIONS).stream())
                    .collect(Collectors.toList());
        } else if (ConfigurationLevel.PERSONAL.toString().equals(spaceKey)) {
            // The personal tag is the string form of the authenticated user's key, so personal
            // configurations are looked up under that value.
            ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
            configurations = reportServices.values().stream()
                    .flatMap(s -> s.getByTag(confluenceUser.getKey().getStringValue(), CHECK_PERMISSIONS).stream())
                    .collect(Collectors.toList());;
        } else {
            configurations = reportServices.values().stream()
                    .flatMap(s -> s.getByTag(spaceKey, CHECK_PERMISSIONS).stream())
                    .collect(Collectors.toList());
        }
        return configurations;
    }

    /**
     * Follows the same level rules as the unfiltered listing, but the tag comes from the tag query
     * parameter and only the service for the given type is queried.
     */
    @GET
    @Path("/{type}")
    public List<? extends ScheduledPluginEntity> getConfigurationsByType(@PathParam("type") String type, @QueryParam("tag") String tag) {
        log.debug("Reminder Configurations by type {}: " + type);
        ReportService<ScheduledPluginEntity> reportService = getService(type);
        List<? extends ScheduledPluginEntity> configurations;
        if (tag == null || ConfigurationLevel.GLOBAL.toString().equals(tag)) {
            configurations = reportService.getAll(CHECK_PERMISSIONS);
        } else if (ConfigurationLevel.PERSONAL.toString().equals(tag)) {
            ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
            configurations = reportService.getByTag(confluenceUser.getKey().getStringValue(), CHECK_PERMISSIONS);
        } else {
            configurations = reportService.getByTag(tag, CHECK_PERMISSIONS);
        }
        return configurations;
    }

    @POST
    @Path("/{type}")
    public ScheduledPluginEntity saveConfiguration(@PathParam("type") String type, Map<String, Object> configuration) {
        log.debug("Saving: type {}, configuration {}", type, configuration);

        ReportService<ScheduledPluginEntity> reportService = getService(type);

        // The body is bound to the service's own configuration class, which the type in the path
        // selects, so its field names must match that class.
        ScheduledPluginEntity toSave = objectMapper.convertValue(configuration, reportService.getConfigurationClass());
        return reportService.save(toSave, CHECK_PERMISSIONS);
    }

    @DELETE
    @Path("/{type}/{id}")
    public ScheduledPluginEntity deleteConfigurationById(@PathParam("type") String type, @PathParam("id") Integer id) {
        // A null id is rejected before the service is looked up, so a missing id is reported even
        // when the type is unknown.
        if (id == null) {
            throw new RuntimeException("Id was not supplied.");
        }
        ReportService<ScheduledPluginEntity> reportService = getService(type);
        return reportService.delete(id, CHECK_PERMISSIONS);
    }

    @GET
    @Path("/{type}/{id}")
    public ScheduledPluginEntity getConfigurationById(@PathParam("type") String type, @PathParam("id") Integer id) {
        if (id == null) {
            throw new RuntimeException("Id was not supplied.");
        }
        ReportService<ScheduledPluginEntity> reportService = getService(type);
        return reportService.get(id, CHECK_PERMISSIONS);
    }

    /**
     * Builds an unsaved configuration from the body and runs it through the tester with the type's
     * executor; date and send are passed on unchanged.
     */
    @POST
    @Path("/{type}/test-configuration")
    public Map<String, Object> testReportConfiguration(@PathParam("type") String type, @QueryParam("date") String date,
                                          @QueryParam("send") Boolean send, Map<String, Object> configuration) {
        log.debug("Test: date {}, send {}, configuration {}", date, send, configuration);
        ReportService<ScheduledPluginEntity> reportService = getService(type);

        // Converted exactly as in save. The validation step that follows runs only for services
        // that extend AbstractReportConfigurationService.
        ScheduledPluginEntity toCheck = objectMapper.convertValue(configuration, reportService.getConfigurationClass());

        //do validation of configuration before running test
        if(reportService instanceof AbstractReportConfigurationService)
            ((AbstractReportConfigurationService) reportService).validate(toCheck);

        // The cast requires the type's configuration class to be a ScheduledEntity, otherwise a
        // ClassCastException is thrown.
        return reportConfigurationTester.testConfiguration(date, send, (ScheduledEntity) toCheck, getExecutor(type));
    }

    //Test Configurations : GET /{type}/test-configurations - tests all stored configurations of the type
    @GET
    @Path("/{type}/test-configurations")
    public Map<String, Object> testAllReportConfigurations(@PathParam("type") String type, @QueryParam("date") String date,
                                          @QueryParam("send") Boolean send) {
        log.debug("Test: date {}, send {}", date, send);
        // A null configuration is what sets this call apart from the single-configuration test
        // above.
        return reportConfigurationTester.testConfiguration(date, send, null, getExecutor(type));
    }

    //Exec Report : GET /{type}/execute - force exec, available only in dev mode
    @GET
    @Path("/{type}/execute")
    public Map<String, Object> executeReports(@PathParam("type") String type) {
        // Outside dev mode the request fails with a RuntimeException before the executor is even
        // looked up.
        if (isDevMode) {
            log.debug("Execute reports: {}", type);
            getExecutor(type).executeReports();
            return Map.of("status", "ok");
        }
        throw new RuntimeException("Method is not allowed");
    }

    /**
     * Looks up the executor by the exact type string; an unknown or filtered-out type throws
     * instead of returning null.
     */
    private AbstractReportExecutor getExecutor(String type) {
        AbstractReportExecutor executor = reportExecutors.get(type);
        if (executor == null) {
            throw new RuntimeException("Executor is not found for type: " + type);
        }
        return executor;
    }

    /**
     * The unchecked cast lets each caller choose the entity type by assignment; nothing checks it
     * at runtime, and the map entry is returned as is. An unknown or filtered-out type throws
     * instead of returning null.
     */
    @SuppressWarnings("unchecked")
    private <T extends ScheduledPluginEntity> ReportService<T> getService(String type) {
        ReportService<T> service = (ReportService<T>) reportServices.get(type);
        if (service == null) {
            throw new RuntimeException("Service is not found for type: " + type);
        }
        return service;
    }

}
