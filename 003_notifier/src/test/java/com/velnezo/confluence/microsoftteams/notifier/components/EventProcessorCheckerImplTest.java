package com.velnezo.confluence.microsoftteams.notifier.components;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.confluence.core.ContentPermissionManager;
import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.ContentPermission;
import com.atlassian.confluence.security.ContentPermissionSet;
import com.atlassian.confluence.spaces.Space;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfluenceGlobalSettings;
import com.velnezo.confluence.microsoftteams.notifier.services.GlobalSettingsService;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Which events the checker lets through: view-restricted content and suppressed notifications.
 */
class EventProcessorCheckerImplTest {

    private final ContentPermissionManager permissionManager = mock(ContentPermissionManager.class);
    private final GlobalSettingsService globalSettingsService = mock(GlobalSettingsService.class);
    private final ConfluenceGlobalSettings settings = new ConfluenceGlobalSettings();
    private final EventProcessorCheckerImpl checker = new EventProcessorCheckerImpl(globalSettingsService, new PermissionChecker(permissionManager));

    @Test
    void viewRestrictedContentPassesOnlyWhenTheSettingsAllowItForTheSpace() {
        // The settings object is live, so each change below applies to the next check without
        // stubbing again.
        when(globalSettingsService.get(false)).thenReturn(settings);
        Page restricted = page("DS");
        // A view permission set naming a user makes the page view-restricted. The plain page gets
        // the mock's empty list.
        ContentPermissionSet set = new ContentPermissionSet(ContentPermission.VIEW_PERMISSION);
        set.addContentPermission(new ContentPermission("View", "u1", null));
        when(permissionManager.getContentPermissionSets(eq(restricted), eq("View"))).thenReturn(List.of(set));

        // The unrestricted page passes, and the restricted one is blocked while the setting is
        // off.
        assertTrue(checker.shouldProcessEvent(new PageCreateEvent(this, page("DS"), false)));
        assertFalse(checker.shouldProcessEvent(new PageCreateEvent(this, restricted, false)));

        settings.setAllowNotificationsForViewRestrictedContent(true);
        // With the setting on and no spaces listed, restricted content passes in every space.
        assertTrue(checker.shouldProcessEvent(new PageCreateEvent(this, restricted, false)));

        // Lower-case "ds" still allows space DS, so space keys compare ignoring case.
        settings.getSpacesWhereAllowedNotificationsForViewRestrictedContent().add("ds");
        assertTrue(checker.shouldProcessEvent(new PageCreateEvent(this, restricted, false)));
        // A list without DS blocks it again. A non-empty list limits the allowance to its spaces.
        settings.setSpacesWhereAllowedNotificationsForViewRestrictedContent(List.of("OTHER"));
        assertFalse(checker.shouldProcessEvent(new PageCreateEvent(this, restricted, false)));
    }

    @Test
    void suppressedNotificationsAreDroppedExceptDeletions() {
        assertFalse(checker.shouldProcessEvent(new PageCreateEvent(this, page("DS"), true)));
        // A deletion passes even when notifications are suppressed.
        assertTrue(checker.shouldProcessEvent(new PageRemoveEvent(this, page("DS"), true)));
    }

    private static Page page(String spaceKey) {
        Page page = new Page();
        page.setSpace(new Space(spaceKey));
        return page;
    }
}
