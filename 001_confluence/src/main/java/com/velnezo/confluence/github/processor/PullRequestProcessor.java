/*
 * Renders GitHub pull request links the same way IssueProcessor renders issues. A URL with a pull
 * request number becomes a single card, and one without becomes a list of the repository's pull
 * requests filtered by the URL's query parameters. The link helper splits the URL and the REST
 * client fetches the data. requestToModel then maps each pull request onto the same keys
 * issueToModel uses, so the issue templates render these results as well.
 */
package com.velnezo.confluence.github.processor;

import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.velnezo.confluence.github.GitHubRestClient;
import com.velnezo.confluence.github.link.PullRequestLinkHelper;
import com.velnezo.confluence.github.model.GitHubConfiguration;
import com.velnezo.confluence.github.model.PullRequest;
import com.velnezo.confluence.github.service.GitHubConfigurationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PullRequestProcessor extends AbstractGitHubLinkProcessor {

    private static final Logger log = LoggerFactory.getLogger(PullRequestProcessor.class);

    @Autowired
    public PullRequestProcessor(GitHubConfigurationService configurationService, TemplateRenderer renderer,
                                I18nResolver i18nResolver, WebResourceUrlProvider webResourceUrlProvider) {
        super(configurationService, renderer, i18nResolver, webResourceUrlProvider, new PullRequestLinkHelper());
    }

    @Override
    protected String doProcess(Map<String, String> parameters, GitHubConfiguration configuration) {
        String url = getUrl(parameters);

        String id = linkHelper.getId(url);

        // A blank id selects the list; anything else must parse as a pull request number.
        if (StringUtils.isBlank(id)) {
            return processRequests(url, configuration);
        }
        else {
            return processRequest(url, configuration);
        }
    }

    private String processRequest(String url, GitHubConfiguration configuration) {
        GitHubRestClient githubClient = getGitHubAPI(url, configuration);
        String id = linkHelper.getId(url);
        String owner = linkHelper.getOwner(url);
        String repo = linkHelper.getRepo(url);
        // A non-numeric id makes Integer.parseInt throw NumberFormatException, which propagates
        // out of doProcess.
        PullRequest request = githubClient.getPullRequest(owner, repo, Integer.parseInt(id));
        // The single-issue template is reused. requestToModel fills id, createdAt, title, author
        // and url, exactly the keys issueToModel supplies for this template.
        return render(requestToModel(request), "templates/mwf-gitlab-issue.vm");
    }

    private String processRequests(String url, GitHubConfiguration configuration) {
        GitHubRestClient githubClient = getGitHubAPI(url, configuration);
        String owner = linkHelper.getOwner(url);
        String repo = linkHelper.getRepo(url);
        String parameters = linkHelper.getParameters(url);
        List<PullRequest> pullRequests = githubClient.getPullRequests(owner, repo, parameters);

        Map<String, Object> model = new HashMap<>();
        // The key is "issues", the same one IssueProcessor passes to this list template, so pull
        // requests render through it unchanged.
        model.put("issues", pullRequests.stream().map(this::requestToModel).collect(Collectors.toList()));

        return render(model, "templates/mwf-gitlab-issues.vm");
    }

    private Map<String, Object> requestToModel(PullRequest pullRequest) {
        Map<String, Object> model = new HashMap<>();
        model.put("id", pullRequest.getNumber());
        model.put("createdAt", pullRequest.getCreatedAt());
        model.put("title", pullRequest.getTitle());
        // A pull request without a user gets an empty author rather than a NullPointerException.
        model.put("author", pullRequest.getUser() == null ? "" : pullRequest.getUser().getLogin());
        model.put("url", pullRequest.getHtmlUrl());

        return model;
    }
}
