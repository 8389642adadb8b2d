package com.velnezo.confluence.microsoftteams.notifier.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.atlassian.confluence.event.events.content.page.PageViewEvent;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;
import com.velnezo.ao.AuditRepository;
import com.velnezo.component.TenantIdProvider;
import com.velnezo.confluence.microsoftteams.notifier.components.ConfluenceSettingsManager;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfluenceGlobalSettings;
import com.velnezo.confluence.microsoftteams.notifier.model.ContentStatisticReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsEvent;
import com.velnezo.confluence.microsoftteams.notifier.repository.StatisticsRepository;
import com.velnezo.confluence.microsoftteams.notifier.validators.AdminValidationHelper;
import com.velnezo.statistics.ao.repository.StatisticsEntityRepository;
import com.velnezo.statistics.ao.repository.StatisticsEntityRepository.AppStatistics;
import com.velnezo.statistics.ao.repository.StatisticsEntityRepository.EntityStatistics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * Exercises the audit and statistics services against mocked repositories and settings.
 */
class ConfigurationAuditAndStatisticsTest {

    private final PermissionManager permissionManager = mock(PermissionManager.class);
    private final ConfluenceUser admin = mock(ConfluenceUser.class);
    private final AuditRepository auditRepository = mock(AuditRepository.class);
    private final ConfluenceSettingsManager settingsManager = mock(ConfluenceSettingsManager.class);
    private final StatisticsEntityRepository statisticsRepository = mock(StatisticsEntityRepository.class);
    private final PluginLicenseManager licenseManager = mock(PluginLicenseManager.class);
    private final ConfluenceConfigurationAuditService auditService =
            new ConfluenceConfigurationAuditService(auditRepository, settingsManager, permissionManager);
    private final ConfluenceStatisticsService statisticsService = new ConfluenceStatisticsService(statisticsRepository,
            mock(PluginAccessor.class), mock(ApplicationProperties.class), licenseManager,
            mock(TenantIdProvider.class), settingsManager);
    private final ConfluenceGlobalSettings globalSettings = new ConfluenceGlobalSettings();

    ConfigurationAuditAndStatisticsTest() {
        when(permissionManager.isConfluenceAdministrator(admin)).thenReturn(true);
        when(settingsManager.getGlobalSettings()).thenReturn(globalSettings);
        // No license is present.
        when(licenseManager.getLicense()).thenReturn(Option.none());
        // Save returns its argument, so the verify below can match the same object getStatistics
        // returned.
        when(statisticsRepository.save(any())).thenAnswer(call -> call.getArgument(0));
    }

    @AfterEach
    void signOut() {
        AuthenticatedUserThreadLocal.set(null);
    }

    @Test
    void recordsAnUnknownUserWhenNoneIsSignedIn() {
        // No user is signed in here, since the previous test's user is cleared after each test.
        auditService.onDelete(rule(7, "DEV"));

        ArgumentCaptor<AuditRepository.Audit> saved = ArgumentCaptor.forClass(AuditRepository.Audit.class);
        verify(auditRepository).save(saved.capture());
        assertEquals(List.of("Unknown", "DELETE"), List.of(saved.getValue().getUser(), saved.getValue().getAction()));
    }

    @Test
    void readsTheAuditNewestFirst() {
        AuditRepository.Audit older = new AuditRepository.Audit();
        AuditRepository.Audit newer = new AuditRepository.Audit();
        // The repository gives oldest first; the service must return the reverse.
        when(auditRepository.getAll()).thenReturn(new ArrayList<>(List.of(older, newer)));

        // The administrator check passes only for this user.
        AuthenticatedUserThreadLocal.set(admin);
        assertEquals(List.of(newer, older), auditService.getAll());
    }

    @Test
    void countsTheStoredRulesByTypeAndFieldAndKeepsTheFigures() {
        // Fallback for every other configuration class; the more specific stub below wins for
        // Configuration.
        when(settingsManager.getConfigurations(any())).thenReturn(List.of());
        when(settingsManager.getConfigurations(Configuration.class)).thenReturn(List.of(rule(1, null), rule(2, "DEV"), rule(3, "OPS")));

        AppStatistics statistics = statisticsService.getStatistics();

        EntityStatistics rules = statistics.getEntities().stream().filter(e -> e.getName().equals("CONFIGURATION")).findFirst().orElseThrow();
        // A rule with a null space key counts as GLOBAL; the two with a key count as SPACE.
        assertEquals(1, rules.getRuleTypes().get("GLOBAL"));
        assertEquals(2, rules.getRuleTypes().get("SPACE"));
        // All three rules count viewActionsButton as "true" without setting it, so that is the
        // default on a new Configuration.
        assertEquals(3, rules.getFields().get("viewActionsButton").get("true"));
        verify(statisticsRepository).save(statistics);
    }

    @Test
    void keepsNoFiguresWhenAnalyticsIsOff() {
        // Other tests rely on analytics being on in a fresh ConfluenceGlobalSettings; switching it
        // off must skip both counting and saving.
        globalSettings.setAnalyticsEnabled(false);
        assertTrue(statisticsService.getStatistics().getEntities().isEmpty());
        verify(statisticsRepository, never()).save(any());
    }

    @Test
    @SuppressWarnings("unchecked")
    void countsAViewOfContentWithoutCreator() {
        StatisticsRepository repository = mock(StatisticsRepository.class);
        AbstractStatisticsReportConfigurationService<ContentStatisticReportConfiguration> reports = mock(AbstractStatisticsReportConfigurationService.class);
        // Forces the event through, whatever the report configuration would decide.
        when(reports.shouldProcess(any())).thenReturn(true);
        Page page = new Page();
        page.setId(3);
        page.setSpace(new Space("DEV"));
        // No creator is set on the page, which is the case under test.
        page.setCreationDate(new Date());

        new StatisticService(repository, List.of(reports), mock(AdminValidationHelper.class), null)
                .process(new StatisticsEvent(new PageViewEvent(this, page)));

        // One view is recorded, with a null author, instead of the event being dropped.
        verify(repository).save(argThat(data -> data.getViewCount() == 1 && data.getAuthor() == null));
    }

    private static Configuration rule(int id, String spaceKey) {
        Configuration rule = new Configuration();
        rule.setId(id);
        rule.setSpaceKey(spaceKey);
        return rule;
    }
}
