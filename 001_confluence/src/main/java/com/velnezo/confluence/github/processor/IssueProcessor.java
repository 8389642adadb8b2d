/*
 * Renders a GitHub issue link in one of two ways. A URL carrying an issue number becomes a single
 * issue card. A URL without one becomes a list of the repository's issues, filtered by the URL's
 * query parameters. doProcess reads the URL from the macro parameters, the link helper splits it
 * into owner, repo, id and query, and the REST client fetches the data. issueToModel then flattens
 * each issue into the five-key map the Velocity templates read.
 */
package com.velnezo.confluence.github.processor;

import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.velnezo.confluence.github.GitHubRestClient;
import com.velnezo.confluence.github.link.IssueLinkHelper;
import com.velnezo.confluence.github.model.GitHubConfiguration;
import com.velnezo.confluence.github.model.Issue;
import com.velnezo.confluence.github.service.GitHubConfigurationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("gitHubIssueProcessor")
public class IssueProcessor extends AbstractGitHubLinkProcessor {

    private static final Logger log = LoggerFactory.getLogger(IssueProcessor.class);

    @Autowired
    public IssueProcessor(GitHubConfigurationService configurationService, TemplateRenderer renderer,
                          I18nResolver i18nResolver, WebResourceUrlProvider webResourceUrlProvider) {
        super(configurationService, renderer, i18nResolver, webResourceUrlProvider, new IssueLinkHelper());
    }

    @Override
    protected String doProcess(Map<String, String> parameters, GitHubConfiguration configuration) {
        String url = getUrl(parameters);

        String id = linkHelper.getId(url);

        // A blank id (null, empty or whitespace) selects the list view; any other id is handed to
        // the single-issue path as a number.
        if (StringUtils.isBlank(id)) {
            return processIssues(url, configuration);
        }
        else {
            return processIssue(url, configuration);
        }
    }

    @SneakyThrows
    private String processIssues(String url, GitHubConfiguration configuration) {
        GitHubRestClient githubClient = getGitHubAPI(url, configuration);
        String owner = linkHelper.getOwner(url);
        String repo = linkHelper.getRepo(url);
        String parameters = linkHelper.getParameters(url);
        List<Issue> issues = githubClient.getIssues(owner, repo, parameters);

        Map<String, Object> model = new HashMap<>();
        // Each list entry uses the same map as the single view, so both templates see identical
        // field names.
        model.put("issues", issues.stream().map(this::issueToModel).collect(Collectors.toList()));

        return render(model, "templates/mwf-gitlab-issues.vm");
    }

    @SneakyThrows
    private String processIssue(String url, GitHubConfiguration configuration) {
        GitHubRestClient githubClient = getGitHubAPI(url, configuration);
        String id = linkHelper.getId(url);
        String owner = linkHelper.getOwner(url);
        String repo = linkHelper.getRepo(url);
        // Integer.parseInt throws NumberFormatException for a non-numeric id. @SneakyThrows lets
        // the client's checked exceptions escape without being declared or wrapped.
        Issue issue = githubClient.getIssue(owner, repo, Integer.parseInt(id));

        return render(issueToModel(issue), "templates/mwf-gitlab-issue.vm");
    }

    private Map<String, Object> issueToModel(final Issue issue) {
        Map<String, Object> model = new HashMap<>();
        model.put("id", issue.getNumber());
        model.put("createdAt", issue.getCreatedAt());
        model.put("title", issue.getTitle());
        // An issue without a user gets an empty author instead of causing a NullPointerException.
        model.put("author", issue.getUser() == null ? "" : issue.getUser().getLogin());
        model.put("url", issue.getHtmlUrl());

        return model;
    }
}
