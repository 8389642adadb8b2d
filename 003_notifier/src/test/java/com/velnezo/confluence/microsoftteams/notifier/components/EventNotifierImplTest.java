package com.velnezo.confluence.microsoftteams.notifier.components;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.atlassian.confluence.event.events.content.page.PageCreateEvent;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.confluence.microsoftteams.notifier.actions.Source;
import com.velnezo.confluence.microsoftteams.notifier.configuration.LicenseManager;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfluenceGlobalSettings;
import com.velnezo.confluence.microsoftteams.notifier.model.MatchingStrategy;
import com.velnezo.confluence.microsoftteams.notifier.model.PayloadParameters;
import com.velnezo.confluence.microsoftteams.notifier.services.ConfigurationServiceImpl;
import com.velnezo.confluence.microsoftteams.notifier.services.GlobalSettingsService;
import com.velnezo.confluence.microsoftteams.notifier.services.UrlConfigurationServiceImpl;
import com.velnezo.confluence.microsoftteams.notifier.services.UserService;
import com.velnezo.model.BaseDestination;
import com.velnezo.model.User;
import com.velnezo.service.MessageAuditService;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.StandardEnvironment;

/**
 * The notifier with mocked services: which rules a page creation reaches, and which it skips.
 */
class EventNotifierImplTest {

    private final MicrosoftTeamsEventCreator creator = mock(MicrosoftTeamsEventCreator.class);
    private final MicrosoftTeamsNotificationTransport transport = mock(MicrosoftTeamsNotificationTransport.class);
    private final ConfigurationServiceImpl configurationService = mock(ConfigurationServiceImpl.class);
    private final UrlConfigurationServiceImpl urlService = mock(UrlConfigurationServiceImpl.class);
    private final LicenseManager licenseManager = mock(LicenseManager.class);
    private final GlobalSettingsService globalSettingsService = mock(GlobalSettingsService.class);
    private final List<Configuration> rules = new ArrayList<>();
    private final EventNotifierImpl notifier = new EventNotifierImpl(creator, transport, configurationService, urlService,
            licenseManager, mock(WebResourceUrlProvider.class), null, mock(UserService.class),
            mock(MessageAuditService.class), globalSettingsService, new StandardEnvironment());

    @BeforeEach
    @SuppressWarnings("unchecked")
    void setUp() {
        // Licensed, so license checks do not stop the notifier before rules are matched.
        when(licenseManager.isLicensed()).thenReturn(true);
        // Returns the live list, so the rules a test adds are exactly what the notifier sees.
        when(configurationService.getAll(false)).thenReturn(rules);
        when(globalSettingsService.get(false)).thenReturn(new ConfluenceGlobalSettings());
        // Each send returns an empty lambda, so nothing is sent for real.
        when(transport.sendNotification(any(), any(), any())).thenReturn(() -> { });
        // A destination resolves to its own URL, so verifies match on each rule's hook.
        when(urlService.resolveUrl(any())).thenAnswer(i -> ((BaseDestination) i.getArgument(0)).getUrl());
        // Maps every rule passed in to a card naming it, so each matched rule has a card to send.
        when(creator.create(anyList())).thenAnswer(i -> ((List<PayloadParameters>) i.getArgument(0)).stream()
                .collect(Collectors.toMap(PayloadParameters::getConfiguration, p -> "card " + p.getConfiguration().getName())));
    }

    @Test
    void sendsOnlyToTheRulesTheEventMatches() {
        rule("match", "DS", Source.PAGE_CREATED);
        // All spaces, with label "news": the page's "News" still matches, so labels compare
        // ignoring case.
        rule("all-spaces", Configuration.ALL_SPACES, Source.PAGE_CREATED).getConfiguration().getFilters().getLabels().add("news");
        // Only NEWS is on the page. The ANY strategy set below lets one of the two labels suffice.
        rule("label-any", "DS", Source.PAGE_CREATED).getConfiguration().getFilters().setLabels(List.of("NEWS", "x"));
        rule("other-space", "OTHER", Source.PAGE_CREATED);
        rule("other-event", "DS", Source.PAGE_UPDATED);
        // Excludes u1, the page's creator, so this rule must stay silent.
        rule("excluded-user", "DS", Source.PAGE_CREATED).getConfiguration().getFilters().getExcludeUsers().add(new User("u1"));
        // Differs from the page's URL path.
        rule("other-path", "DS", Source.PAGE_CREATED).setPathFilter("/display/DS/Other");
        rule("disabled", "DS", Source.PAGE_CREATED).setEnabled(false);
        // Index 2 is label-any, because rules keep insertion order.
        rules.get(2).getConfiguration().getFilters().setLabelMatchingStrategy(MatchingStrategy.ANY);

        // The false flag means notifications are not suppressed.
        notifier.notify(new PageCreateEvent(this, page(), false));

        verify(transport).sendNotification(eq("http://hook/match"), anyString(), any());
        verify(transport).sendNotification(eq("http://hook/all-spaces"), anyString(), any());
        verify(transport).sendNotification(eq("http://hook/label-any"), anyString(), any());
        verify(transport, never()).sendNotification(eq("http://hook/other-space"), anyString(), any());
        verify(transport, never()).sendNotification(eq("http://hook/other-event"), anyString(), any());
        verify(transport, never()).sendNotification(eq("http://hook/excluded-user"), anyString(), any());
        verify(transport, never()).sendNotification(eq("http://hook/other-path"), anyString(), any());
        verify(transport, never()).sendNotification(eq("http://hook/disabled"), anyString(), any());
    }

    private Configuration rule(String name, String spaceKey, Source event) {
        Configuration rule = new Configuration();
        // Ids count from 1 in the order rules are added.
        rule.setId(rules.size() + 1);
        rule.setName(name);
        rule.setSpaceKey(spaceKey);
        rule.getEvents().add(event);
        // Each rule gets its own hook, so verifies tell the rules apart by URL.
        rule.getDestination().setUrl("http://hook/" + name);
        rules.add(rule);
        return rule;
    }

    private Page page() {
        ConfluenceUser user = mock(ConfluenceUser.class);
        // Key u1 is the user one rule excludes.
        when(user.getKey()).thenReturn(new UserKey("u1"));
        Space space = new Space("DS");
        Page page = new Page();
        page.setId(7);
        page.setSpace(space);
        page.setCreator(user);
        page.setUrlPath("/display/DS/Page");
        // "News" differs in case from the rules' "news" and "NEWS".
        page.setLabels(List.of(new Label("News")));
        return page;
    }
}
