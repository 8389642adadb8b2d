/*
 * Shared base for the GitLab issue and merge-request processors. It binds the generic link
 * processor to GitLab link helpers and the stored GitLab configuration, with no search parameters.
 * Subclasses pass in their link helper through the constructor. They call getGitlabAPI with the
 * page link and the configuration to get a client aimed at that link's server.
 */
package com.velnezo.confluence.gitlab.processor;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.velnezo.confluence.common.processor.AbstractLinkProcessor;
import com.velnezo.confluence.common.processor.Processor;
import com.velnezo.confluence.gitlab.GitlabClient;
import com.velnezo.confluence.gitlab.link.GitlabLinkHelper;
import com.velnezo.confluence.gitlab.model.GitlabConfiguration;
import com.velnezo.confluence.gitlab.service.GitlabConfigurationService;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractGitlabLinkProcessor extends AbstractLinkProcessor<GitlabLinkHelper, GitlabConfiguration, Void> implements Processor {

    private static final Logger log = LoggerFactory.getLogger(AbstractGitlabLinkProcessor.class);

    public AbstractGitlabLinkProcessor(GitlabConfigurationService configurationService, TemplateRenderer renderer,
                                   I18nResolver i18nResolver, WebResourceUrlProvider webResourceUrlProvider, GitlabLinkHelper linkHelper) {
        super(configurationService, renderer, i18nResolver, webResourceUrlProvider, linkHelper);
    }
    
    @Override
    protected boolean isTokenNotDefined(GitlabConfiguration configuration) {
        return configuration == null || StringUtils.isBlank(configuration.getApiKey());
    }

    protected GitlabClient getGitlabAPI(String url, GitlabConfiguration configuration) {
        // A new client is built on every call. It points at the protocol, host and port of the
        // given link, so links to any GitLab host use the same stored configuration.
        return new GitlabClient(linkHelper.getBaseUrl(url), configuration);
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
