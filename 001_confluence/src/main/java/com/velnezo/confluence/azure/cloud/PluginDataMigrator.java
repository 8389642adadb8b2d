/*
 * Takes part in the server-to-cloud app migration. When a migration starts, it logs the migration
 * details and sends every stored AzureConfiguration and AzureGlobalSettings as a separate JSON
 * app-data upload. It also declares the app key used on both sides and the data scopes it needs. A
 * single ObjectMapper, built once in the constructor, handles both logging and payloads.
 */
package com.velnezo.confluence.azure.cloud;

import com.atlassian.migration.app.AccessScope;
import com.atlassian.migration.app.gateway.AppCloudMigrationGateway;
import com.atlassian.migration.app.gateway.MigrationDetailsV1;
import com.atlassian.migration.app.listener.DiscoverableListener;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.confluence.azure.ao.AzureRepository;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.AzureGlobalSettings;
import com.velnezo.util.ConnectorUtil;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@ExportAsService
@Component
public class PluginDataMigrator implements DiscoverableListener {

    private final AzureRepository azureRepository;
    private final ObjectMapper objectMapper;

    @Inject
    public PluginDataMigrator(AzureRepository azureRepository) {
        this.azureRepository = azureRepository;
        this.objectMapper = ConnectorUtil.createObjectMapper(true);
    }


    @Override
    public void onStartAppMigration(AppCloudMigrationGateway appCloudMigrationGateway,
                                    String transferId,
                                    MigrationDetailsV1 migrationDetails) {
        // Logs the migration details and whether cloud feedback exists, then uploads each stored
        // type; serialisation failures are logged and not rethrown, so the migration continues.
        try {
            // This is the only call in the try block that throws a checked IOException. If
            // serialising the details fails, both uploads below are skipped.
            log.info("Migration context summary: " + objectMapper.writeValueAsString(migrationDetails));

            // Feedback is only noted in the log; its content is not used.
            appCloudMigrationGateway.getCloudFeedbackIfPresent(transferId)
                    .ifPresent(it -> {
                        log.info("Cloud feedback found");
                    });
            // Each type gets its own upload, named by its TYPE constant. The supplier defers the
            // repository read until the stream is open, so a read failure is caught in sendData
            // and the second upload still runs.
            sendData(appCloudMigrationGateway, transferId, AzureConfiguration.TYPE,
                    () -> azureRepository.getAll(AzureConfiguration.class));
            sendData(appCloudMigrationGateway, transferId, AzureGlobalSettings.TYPE,
                    () -> azureRepository.getAll(AzureGlobalSettings.class));
        } catch (IOException e) {
            log.error("Error while running cloud migration", e);
        }
    }

    private void sendData(AppCloudMigrationGateway gateway, String transferId, String type, Supplier<?> dataSupplier) {
        // Try-with-resources closes the upload stream even when serialisation or writing throws.
        // Any failure is logged with its type and is not rethrown.
        try (OutputStream outputStream = gateway.createAppData(transferId, type)) {
            String payload = objectMapper.writeValueAsString(dataSupplier.get());
            // Encodes as UTF-8 explicitly, so the bytes do not depend on the platform default
            // charset.
            outputStream.write(payload.getBytes(StandardCharsets.UTF_8));
            outputStream.flush();
        } catch (Exception e) {
            log.error("Error uploading files to the cloud, type: " + type, e);
        }
    }

    @Override
    public String getCloudAppKey() {
        // Returns the same key as getServerAppKey, so the server app and the cloud app share one
        // identifier.
        return "azure-devops-confluence-integration";
    }

    @Override
    public String getServerAppKey() {
        return "azure-devops-confluence-integration";
    }

    @Override
    public Set<AccessScope> getDataAccessScopes() {
        // Declares every scope the migration needs and returns a fresh mutable HashSet on each
        // call.
        return Stream.of(
                AccessScope.APP_DATA_OTHER,
                AccessScope.PRODUCT_DATA_OTHER,
                AccessScope.MIGRATION_TRACING_IDENTITY,
                AccessScope.MIGRATION_TRACING_PRODUCT
        ).collect(Collectors.toCollection(HashSet::new));
    }
}
