/*
 * Reads and saves the global Azure settings for Confluence administrators only: each public method
 * first checks the user bound to the current thread and throws a RuntimeException for anyone else.
 * Reading returns the first stored record or unsaved defaults.
 */
package com.velnezo.confluence.azure.service;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.azure.ao.AzureRepository;
import com.velnezo.confluence.azure.model.AzureGlobalSettings;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class AzureGlobalSettingsService {

  private final AzureRepository repository;
  protected final PermissionManager permissionManager;

  @Inject
  public AzureGlobalSettingsService(AzureRepository azureRepository, @ComponentImport PermissionManager permissionManager) {
    this.repository = azureRepository;
    this.permissionManager = permissionManager;
  }

  public AzureGlobalSettings get() {
    checkAdminPermissions();
    return doGet();
  }

  public AzureGlobalSettings save(AzureGlobalSettings request) {
    checkAdminPermissions();
    AzureGlobalSettings existingSetting = doGet();
    // Copying the stored record's id onto the request points the save at that record; with nothing
    // stored, the request keeps whatever id it came with.
    if (existingSetting.getId() != null) {
      request.setId(existingSetting.getId());
    }
    return repository.save(request);
  }


  protected void checkAdminPermissions() {
    ConfluenceUser user = AuthenticatedUserThreadLocal.get();
    if (!permissionManager.isConfluenceAdministrator(user)) {
      throw new RuntimeException("User doesn't have permissions");
    }
  }

  private AzureGlobalSettings doGet() {
    return repository.getAll(AzureGlobalSettings.class)
        .stream()
        .findFirst()
        .orElse(new AzureGlobalSettings());
  }

}
