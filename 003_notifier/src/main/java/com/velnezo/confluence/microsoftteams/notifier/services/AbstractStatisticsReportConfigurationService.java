/*
 * Base service for statistic report configurations whose sources are spaces, pages or blog posts.
 * validate checks each source and turns the delivery into a concrete next date plus a repeat
 * TimePeriod. It either computes the date from a period or derives the period from a given date.
 * Enhancement always runs and fills each content source's title, URL path and space key from
 * PageManager. Helpers look up content by type and id, and list a space's pages or blog posts.
 * Subclasses decide through shouldProcess which StatisticsEvent concerns them, and may add extra
 * data with getAdditionalInfo.
 */
package com.velnezo.confluence.microsoftteams.notifier.services;

import com.atlassian.confluence.core.SpaceContentEntityObject;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.velnezo.ao.PluginRepository;
import com.velnezo.component.ValidationHelper;
import com.velnezo.confluence.microsoftteams.notifier.model.AbstractStatisticReportConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsData;
import com.velnezo.confluence.microsoftteams.notifier.model.StatisticsEvent;
import com.velnezo.confluence.microsoftteams.notifier.model.TimePeriod;
import com.velnezo.model.Delivery;
import com.velnezo.service.OperationListener;
import com.velnezo.util.DayTimeUtil;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.springframework.util.CollectionUtils;

@Slf4j
public abstract class AbstractStatisticsReportConfigurationService<T extends AbstractStatisticReportConfiguration>
        extends AbstractReportConfigurationService<T> {

    protected final PageManager pageManager;
    protected final SpaceManager spaceManager;

    public AbstractStatisticsReportConfigurationService(PluginRepository<T> repository,
                                                        List<OperationListener> operationListeners,
                                                        ValidationHelper validationHelper, UserAccessor userAccessor,
                                                        PageManager pageManager, SpaceManager spaceManager) {
        super(repository, operationListeners, validationHelper, userAccessor);
        this.pageManager = pageManager;
        this.spaceManager = spaceManager;
    }

    @Override
    public void validate(T configuration) {
        Objects.requireNonNull(configuration, "Configuration is null");
        Objects.requireNonNull(configuration.getName(), "Configuration name is null");
        if (CollectionUtils.isEmpty(configuration.getSources())) {
            throw new IllegalArgumentException("Nothing to check, pages/blog posts are not specified");
        }
        validateSources(configuration);
        validateDelivery(configuration);
    }

    protected void validateSources(T configuration) {
        // Each source needs either a space key, or both a content type and a content id. For
        // example, a source with only a content id and no type is rejected.
        configuration.getSources().forEach(s -> {
            if (StringUtils.isBlank(s.getSpaceKey())) {
                if (s.getContentType() == null || s.getContentId() == null) {
                    throw new IllegalArgumentException("Space key or Content type and content ID must be specified");
                }
            }
        });
    }

    protected void validateDelivery(T configuration) {
        // A missing delivery is replaced with a new Delivery attached to the configuration.
        // Delivery is always switched to on-schedule.
        Delivery delivery = Optional.ofNullable(configuration.getDelivery()).orElse(new Delivery());
        configuration.setDelivery(delivery);
        delivery.setDeliverOnSchedule(true);
        // With no date given, a time period is required. The next run is computed from today at
        // the delivery hour and minute, with null treated as 0.
        if (StringUtils.isBlank(delivery.getDate())) {
            if (configuration.getTimePeriod() == null) {
                throw new IllegalArgumentException("Either 'date' or 'time period' must be specified");
            }
            DateTime now = new DateTime();
            DateTime scheduledTime = now.withHourOfDay(Optional.ofNullable(delivery.getHour()).orElse(0))
                    .withMinuteOfHour(Optional.ofNullable(delivery.getMinute()).orElse(0));
            // The scheduled time keeps the current seconds. Comparing at minute precision means a
            // schedule in the current minute counts as already passed. For example, at 14:30 with
            // delivery 09:00 and a one-day period, today's 09:00 has passed, so the first run
            // moves to 09:00 tomorrow.
            if (now.isAfter(scheduledTime) || now.withSecondOfMinute(0).withMillisOfSecond(0)
                    .equals(scheduledTime.withSecondOfMinute(0).withMillisOfSecond(0))) {
                scheduledTime = scheduledTime.plus(configuration.getTimePeriod().getPeriod());
            }
            // The stored hour and minute are read back from the computed time because adding a
            // period with an hour or minute part can shift them.
            delivery.setDate(DayTimeUtil.DATE_FORMAT.format(scheduledTime.toDate()));
            delivery.setHour(scheduledTime.getHourOfDay());
            delivery.setMinute(scheduledTime.getMinuteOfHour());
        } else {
            try {
                // The date must parse with DayTimeUtil.DATE_FORMAT. With a date given, the hour
                // and minute are unboxed into int and so must not be null.
                Date date = DayTimeUtil.DATE_FORMAT.parse(delivery.getDate());
                if (configuration.getTimePeriod() == null) {
                    // With no period given, the period is derived from the field-by-field
                    // difference between today and the given date, both at the delivery time. For
                    // a date three days later in the same month, the day field is 3.
                    Period period = Period.fieldDifference(new LocalDateTime().withHourOfDay(delivery.getHour())
                                    .withMinuteOfHour(delivery.getMinute()),
                            LocalDateTime.fromDateFields(date)
                                    .withHourOfDay(delivery.getHour()).withMinuteOfHour(delivery.getMinute()));
                    // The first TimeUnit in declaration order whose field difference is non-zero
                    // becomes the period. Its absolute value is the interval, so a past date also
                    // gives a positive interval.
                    for (TimePeriod.TimeUnit timeUnit : TimePeriod.TimeUnit.values()) {
                        int interval = Math.abs(period.get(timeUnit.getDurationFieldType()));
                        if (interval > 0) {
                            TimePeriod timePeriod = new TimePeriod(interval, timeUnit);
                            configuration.setTimePeriod(timePeriod);
                            break;
                        }
                    }
                }
                // A date equal to today leaves every field difference at zero, so no period can be
                // derived and validation fails here.
                if (configuration.getTimePeriod() == null) {
                    throw new IllegalArgumentException("'Time period' is not defined");
                }
            } catch (ParseException e) {
                // The parse failure is rethrown as IllegalArgumentException, so callers see one
                // exception type for all validation errors.
                throw new IllegalArgumentException("Date must match pattern \"yyyy-MM-dd\"");
            }
        }
        configuration.setDelivery(delivery);
    }

    @Override
    protected List<String> getSpaceKeys(T configuration) {
        // An explicit space key is used first. Otherwise the content is looked up as a blog post
        // when the type is BLOG_POST, and as a page for any other type, including null. Lookups
        // that fail or find nothing give null and are filtered out. The list keeps source order
        // and may contain duplicate keys.
        return configuration.getSources().stream()
                .map(s -> {
                    try {
                        if (StringUtils.isNotBlank(s.getSpaceKey())) {
                            return s.getSpaceKey();
                        }
                        if (StatisticsData.ContentType.BLOG_POST.equals(s.getContentType())) {
                            return Optional.ofNullable(pageManager.getBlogPost(s.getContentId()))
                                    .map(SpaceContentEntityObject::getSpaceKey).orElse(null);
                        } else {
                            return Optional.ofNullable(pageManager.getPage(s.getContentId()))
                                    .map(SpaceContentEntityObject::getSpaceKey).orElse(null);
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Override
    protected List<T> enhanceConfigurations(List<T> configurations, boolean perform) {
        // The argument is ignored and enhancement is forced on. So even a call from
        // getConfigurationsForDate with skipping off still fills in source details.
        return super.enhanceConfigurations(configurations, true);
    }

    @Override
    protected T enhanceConfiguration(T configuration, boolean perform) {
        return super.enhanceConfiguration(configuration, true);
    }

    @Override
    protected void doEnhancement(T configuration) {
        // After the base enhancement, sources that have both a type and an id get their title, URL
        // path and space key overwritten from the current content. Sources whose content cannot be
        // found keep their stored values.
        super.doEnhancement(configuration);
        configuration.getSources().stream()
                .filter(s -> s.getContentType() != null && s.getContentId() != null)
                .forEach(s -> {
                    Optional.ofNullable(getContentEntity(s.getContentType(), s.getContentId())).ifPresent(e -> {
                        s.setTitle(e.getTitle());
                        s.setUrlPath(e.getUrlPath());
                        s.setSpaceKey(e.getSpaceKey());
                    });
                });
    }

    /**
     * Any type other than BLOG_POST is looked up as a page. Lookup errors are logged and give
     * null, so callers must handle a missing entity.
     */
    public SpaceContentEntityObject getContentEntity(StatisticsData.ContentType contentType, Long contentId) {
        SpaceContentEntityObject entity = null;
        try {
            if (StatisticsData.ContentType.BLOG_POST.equals(contentType)) {
                entity = pageManager.getBlogPost(contentId);
            } else {
                entity = pageManager.getPage(contentId);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return entity;
    }

    public SpaceContentEntityObject getContentEntity(Long contentId) {
        // This lookup needs no content type. Unlike the typed version, it does not catch
        // exceptions.
        return pageManager.getAbstractPage(contentId);
    }

    /**
     * An unknown space key is logged as a warning and gives an empty list instead of null.
     * getBlogPosts below follows the same pattern.
     */
    public List<Page> getPages(String spaceKey) {
        Space space = spaceManager.getSpace(spaceKey);
        if (space == null) {
            log.warn("Space is not found by key: {}", spaceKey);
            return Collections.emptyList();
        }
        return pageManager.getPages(space, true);
    }

    public List<BlogPost> getBlogPosts(String spaceKey) {
        Space space = spaceManager.getSpace(spaceKey);
        if (space == null) {
            log.warn("Space is not found by key: {}", spaceKey);
            return Collections.emptyList();
        }
        return pageManager.getBlogPosts(space, true);
    }

    /**
     * Subclasses decide whether a statistics event is relevant to the reports they manage.
     */
    public abstract boolean shouldProcess(StatisticsEvent event);

    /**
     * By default there is no extra data. Subclasses override this to attach event-specific values.
     */
    public Map<String, Object> getAdditionalInfo(StatisticsEvent event) {
        return Collections.emptyMap();
    }
}
