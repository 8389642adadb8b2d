package com.velnezo.confluence.azure.service;

import com.velnezo.confluence.azure.ao.AzureRepository;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.common.validation.GeneralRecordValidator;
import com.velnezo.exception.DetailedException;
import com.velnezo.model.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The rules a configuration must meet when it is saved.
 */
class AzureConfigurationServiceTest {
    private final AzureRepository repository = mock(AzureRepository.class);
    private final GeneralRecordValidator recordValidator = mock(GeneralRecordValidator.class);
    private AzureConfigurationService service;

    @BeforeEach
    void setUp() {
        when(recordValidator.getCurrentUser()).thenReturn(new User("admin"));
        service = new AzureConfigurationService(repository, recordValidator, new ArrayList<>());
    }

    @Test
    void sameBaseUrlAndOrganizationRefused() {
        AzureConfiguration stored = configuration(1, "myorg");
        when(repository.getByTag(AzureConfiguration.ALL_SPACES, AzureConfiguration.class)).thenReturn(List.of(stored));
        // A new configuration with the same base URL and organization as a stored global one is
        // refused.
        assertThrows(DetailedException.class, () -> service.save(configuration(null, "myorg")));
        service.save(configuration(null, "otherorg"));
        // Saving the stored one again under its own id does not count as a duplicate.
        service.save(configuration(1, "myorg"));
    }

    @Test
    void includedAndExcludedSpacesDisjoint() {
        AzureConfiguration configuration = configuration(null, "myorg");
        configuration.setIncludedSpaceKeys(List.of("DS", "TS"));
        configuration.setExcludedSpaceKeys(List.of("TS"));
        // A space may not be both included and excluded; here TS is in both lists.
        assertThrows(DetailedException.class, () -> service.save(configuration));
    }

    private static AzureConfiguration configuration(Integer id, String organization) {
        AzureConfiguration configuration = new AzureConfiguration();
        configuration.setId(id);
        configuration.setName("Azure");
        configuration.setBaseUrl("http://localhost:8089");
        configuration.setOrganization(organization);
        // Every configuration has a token, so only the rule under test can refuse it.
        configuration.getAuthorization().setPersonalAccessToken("secret");
        return configuration;
    }
}
