/*
 * Shared base for the GitHub issue and pull request processors. It plugs the GitHub configuration
 * service and a link helper into the generic link processor. A missing configuration or a blank
 * personal access token counts as no token. Subclasses get a REST client built from the link's own
 * base URL and the stored token.
 */
package com.velnezo.confluence.github.processor;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.velnezo.confluence.common.processor.AbstractLinkProcessor;
import com.velnezo.confluence.common.processor.Processor;
import com.velnezo.confluence.github.GitHubRestClient;
import com.velnezo.confluence.github.link.GitHubLinkHelper;
import com.velnezo.confluence.github.model.GitHubConfiguration;
import com.velnezo.confluence.github.service.GitHubConfigurationService;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGitHubLinkProcessor extends AbstractLinkProcessor<GitHubLinkHelper, GitHubConfiguration, Void> implements Processor {

    private static final Logger log = LoggerFactory.getLogger(AbstractGitHubLinkProcessor.class);

    public AbstractGitHubLinkProcessor(GitHubConfigurationService configurationService, TemplateRenderer renderer,
                                       I18nResolver i18nResolver, WebResourceUrlProvider webResourceUrlProvider,
                                       GitHubLinkHelper linkHelper) {
        super(configurationService, renderer, i18nResolver, webResourceUrlProvider, linkHelper);
    }

    @Override
    protected boolean isTokenNotDefined(GitHubConfiguration configuration) {
        // Blank covers null, empty and whitespace-only, so a token of three spaces is treated the
        // same as having no configuration at all.
        return configuration == null || StringUtils.isBlank(configuration.getPersonalAccessToken());
    }

    protected GitHubRestClient getGitHubAPI(String url, GitHubConfiguration configuration) {
        // A new client is built on every call, with nothing cached between renders. The
        // configuration is dereferenced without a null check, so it must not be null here.
        return new GitHubRestClient(linkHelper.getBaseUrl(url), configuration.getPersonalAccessToken());
    }

    // One stored configuration serves every page, so nothing is looked up by the macro's parameters.
    @Override
    protected Void getSearchConfigurationParameters(Map<String, String> parameters, ConversionContext conversionContext) {
        return null;
    }

    @Override
    protected String getAdminUrl() {
        return "/admin/azure-devops-for-confluence.action";
    }
}
