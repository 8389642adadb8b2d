package com.velnezo.confluence.microsoftteams.notifier.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.user.UserKey;
import com.velnezo.confluence.microsoftteams.notifier.components.UserSurveyManager;
import com.velnezo.confluence.microsoftteams.notifier.model.MeResponse;
import com.velnezo.confluence.microsoftteams.notifier.model.UserOnboarding;
import com.velnezo.confluence.microsoftteams.notifier.model.UserOnboardingItem;
import com.velnezo.confluence.microsoftteams.notifier.model.UserSettings;
import com.velnezo.confluence.microsoftteams.notifier.report.taskremind.InlineTaskServiceHolder;
import com.velnezo.confluence.microsoftteams.notifier.services.AtlassianPluginService;
import com.velnezo.confluence.microsoftteams.notifier.services.GlobalSettingsService;
import com.velnezo.confluence.microsoftteams.notifier.services.UserSettingsService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.Environment;

class MeAndSurveyControllerTest {

    private final ConfluenceUser alice = mock(ConfluenceUser.class);
    private final UserSettingsService userSettingsService = mock(UserSettingsService.class);
    private final AtomicReference<UserSettings> stored = new AtomicReference<>();
    private final MeController me = new MeController(userSettingsService, mock(PluginAccessor.class),
            mock(InlineTaskServiceHolder.class), mock(GlobalSettingsService.class));

    MeAndSurveyControllerTest() {
        when(alice.getKey()).thenReturn(new UserKey("k-alice"));
        when(alice.getName()).thenReturn("alice");
        when(alice.getFullName()).thenReturn("Alice Adams");
        when(userSettingsService.getByKey("k-alice")).thenAnswer(call -> stored.get());
        when(userSettingsService.save(any())).thenAnswer(call -> {
            stored.set(call.getArgument(0));
            return stored.get();
        });
        AuthenticatedUserThreadLocal.set(alice);
    }

    @AfterEach
    void signOut() {
        AuthenticatedUserThreadLocal.set(null);
    }

    @Test
    void aNewUserGetsTheThreeDefaultStepsUndone() {
        MeResponse response = me.get();
        assertEquals("k-alice", response.getUserKey());
        assertEquals("Alice Adams", response.getUsername());
        assertFalse(response.getOnboarding().isCompleted());
        assertEquals(List.of("1", "2", "3"), response.getOnboarding().getItems().stream().map(UserOnboardingItem::getId).toList());
        assertFalse(response.getOnboarding().getItems().stream().anyMatch(UserOnboardingItem::isCompleted));
        assertEquals("false", response.getSettings().getValues().get("inline.task.enabled"));
    }

    @Test
    void storesTheOnboardingAndShowsItBack() {
        UserOnboarding onboarding = new UserOnboarding();
        onboarding.setCompleted(true);
        onboarding.getItems().add(new UserOnboardingItem(true, "Setup the first rule", "2"));
        me.saveOnboarding(onboarding);

        assertEquals("k-alice", stored.get().getKey());
        assertEquals(onboarding, me.get().getOnboarding());
    }

    @Test
    void crossSellNamesThePluginTheOffersAndTheUser() {
        ApplicationProperties applicationProperties = mock(ApplicationProperties.class);
        when(applicationProperties.getBaseUrl(UrlMode.ABSOLUTE)).thenReturn("http://localhost:1990/confluence");
        I18nResolver i18n = mock(I18nResolver.class);
        when(i18n.getText("cross-sell-plugins")).thenReturn("azure-devops-confluence-integration");

        Map<String, Object> answer = new CrossSellController(new AtlassianPluginService(applicationProperties), i18n).get();

        assertEquals("confluence-microsoft-teams-connector", answer.get("referenceProduct"));
        assertEquals("azure-devops-confluence-integration", answer.get("crossSellPlugins"));
        assertEquals("k-alice", answer.get("userKey"));
    }

    @Test
    void surveyDataIsAskedForTheLocationGivenElseGlobal() {
        UserSurveyManager surveyManager = mock(UserSurveyManager.class);
        when(surveyManager.getSurveyData(any(), eq("ZQeG8ZUT"), eq(UserSurveyManager.SurveyLocation.SPACE))).thenReturn(Map.of("show", true));
        UserSurveyController survey = new UserSurveyController(surveyManager, mock(Environment.class), mock(PermissionManager.class));

        assertEquals(Map.of("show", true), survey.getSurveyData("space"));
        assertEquals(Map.of(), survey.getSurveyData(null));
        verify(surveyManager).getSurveyData(any(), eq("ZQeG8ZUT"), eq(UserSurveyManager.SurveyLocation.GLOBAL));
    }
}
