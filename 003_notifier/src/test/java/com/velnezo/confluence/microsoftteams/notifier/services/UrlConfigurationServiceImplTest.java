package com.velnezo.confluence.microsoftteams.notifier.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.velnezo.ao.PluginRepository;
import com.velnezo.ao.PluginSettingRepository;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfluenceGlobalSettings;
import com.velnezo.confluence.microsoftteams.notifier.model.UrlConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.validators.GeneralConfluenceValidationHelper;
import com.velnezo.model.BaseDestination;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Uses the real validation helper over mocked permission and space managers, so the permission
 * rules checked here are the real ones.
 */
@SuppressWarnings("unchecked")
class UrlConfigurationServiceImplTest {

    private final PluginSettingRepository<UrlConfiguration> urlRepository = mock(PluginSettingRepository.class);
    private final PluginRepository<Configuration> ruleRepository = mock(PluginRepository.class);
    private final GlobalSettingsService globalSettingsService = mock(GlobalSettingsService.class);
    private final PermissionManager permissionManager = mock(PermissionManager.class);
    private final SpaceManager spaceManager = mock(SpaceManager.class);
    private final GeneralConfluenceValidationHelper validationHelper = new GeneralConfluenceValidationHelper(permissionManager, spaceManager);
    private final UrlConfigurationServiceImpl urlService = new UrlConfigurationServiceImpl(urlRepository, List.of(),
            validationHelper, globalSettingsService, List.of(), mock(UserAccessor.class));
    private final ConfigurationServiceImpl ruleService = new ConfigurationServiceImpl(ruleRepository, List.of(),
            validationHelper, mock(UserAccessor.class));

    @Test
    void resolvesTheOwnUrlOrTheEnabledManagedOne() {
        UrlConfiguration managed = new UrlConfiguration();
        managed.setUrl("http://127.0.0.1:9/managed");
        when(urlRepository.get(5)).thenReturn(managed);

        // With useUrl set, the destination's own URL is returned without any lookup.
        assertEquals("http://127.0.0.1:9/own", urlService.resolveUrl(destination("http://127.0.0.1:9/own", null, true)));
        // A new UrlConfiguration counts as enabled, because this resolves before setEnabled(false)
        // is called.
        assertEquals("http://127.0.0.1:9/managed", urlService.resolveUrl(destination(null, 5, false)));
        // ID 6 is not stubbed, so the lookup returns null and so does the resolved URL.
        assertNull(urlService.resolveUrl(destination(null, 6, false)));
        managed.setEnabled(false);
        assertNull(urlService.resolveUrl(destination(null, 5, false)));
    }

    @Test
    void aSpaceRuleNeedsTheSpaceAdministrator() {
        when(globalSettingsService.get(false)).thenReturn(new ConfluenceGlobalSettings());
        ConfluenceUser user = mock(ConfluenceUser.class);
        when(user.getKey()).thenReturn(new UserKey("u1"));
        Space ds = new Space("DS");
        when(spaceManager.getSpace("DS")).thenReturn(ds);
        when(spaceManager.getSpace("OTHER")).thenReturn(new Space("OTHER"));
        // Only DS grants ADMINISTER; every other permission check on the mock returns false.
        when(permissionManager.hasPermission(user, Permission.ADMINISTER, ds)).thenReturn(true);
        Configuration rule = new Configuration();
        rule.setName("rule");
        rule.getDestination().setUrl("http://127.0.0.1:9/hook");
        AuthenticatedUserThreadLocal.set(user);
        try {
            rule.setSpaceKey("OTHER");
            // A space rule for a space the user does not administer is rejected.
            assertThrows(RuntimeException.class, () -> ruleService.save(rule, true));
            rule.setSpaceKey(Configuration.ALL_SPACES);
            // The all-spaces rule is rejected as well, since the user is not a Confluence
            // administrator.
            assertThrows(RuntimeException.class, () -> ruleService.save(rule, true));
            rule.setSpaceKey("DS");
            ruleService.save(rule, true);
            // A single save reaches the repository, which shows the two rejected attempts stored
            // nothing.
            verify(ruleRepository).save(rule);
        } finally {
            // Cleared in finally so a failed assertion cannot leave the user signed in for other
            // tests.
            AuthenticatedUserThreadLocal.set(null);
        }
    }

    private static BaseDestination destination(String url, Integer urlId, boolean useUrl) {
        BaseDestination destination = new BaseDestination();
        destination.setUrl(url);
        destination.setUrlId(urlId);
        destination.setUseUrl(useUrl);
        return destination;
    }
}
