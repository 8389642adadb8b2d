/*
 * Shared base for the Teams report payload builders. It holds the localization resolver, the web
 * resource URL provider and a JSON mapper that subclasses use to turn a finished report message
 * into a string. It also offers helpers for the period subtitle and the absolute base URL.
 */
package com.velnezo.confluence.microsoftteams.notifier.report;

import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.velnezo.ao.entity.ScheduledEntity;
import com.velnezo.confluence.microsoftteams.notifier.model.TimePeriod;
import com.velnezo.report.PayloadDataHolder;
import com.velnezo.util.ConnectorUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

public abstract class AbstractReportCreator<T extends ScheduledEntity, P extends PayloadDataHolder>
        implements ReportCreator<T, P> {
    protected final I18nResolver i18nResolver;
    protected final WebResourceUrlProvider webResourceUrlProvider;
    /**
     * Not final and built once per instance; subclasses serialize their finished Message objects
     * with it.
     */
    protected ObjectMapper objectMapper = ConnectorUtil.createObjectMapper(true);

    protected AbstractReportCreator(I18nResolver i18nResolver, WebResourceUrlProvider webResourceUrlProvider) {

        this.i18nResolver = i18nResolver;
        this.webResourceUrlProvider = webResourceUrlProvider;
    }

    protected String getPeriodString(TimePeriod timePeriod) {
        // The period template gets two arguments: the interval number and the localized name of
        // the time unit. A period of 2 weeks passes 2 and the translated unit text.
        return i18nResolver.getText("com.velnezo.confluence.microsoft.teams.report.period",
                timePeriod.getInterval(), i18nResolver.getText(timePeriod.getTimeUnit().getLocalizationKey()));
    }

    public String getBaseUrl() {
        // ABSOLUTE mode is used because these links end up in a Teams message outside Confluence,
        // where relative paths would not resolve.
        return webResourceUrlProvider.getBaseUrl(UrlMode.ABSOLUTE);
    }
}
