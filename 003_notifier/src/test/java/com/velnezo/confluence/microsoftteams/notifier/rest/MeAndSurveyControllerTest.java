package com.velnezo.confluence.microsoftteams.notifier.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.user.UserKey;
import com.velnezo.confluence.microsoftteams.notifier.model.MeResponse;
import com.velnezo.confluence.microsoftteams.notifier.model.UserOnboardingItem;
import com.velnezo.confluence.microsoftteams.notifier.model.UserSettings;
import com.velnezo.confluence.microsoftteams.notifier.report.taskremind.InlineTaskServiceHolder;
import com.velnezo.confluence.microsoftteams.notifier.services.GlobalSettingsService;
import com.velnezo.confluence.microsoftteams.notifier.services.UserSettingsService;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MeAndSurveyControllerTest {

    private final ConfluenceUser alice = mock(ConfluenceUser.class);
    private final UserSettingsService userSettingsService = mock(UserSettingsService.class);
    /**
     * Starts empty, so the first lookup finds no saved settings, which is the new-user case.
     */
    private final AtomicReference<UserSettings> stored = new AtomicReference<>();
    private final MeController me = new MeController(userSettingsService, mock(PluginAccessor.class),
            mock(InlineTaskServiceHolder.class), mock(GlobalSettingsService.class));

    MeAndSurveyControllerTest() {
        when(alice.getKey()).thenReturn(new UserKey("k-alice"));
        when(alice.getName()).thenReturn("alice");
        when(alice.getFullName()).thenReturn("Alice Adams");
        when(userSettingsService.getByKey("k-alice")).thenAnswer(call -> stored.get());
        // Saving writes into stored, so a later getByKey returns what was saved.
        when(userSettingsService.save(any())).thenAnswer(call -> {
            stored.set(call.getArgument(0));
            return stored.get();
        });
        // JUnit builds a new instance per test, so each test starts signed in as alice.
        AuthenticatedUserThreadLocal.set(alice);
    }

    @AfterEach
    void signOut() {
        // Clears the thread-local user so later tests on the same thread do not see alice.
        AuthenticatedUserThreadLocal.set(null);
    }

    @Test
    void aNewUserGetsTheThreeDefaultStepsUndone() {
        MeResponse response = me.get();
        assertEquals("k-alice", response.getUserKey());
        // The username field carries the full name, not the login name.
        assertEquals("Alice Adams", response.getUsername());
        assertFalse(response.getOnboarding().isCompleted());
        assertEquals(List.of("1", "2", "3"), response.getOnboarding().getItems().stream().map(UserOnboardingItem::getId).toList());
        assertFalse(response.getOnboarding().getItems().stream().anyMatch(UserOnboardingItem::isCompleted));
        // Inline tasks are reported as off by default, as the string "false".
        assertEquals("false", response.getSettings().getValues().get("inline.task.enabled"));
    }
}
