package com.velnezo.confluence.azure.service;

import com.velnezo.ao.entity.PluginSettingEntity;
import com.velnezo.confluence.azure.component.CacheableAzureRestClient;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.AzureGlobalSettings;
import com.velnezo.confluence.azure.model.SearchConfigurationParameters;
import com.velnezo.confluence.common.validation.GeneralRecordValidator;
import com.velnezo.model.User;
import com.velnezo.v2.ao.impl.AbstractPluginRepository;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * Which stored connections a macro tries, in order: personal, space, global; all of them with fallback, else the first.
 */
class AzureDevOpsSettingManagerTest {
    @SuppressWarnings("unchecked")
    private final AbstractPluginRepository<PluginSettingEntity> repository = mock(AbstractPluginRepository.class);
    private final GeneralRecordValidator validator = mock(GeneralRecordValidator.class);
    private final AzureDevOpsSettingManager manager = new AzureDevOpsSettingManager(repository, validator, mock(CacheableAzureRestClient.class));
    private final AzureGlobalSettings settings = new AzureGlobalSettings();

    @BeforeEach
    void setUp() {
        when(repository.getAll(AzureGlobalSettings.class)).thenReturn(List.of(settings));
        when(validator.getCurrentUser()).thenReturn(new User("alice"));
        // The trailing slash and upper-case organization still match the request.
        when(repository.getByTag("alice", AzureConfiguration.class)).thenReturn(List.of(connection("personal", "http://127.0.0.1:8081/", "CONTOSO")));
        // With no organization, the space connection matches any organization on the host.
        when(repository.getByTag("DEV", AzureConfiguration.class)).thenReturn(List.of(connection("space", "http://127.0.0.1:8081", null)));
        // Of these only "global" matches: the others differ in organization or host, or have a
        // blank token.
        when(repository.getByTag(AzureConfiguration.ALL_SPACES, AzureConfiguration.class)).thenReturn(List.of(
                connection("other organization", "http://127.0.0.1:8081", "northwind"), connection("other host", "http://127.0.0.1:9", "contoso"),
                connection("global", "http://127.0.0.1:8081", "contoso"), connection("no token", "http://127.0.0.1:8081", "contoso")));
    }

    @Test
    void levelsInOrderAllWithFallbackElseTheFirstFound() {
        assertEquals(List.of("personal", "space", "global"), names("http://127.0.0.1:8081"));
        settings.setFallback(false);
        assertEquals(List.of("personal"), names("http://127.0.0.1:8081"));
        settings.setAllowPersonal(false);
        // With personal ones off, the space one comes first; the URL matches despite upper-case
        // scheme and trailing slash.
        assertEquals(List.of("space"), names("HTTP://127.0.0.1:8081/"));
    }

    @Test
    void oldVisualStudioHostMatchesTheNewOne() {
        when(repository.getByTag(AzureConfiguration.ALL_SPACES, AzureConfiguration.class)).thenReturn(List.of(
                connection("old", "https://contoso.visualstudio.com", null), connection("new", "https://dev.azure.com", "contoso")));
        settings.setAllowPersonal(false);
        // The old host form, with the organization in its name, matches the new host and keeps its
        // stored order.
        assertEquals(List.of("old", "new"), names("https://dev.azure.com"));
    }

    private List<String> names(String baseUrl) {
        return manager.get(new SearchConfigurationParameters(baseUrl, "contoso", "DEV")).getConfigurations().stream()
                .map(AzureConfiguration::getName).toList();
    }

    private static AzureConfiguration connection(String name, String baseUrl, String organization) {
        AzureConfiguration configuration = new AzureConfiguration();
        configuration.setName(name);
        configuration.setBaseUrl(baseUrl);
        configuration.setOrganization(organization);
        // A blank token, not only an empty one, counts as no token.
        configuration.getAuthorization().setPersonalAccessToken(name.equals("no token") ? " " : "t");
        return configuration;
    }
}
