package com.velnezo.confluence.azure.validation;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.common.model.ConfigurationLevel;
import com.velnezo.confluence.common.validation.GeneralRecordValidator;
import com.velnezo.confluence.common.validation.ValidationConfiguration;
import com.velnezo.exception.DetailedException;
import com.velnezo.v2.validation.ValidationGroups;

import jakarta.validation.groups.Default;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * The level and space permission constraints of a configuration, checked as a save checks them.
 */
class PermissionValidationTest {
    private final PermissionManager permissionManager = mock(PermissionManager.class);
    private final SpaceManager spaceManager = mock(SpaceManager.class);
    private final ConfluenceUser alice = mock(ConfluenceUser.class);
    private final Space space = new Space("DS");
    private GeneralRecordValidator validator;

    @BeforeEach
    void setUp() {
        // The mocks are registered before refresh, and the context is handed to
        // ValidationConfiguration for the constraint validators.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("permissionManager", permissionManager);
        context.getBeanFactory().registerSingleton("spaceManager", spaceManager);
        context.refresh();
        new ValidationConfiguration().setApplicationContext(context);
        validator = new GeneralRecordValidator(permissionManager, spaceManager);
        when(alice.getKey()).thenReturn(new UserKey("alice"));
        // The space key resolves to this space, on which the administer permission is checked.
        when(spaceManager.getSpace("DS")).thenReturn(space);
        // The validators read the current user from this thread local; tearDown clears it so later
        // tests do not inherit the user.
        AuthenticatedUserThreadLocal.set(alice);
    }

    @AfterEach
    void tearDown() {
        AuthenticatedUserThreadLocal.set(null);
    }

    @Test
    void personalConfigurationOnlyForItsUser() {
        // A personal configuration passes only when its user key is the current user's.
        assertDoesNotThrow(() -> save(configuration(ConfigurationLevel.PERSONAL, "alice", null)));
        assertThrows(DetailedException.class, () -> save(configuration(ConfigurationLevel.PERSONAL, "bob", null)));
    }

    @Test
    void globalConfigurationOnlyForConfluenceAdministrators() {
        // Not yet an administrator, so a global configuration is refused.
        assertThrows(DetailedException.class, () -> save(configuration(ConfigurationLevel.GLOBAL, null, null)));
        when(permissionManager.isConfluenceAdministrator(alice)).thenReturn(true);
        assertDoesNotThrow(() -> save(configuration(ConfigurationLevel.GLOBAL, null, null)));
        // A Confluence administrator also passes the space check without any rights on the space.
        assertDoesNotThrow(() -> save(configuration(ConfigurationLevel.SPACE, null, "DS")));
    }

    @Test
    void spaceKeyNeedsSpaceAdministrator() {
        DetailedException refused = assertThrows(DetailedException.class,
                () -> save(configuration(ConfigurationLevel.PERSONAL, "alice", "DS")));
        // The refusal names the spaceKey field, the one the field constraint sits on.
        assertArrayEquals(new String[]{"spaceKey"}, refused.getFieldNames());
        when(permissionManager.hasPermission(alice, Permission.ADMINISTER, space)).thenReturn(true);
        // Administering the space is enough, even on a personal configuration.
        assertDoesNotThrow(() -> save(configuration(ConfigurationLevel.PERSONAL, "alice", "DS")));
    }

    private void save(AzureConfiguration configuration) {
        validator.validate(configuration, Default.class, ValidationGroups.Save.class);
    }

    private static AzureConfiguration configuration(ConfigurationLevel level, String userKey, String spaceKey) {
        AzureConfiguration configuration = new AzureConfiguration();
        configuration.setName("Azure");
        configuration.setBaseUrl("http://localhost:8089");
        configuration.getAuthorization().setPersonalAccessToken("token");
        configuration.setLevel(level);
        configuration.setUserKey(userKey);
        configuration.setSpaceKey(spaceKey);
        return configuration;
    }
}
