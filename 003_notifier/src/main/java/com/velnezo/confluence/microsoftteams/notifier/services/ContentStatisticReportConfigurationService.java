/*
 * Validates and matches content statistic report configurations. validate checks the content
 * amount range and that section types exist, and validateSources checks that each source names a
 * usable space or a specific piece of content. shouldProcess decides whether a statistics event's
 * content is covered by any stored configuration's sources. getAdditionalInfo attaches label names
 * and the creator's groups. Both event methods first resolve the event's content to its container
 * through StatisticService, so matching and extra info refer to the same entity.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.model.Configuration;
import com.velnezo.confluence.microsoftteams.notifier.model.ContentStatisticReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsEvent;
import com.velnezo.confluence.microsoftteams.notifier.repository.ContentStatisticReportConfigurationRepository;
import com.velnezo.confluence.microsoftteams.notifier.validators.GeneralConfluenceValidationHelper;
import com.velnezo.service.OperationListener;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Slf4j
@Component
public class ContentStatisticReportConfigurationService extends AbstractStatisticsReportConfigurationService<ContentStatisticReportConfiguration> {

    /**
     * Key in the additional-info map holding the content's label names.
     */
    public static final String LABELS = "labels";
    /**
     * Key in the additional-info map holding the content creator's group names.
     */
    public static final String AUTHOR_GROUPS = "authorGroups";
    /**
     * Inclusive upper bound for contentAmount.
     */
    private static final int MAX_COUNT = 10;

    @Inject
    public ContentStatisticReportConfigurationService(ContentStatisticReportConfigurationRepository pluginRepository,
                                                      List<OperationListener> operationListeners,
                                                      GeneralConfluenceValidationHelper validationHelper,
                                                      @ComponentImport UserAccessor userAccessor,
                                                      @ComponentImport PageManager pageManager,
                                                      @ComponentImport SpaceManager spaceManager) {
        super(pluginRepository, operationListeners, validationHelper, userAccessor, pageManager, spaceManager);
    }

    @Override
    public void validate(ContentStatisticReportConfiguration configuration) {
        super.validate(configuration);
        // Accepted range is 1 to 10: 0 and 11 are both rejected.
        if (configuration.getContentAmount() <= 0 || configuration.getContentAmount() > MAX_COUNT) {
            throw new IllegalArgumentException("Content amount must be greater than 0 and less or equal to " + MAX_COUNT);
        }
        // Spring's CollectionUtils treats null as empty here. The error message lists every
        // SectionType value.
        if (CollectionUtils.isEmpty(configuration.getSectionTypes())) {
            throw new IllegalArgumentException("At least one section must be defined: "
                    + Stream.of(ContentStatisticReportConfiguration.SectionType.values()).map(Enum::toString).collect(Collectors.joining(", ")));
        }
    }

    @Override
    protected void validateSources(ContentStatisticReportConfiguration configuration) {
        configuration.getSources().forEach(s -> {
            // A source fails only when it lacks a usable space key (blank or ALL_SPACES) and also
            // lacks the content type or the content id. Space key "DEV" passes; ALL_SPACES with
            // both type and id passes; ALL_SPACES with only a type fails.
            if ((StringUtils.isBlank(s.getSpaceKey()) || Configuration.ALL_SPACES.equals(s.getSpaceKey()))
                    && (s.getContentType() == null || s.getContentId() == null)) {
                throw new IllegalArgumentException("Space key or Content type and content ID must be specified");
            }
        });
    }

    @Override
    public String getType() {
        return ContentStatisticReportConfiguration.TYPE;
    }

    @Override
    public Class<ContentStatisticReportConfiguration> getConfigurationClass() {
        return ContentStatisticReportConfiguration.class;
    }

    @Override
    protected void doEnhancement(ContentStatisticReportConfiguration configuration) {
        super.doEnhancement(configuration);
        // Authors are enriched after the parent's enhancement has run.
        enrichUsers(configuration.getAuthors());
    }

    @Override
    public boolean shouldProcess(StatisticsEvent statisticsEvent) {
        ContentEntityObject content = StatisticService.getContainerContentEntity(statisticsEvent.getContentEvent().getContent());
        StatisticsData.ContentType contentType = StatisticService.getContentType(content);
        // Content outside a space gets a null key, which never equals a non-blank source key, so
        // only sources naming that content can match it.
        String spaceKey = content instanceof SpaceContentEntityObject ? ((SpaceContentEntityObject) content).getSpaceKey() : null;
        long contentId = content.getId();
        // All stored configurations are loaded for each event; a single matching source in any of
        // them is enough.
        List<ContentStatisticReportConfiguration> configurations = pluginRepository.getAll();
        boolean result = configurations.stream().anyMatch(c ->
                !CollectionUtils.isEmpty(c.getSources()) && c.getSources().stream().anyMatch(
                        s -> {
                            boolean res = StringUtils.isNotBlank(s.getSpaceKey()) && s.getSpaceKey().equals(spaceKey);
                            // When a source has both type and id, they replace the space match
                            // rather than narrowing it. A source with space "DEV", type T and id
                            // 42 matches only content 42 of type T, not other content in DEV.
                            if (s.getContentType() != null && s.getContentId() != null) {
                                res = contentType.equals(s.getContentType()) && contentId == s.getContentId();
                            }
                            return res;
                        }
                )
        );

        log.debug("Content type: {}, content ID: {}, should process: {}", contentType, contentId, result);

        return result;
    }

    @Override
    public Map<String, Object> getAdditionalInfo(StatisticsEvent statisticsEvent) {
        ContentEntityObject content = StatisticService.getContainerContentEntity(statisticsEvent.getContentEvent().getContent());
        Map<String, Object> additionalInfo = new HashMap<>();
        // Label names only, in the order the content returns its labels.
        additionalInfo.put(LABELS, content.getLabels().stream().map(Label::getName).collect(Collectors.toList()));
        ConfluenceUser author = content.getCreator();
        // Groups come from the content's creator, not from the user who caused the event.
        additionalInfo.put(AUTHOR_GROUPS, userAccessor.getGroupNames(author));
        return additionalInfo;
    }
}
