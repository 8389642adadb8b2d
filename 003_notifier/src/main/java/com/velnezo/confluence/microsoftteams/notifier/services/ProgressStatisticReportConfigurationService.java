/*
 * Configuration service for progress statistics reports: it validates and enriches report
 * configurations and decides whether a content event concerns any stored report. Validation
 * requires a name and at least one source or author, fills in a missing owner from the current
 * user, runs the inherited source and delivery checks, bounds the content amount and then enriches
 * the configuration. shouldProcess reduces the event's content to its page or blog post and tests
 * it against every stored configuration. StatisticService calls this hook on report services when
 * content has no statistics record yet.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.velnezo.confluence.microsoftteams.notifier.model.ProgressStatisticReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsEvent;
import com.velnezo.confluence.microsoftteams.notifier.repository.ProgressStatisticReportConfigurationRepository;
import com.velnezo.confluence.microsoftteams.notifier.validators.GeneralConfluenceValidationHelper;
import com.velnezo.service.OperationListener;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Slf4j
public class ProgressStatisticReportConfigurationService
        extends AbstractStatisticsReportConfigurationService<ProgressStatisticReportConfiguration> {

    /**
     * Inclusive upper bound for a configuration's content amount.
     */
    private static final int MAX_COUNT = 20;

    @Inject
    public ProgressStatisticReportConfigurationService(ProgressStatisticReportConfigurationRepository repository,
                                                       List<OperationListener> operationListeners,
                                                       GeneralConfluenceValidationHelper validationHelper,
                                                       @ComponentImport UserAccessor userAccessor,
                                                       @ComponentImport PageManager pageManager,
                                                       @ComponentImport SpaceManager spaceManager) {
        super(repository, operationListeners, validationHelper, userAccessor, pageManager, spaceManager);
    }

    /**
     * The owner is filled in before the null check, so the exception is raised only when the
     * current user is unknown too. The content amount must lie from 1 to 20: for example, 0 and 21
     * are rejected and 20 is accepted.
     */
    @Override
    public void validate(ProgressStatisticReportConfiguration configuration) {
        Objects.requireNonNull(configuration, "Configuration is null");
        Objects.requireNonNull(configuration.getName(), "Configuration name is null");
        if (CollectionUtils.isEmpty(configuration.getSources()) && CollectionUtils.isEmpty(configuration.getAuthors())) {
            throw new IllegalArgumentException("No authors or pages/blog posts are specified");
        }
        if (configuration.getOwner() == null) {
            configuration.setOwner(validationHelper.getCurrentUser());
        }
        if (configuration.getOwner() == null) {
            throw new IllegalArgumentException("Owner is not set");
        }
        validateSources(configuration);
        validateDelivery(configuration);

        if (configuration.getContentAmount() <= 0 || configuration.getContentAmount() > MAX_COUNT) {
            throw new IllegalArgumentException("Content amount must be greater than 0 and less or equal to " + MAX_COUNT);
        }
        // The authors and the owner are enriched here too, as the report's search needs their users.
        doEnhancement(configuration);
    }

    @Override
    public String getType() {
        return ProgressStatisticReportConfiguration.TYPE;
    }

    @Override
    public Class<ProgressStatisticReportConfiguration> getConfigurationClass() {
        return ProgressStatisticReportConfiguration.class;
    }

    /**
     * The base enhancement runs first, and then the authors and the owner are enriched with their
     * user data.
     */
    @Override
    protected void doEnhancement(ProgressStatisticReportConfiguration configuration) {
        super.doEnhancement(configuration);
        enrichUsers(configuration.getAuthors());
        enrichUser(configuration.getOwner());
    }

    /**
     * Assumes the event's content resolves to a page or blog post, possibly through comments. For
     * any other content the container is null and reading its creator fails.
     */
    @Override
    public boolean shouldProcess(StatisticsEvent statisticsEvent) {
        ContentEntityObject content = StatisticService.getContainerContentEntity(statisticsEvent.getContentEvent().getContent());
        ConfluenceUser user = Optional.ofNullable(content.getCreator()).orElse(new ConfluenceUser() {
            @Override
            public UserKey getKey() {
                return new UserKey("Anonymous");
            }

            @Override
            public String getFullName() {
                return "Anonymous";
            }

            @Override
            public String getEmail() {
                return null;
            }

            @Override
            public String getName() {
                return "Anonymous";
            }
        });
        StatisticsData.ContentType contentType = StatisticService.getContentType(content);
        long contentId = content.getId();
        log.debug("Content author: {}/{}", user.getName(), user.getKey());
        // Every stored configuration is checked, and one match is enough to return true.
        List<ProgressStatisticReportConfiguration> configurations = pluginRepository.getAll();
        boolean result = configurations.stream().anyMatch(c -> {
            // A configuration with neither sources nor authors never matches. An empty filter
            // accepts anything, so authors [k1] with no sources matches any content created by k1,
            // while having both lists set requires both to match.
            boolean nonEmptyFilters = !CollectionUtils.isEmpty(c.getSources()) || !CollectionUtils.isEmpty(c.getAuthors());
            boolean sourceMatches = CollectionUtils.isEmpty(c.getSources()) || c.getSources().stream()
                    .anyMatch(s -> contentType.equals(s.getContentType()) && contentId == s.getContentId());
            log.debug("Sources {} matches: {}", c.getSources(), sourceMatches);
            boolean authorMatches = CollectionUtils.isEmpty(c.getAuthors()) || c.getAuthors().stream()
                    .anyMatch(a -> a.getUserKey().equals(user.getKey().getStringValue()));
            log.debug("Authors {} matches: {}", c.getAuthors(), authorMatches);

            return nonEmptyFilters && sourceMatches && authorMatches;
        });
        log.debug("Content type: {}, content ID: {}, should process: {}", contentType, contentId, result);
        return result;
    }
}
