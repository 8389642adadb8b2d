/*
 * Records usage statistics for each page and blog post from content events, and gives access to
 * stored and historical statistics. process reduces the event's content to its containing page or
 * blog post, loads the record keyed by content type and ID, and for content without a record asks
 * the report configuration services whether any of them wants it before creating one. It then
 * replaces the record's additional info with values gathered from all report services, updates
 * counters, timestamps and per-user tallies for the event type, and saves the record. Historical
 * statistics are read and written straight through a separate repository.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Comment;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.ConfluenceUser;
import com.velnezo.confluence.microsoftteams.notifier.model.AbstractStatisticReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.HistoricalStatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsEvent;
import com.velnezo.confluence.microsoftteams.notifier.repository.HistoricalStatisticsRepository;
import com.velnezo.confluence.microsoftteams.notifier.repository.StatisticsRepository;
import com.velnezo.confluence.microsoftteams.notifier.validators.AdminValidationHelper;
import com.velnezo.model.User;
import com.velnezo.service.impl.AbstractConfigurationService;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class StatisticService extends AbstractConfigurationService<StatisticsData> {
    /**
     * Report services that are asked whether to start tracking new content and that supply the
     * additional info for every processed event.
     */
    private final List<AbstractStatisticsReportConfigurationService<? extends AbstractStatisticReportConfiguration>> statisticsReportServices;
    private final HistoricalStatisticsRepository historicalStatisticsRepository;

    @Inject
    public StatisticService(StatisticsRepository statisticsRepository,
                            List<AbstractStatisticsReportConfigurationService<? extends AbstractStatisticReportConfiguration>> statisticsReportServices,
                            AdminValidationHelper validationHelper,
                            HistoricalStatisticsRepository historicalStatisticsRepository) {
        // No operation listeners are given to the base class.
        super(statisticsRepository, null, validationHelper);
        this.statisticsReportServices = statisticsReportServices;
        this.historicalStatisticsRepository = historicalStatisticsRepository;
    }

    /**
     * BlogPost is tested first. Any other type gives null, which process treats as content it
     * cannot handle.
     */
    public static StatisticsData.ContentType getContentType(ContentEntityObject content) {
        StatisticsData.ContentType result = null;
        if (content instanceof BlogPost) {
            result = StatisticsData.ContentType.BLOG_POST;
        } else if (content instanceof Page) {
            result = StatisticsData.ContentType.PAGE;
        }
        log.debug("Content Type: {}", result);
        return result;
    }

    /**
     * Climbs recursively from a comment to its container until it reaches a page or blog post,
     * which also covers replies to comments. Any other content, or a null container, gives null.
     */
    public static ContentEntityObject getContainerContentEntity(ContentEntityObject content) {
        ContentEntityObject result = null;
        if (content instanceof BlogPost || content instanceof Page) {
            result = content;
        } else if (content instanceof Comment) {
            result = getContainerContentEntity(((Comment) content).getContainer());
        }
        log.debug("Content entity: {}", result);
        return result;
    }

    /**
     * When either argument is null, it logs a warning and returns null without querying the
     * repository.
     */
    public StatisticsData get(StatisticsData.ContentType contentType, Long contentId) {
        if (contentType != null && contentId != null) {
            return pluginRepository.getByKey(StatisticsData.getKey(contentType, contentId));
        } else {
            log.warn("Content Type or Content ID is not set");
            return null;
        }
    }

    public void process(StatisticsEvent statisticsEvent) {
        ContentEntityObject content = getContainerContentEntity(statisticsEvent.getContentEvent().getContent());
        StatisticsData.ContentType contentType = getContentType(content);
        if (content != null && contentType != null) {
            long contentId = content.getId();
            // Only space content has a space key; other content stores null.
            String spaceKey = content instanceof SpaceContentEntityObject ?
                    ((SpaceContentEntityObject) content).getSpaceKey() : null;

            StatisticsData statisticsData = pluginRepository.getByKey(StatisticsData.getKey(contentType, contentId));
            // Content that already has a record is always updated. Only a missing record needs a
            // report service to claim the event, so a page keeps counting after every matching
            // report configuration is gone.
            if (statisticsData == null && !shouldProcess(statisticsEvent)) {
                log.debug("Skip event from statistics");
                return;
            }
            if (statisticsData == null) {
                // Title, URL, author and creation time are captured only when the record is first
                // created, and are not refreshed on later events. Content without a creator gets
                // no author.
                statisticsData = new StatisticsData(spaceKey, contentType, contentId);
                statisticsData.setTitle(content.getTitle());
                statisticsData.setUrlPath(content.getUrlPath());
                ConfluenceUser user = content.getCreator();
                statisticsData.setCreateTimestamp(content.getCreationDate().getTime());
                if (user != null) {
                    statisticsData.setAuthor(new User(user.getKey().getStringValue(), user.getFullName()));
                }
            }
            // The additional info replaces the stored map wholesale on each event and is not
            // merged with earlier values.
            Map<String, Object> additionalInfo = getAdditionalInfo(statisticsEvent);
            statisticsData.setAdditionalInfo(additionalInfo);
            processCount(statisticsData, statisticsEvent);
            pluginRepository.save(statisticsData);
        } else {
            // The ID is read from the original event content, because the resolved container may
            // be null here.
            log.warn("Can't handle content {} of type {}", statisticsEvent.getContentEvent().getContent().getContentId(),
                    contentType);
        }
    }

    /**
     * Later services overwrite keys set by earlier ones. The space name is put last, so it
     * overrides any service value under the same key; it is null for content outside a space.
     */
    private Map<String, Object> getAdditionalInfo(StatisticsEvent statisticsEvent) {
        Map<String, Object> additionalInfo = new HashMap<>();
        statisticsReportServices.stream()
                .forEach(s -> additionalInfo.putAll(s.getAdditionalInfo(statisticsEvent)));
        ContentEntityObject content = getContainerContentEntity(statisticsEvent.getContentEvent().getContent());
        String spaceName = content instanceof SpaceContentEntityObject ?
                ((SpaceContentEntityObject) content).getSpace().getName() : null;
        additionalInfo.put(StatisticsData.SPACE_NAME, spaceName);
        return additionalInfo;
    }

    /**
     * Per-user tallies are credited to the current user from the validation helper, not to the
     * content's creator. Each map counts events per user, starting at 1 on that user's first
     * event.
     */
    private void processCount(StatisticsData statisticsData, StatisticsEvent statisticsEvent) {
        StatisticsEvent.EventType eventType = statisticsEvent.getEventType();
        long timestamp = statisticsEvent.getContentEvent().getTimestamp();
        StatisticsData.UserStatistics userStatistics = statisticsData.getUserStatistics();
        User eventUser = validationHelper.getCurrentUser();

        switch (eventType) {
            case PAGE_CREATE:
            case BLOG_POST_CREATE:
                // A create event overwrites the creation time that was taken from the content's
                // creation date when the record was made.
                statisticsData.setCreateTimestamp(timestamp);
                break;
            case PAGE_VIEW:
            case BLOG_POST_VIEW:
                statisticsData.setViewCount(statisticsData.getViewCount() + 1);
                statisticsData.setViewTimestamp(timestamp);
                userStatistics.getViewers().compute(eventUser, (user, count) -> count == null ? 1 : count + 1);
                break;
            case PAGE_UPDATE:
            case BLOG_POST_UPDATE:
                statisticsData.setEditCount(statisticsData.getEditCount() + 1);
                statisticsData.setEditTimestamp(timestamp);
                userStatistics.getEditors().compute(eventUser, (user, count) -> count == null ? 1 : count + 1);
                break;
            case LIKE_CREATED:
                statisticsData.setLikeCount(statisticsData.getLikeCount() + 1);
                statisticsData.setLikeTimestamp(timestamp);
                userStatistics.getLikers().compute(eventUser, (user, count) -> count == null ? 1 : count + 1);
                break;
            // Decrements stop at zero. With a like count of 0, a removal leaves 0, and a user with
            // no tally gets an entry of 0.
            case LIKE_REMOVED:
                statisticsData.setLikeCount(Math.max(statisticsData.getLikeCount() - 1, 0));
                statisticsData.setLikeTimestamp(timestamp);
                userStatistics.getLikers()
                        .compute(eventUser, (user, count) -> Math.max(0, count == null ? 0 : count - 1));
                break;
            case COMMENT_UPDATE:
                // An edit stamps the comment time but adds no comment.
                statisticsData.setCommentTimestamp(timestamp);
                break;
            case COMMENT_CREATE:
                statisticsData.setCommentCount(statisticsData.getCommentCount() + 1);
                statisticsData.setCommentTimestamp(timestamp);
                userStatistics.getCommentators()
                        .compute(eventUser, (user, count) -> count == null ? 1 : count + 1);
                break;
            // Like the like removal, this floors the count and the user's tally at zero.
            case COMMENT_REMOVE:
                statisticsData.setCommentCount(Math.max(statisticsData.getCommentCount() - 1, 0));
                statisticsData.setCommentTimestamp(timestamp);
                userStatistics.getCommentators()
                        .compute(eventUser, (user, count) -> Math.max(0, count == null ? 0 : count - 1));
                break;
            default:
                // The exception is thrown before save is called, so an unknown event type leaves
                // the stored record unchanged.
                throw new RuntimeException("Unknown event type: " + eventType);
        }
    }

    /**
     * Returns false when the list of report services is empty, so no new record is ever created in
     * that case.
     */
    private boolean shouldProcess(StatisticsEvent statisticsEvent) {
        return statisticsReportServices.stream().anyMatch(service -> service.shouldProcess(statisticsEvent));
    }

    /**
     * Returns the list unchanged.
     */
    protected List<StatisticsData> filter(List<StatisticsData> list) {
        return list;
    }

    /**
     * Statistics records pass through without any checks.
     */
    @Override
    protected void validate(StatisticsData statisticsData) {
    }

    /**
     * Only a user whom the validation helper reports as a global admin passes; anyone else gets a
     * RuntimeException.
     */
    protected void hasUserAdminPermissions() {
        if (!validationHelper.isGlobalAdmin(validationHelper.getCurrentUser())) {
            throw new RuntimeException("User doesn't have permissions");
        }
    }

    /**
     * Runs the admin check first, then deletes every statistics record and returns the count
     * reported by the repository.
     */
    public int deleteAll(boolean checkPermissions) {
        hasUserAdminPermissions();
        return pluginRepository.deleteAll();
    }

    /**
     * The history methods delegate directly to the historical repository, without a permission
     * check or any validation.
     */
    public HistoricalStatisticsData getHistoryByKey(String key) {
        return historicalStatisticsRepository.getByKey(key);
    }

    public List<HistoricalStatisticsData> getHistoryByTag(String tag) {
        return historicalStatisticsRepository.getByTag(tag);
    }

    public HistoricalStatisticsData saveHistory(HistoricalStatisticsData historicalStatisticsData) {
        return historicalStatisticsRepository.save(historicalStatisticsData);
    }
}
