/*
 * Holds and checks top-items report configurations, and decides whether a statistics event should
 * feed them. Validation adds two checks to the base ones: the content amount must be within 1 to
 * MAX_COUNT, and at least one section type must be chosen. shouldProcess finds the space of the
 * event's container content. It accepts the event when any stored configuration lists that space
 * as a source. Unlike reminder matching, the content's own type and id only appear in the log.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsEvent;
import com.velnezo.confluence.microsoftteams.notifier.model.TopItemsReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.repository.TopItemsReportConfigurationRepository;
import com.velnezo.confluence.microsoftteams.notifier.validators.GeneralConfluenceValidationHelper;
import com.velnezo.service.OperationListener;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
@Slf4j
public class TopItemsReportConfigurationService extends
    AbstractStatisticsReportConfigurationService<TopItemsReportConfiguration> {

  @Autowired
  public TopItemsReportConfigurationService(TopItemsReportConfigurationRepository repository,
      List<OperationListener> operationListeners,
      GeneralConfluenceValidationHelper validationHelper,
      @ComponentImport UserAccessor userAccessor,
      @ComponentImport PageManager pageManager,
      @ComponentImport SpaceManager spaceManager) {
    super(repository, operationListeners, validationHelper, userAccessor, pageManager, spaceManager);
  }

  @Override
  public void validate(TopItemsReportConfiguration configuration) {
    super.validate(configuration);

    // The range includes MAX_COUNT; for example, 0 and MAX_COUNT + 1 fail, while 1 and MAX_COUNT
    // pass.
    if (configuration.getContentAmount() <= 0 || configuration.getContentAmount() > TopItemsReportConfiguration.MAX_COUNT) {
      throw new IllegalArgumentException(
          "Content amount must be greater than 0 and less or equal to 10");
    }
    // A null or empty section list is rejected, and the message lists every SectionType value so
    // the caller sees the valid choices.
    if (CollectionUtils.isEmpty(configuration.getSectionTypes())) {
      throw new IllegalArgumentException(
          "At least one section must be defined: " + Stream
              .of(TopItemsReportConfiguration.SectionType.values())
              .map(Enum::toString)
              .collect(Collectors.joining(", "))
      );
    }

  }

  @Override
  public boolean shouldProcess(StatisticsEvent statisticsEvent) {
    ContentEntityObject content = StatisticService
        .getContainerContentEntity(statisticsEvent.getContentEvent().getContent());
    // Only space-bound content yields a key; for other content the key is null, and no source can
    // match it.
    String spaceKey =
        (content instanceof SpaceContentEntityObject) ? ((SpaceContentEntityObject) content)
            .getSpaceKey() : null;
    // Type and id are computed only for the debug log below; they play no part in the match.
    StatisticsData.ContentType contentType = StatisticService.getContentType(content);
    long contentId = content.getId();
    // All stored configurations are read on each event.
    List<TopItemsReportConfiguration> configurations = this.pluginRepository.getAll();
    // The result is true when any configuration has a non-blank source space key that equals the
    // content's space key exactly, with case counted. Blank source keys are skipped.
    boolean result = configurations.stream()
        .anyMatch(c -> !CollectionUtils.isEmpty(c.getSources()) &&
            c.getSources().stream().anyMatch(s ->
                StringUtils.isNotBlank(s.getSpaceKey()) && s.getSpaceKey().equals(spaceKey)
            )
        );
    log.debug("Content type: {}, content ID: {}, should process: {}", contentType, contentId,
        result);
    return result;
  }

  @Override
  public String getType() {
    return TopItemsReportConfiguration.TYPE;
  }

  @Override
  public Class<TopItemsReportConfiguration> getConfigurationClass() {
    return TopItemsReportConfiguration.class;
  }
}
