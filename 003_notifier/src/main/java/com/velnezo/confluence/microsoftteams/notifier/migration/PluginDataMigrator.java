/*
 * Exports this plugin's stored data during a server-to-cloud app migration. Once Spring has set
 * the bean up, it registers itself with the cloud migration accessor if one is available, and it
 * unregisters on destruction. When a migration starts, each injected PluginRepository is
 * serialised to JSON. The JSON is written as one app-data upload, named by the repository's entity
 * type, for the given transfer.
 */
package com.velnezo.confluence.microsoftteams.notifier.migration;

import com.atlassian.migration.app.tracker.AccessScope;
import com.atlassian.migration.app.tracker.CloudMigrationListenerV1;
import com.atlassian.migration.app.tracker.MigrationDetailsV1;
import com.velnezo.ao.PluginRepository;
import com.velnezo.util.ConnectorUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class PluginDataMigrator implements CloudMigrationListenerV1, InitializingBean, DisposableBean {

    private final TeamsCloudMigrationAccessor accessor;
    /**
     * All PluginRepository beans in the context, injected as a list; each one yields its own
     * upload.
     */
    private final List<PluginRepository<?>> pluginRepositories;

    @Autowired
    public PluginDataMigrator(TeamsCloudMigrationAccessor accessor,
                              List<PluginRepository<?>> pluginRepositories) {
        this.accessor = accessor;
        this.pluginRepositories = pluginRepositories;
    }

    @Override
    public void onRegistrationAccepted() {
        log.info("Teams migration listener is ready to take migrations events");
    }

    @Override
    public void onStartAppMigration(String transferId, MigrationDetailsV1 migrationDetails) {
        // With no cloud migration accessor available, the migration start does nothing.
        Optional.ofNullable(accessor.getCloudMigrationAccessor()).ifPresent(cloudMigrationAccessor -> {
            ObjectMapper objectMapper = ConnectorUtil.createObjectMapper();
            pluginRepositories.forEach(pluginRepository -> {
                // try-with-resources closes each stream after writing. An IOException for one
                // repository is logged, and the loop goes on with the next.
                try (OutputStream outputStream = cloudMigrationAccessor.getCloudMigrationGateway()
                        .createAppData(transferId, pluginRepository.getEntityType())) {
                    // The whole result of getAll is serialised at once with the connector's mapper
                    // and written as UTF-8 bytes.
                    String payload = objectMapper.writeValueAsString(pluginRepository.getAll());
                    outputStream.write(payload.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    log.error("Error uploading files to the cloud, type: " + pluginRepository.getEntityType(), e);
                }
            });
        });
    }

    @Override
    public void onRegistrarRemoved() {
        log.info("Teams listener is no longer active");
    }

    @Override
    public String getCloudAppKey() {
        // Server and cloud keys are the same string, so the app is matched under one key on both
        // sides.
        return "confluence-microsoft-teams-connector";
    }

    @Override
    public String getServerAppKey() {
        return "confluence-microsoft-teams-connector";
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        // Scopes declared for the migration, collected into a mutable HashSet.
        return Stream.of(
                AccessScope.APP_DATA_OTHER,
                AccessScope.PRODUCT_DATA_OTHER,
                AccessScope.MIGRATION_TRACING_IDENTITY,
                AccessScope.MIGRATION_TRACING_PRODUCT
        ).collect(Collectors.toCollection(HashSet::new));
    }

    @Override
    public void afterPropertiesSet() {
        // Registration happens only after all properties are set and only when an accessor exists;
        // destroy undoes it under the same condition.
        Optional.ofNullable(accessor.getCloudMigrationAccessor())
                .ifPresent(cloudMigrationAccessor -> cloudMigrationAccessor.registerListener(this));
    }

    @Override
    public void destroy() {
        Optional.ofNullable(accessor.getCloudMigrationAccessor())
                .ifPresent(cloudMigrationAccessor -> cloudMigrationAccessor.deregisterListener(this));
    }
}
