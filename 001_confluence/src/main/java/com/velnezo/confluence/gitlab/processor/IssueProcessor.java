/*
 * Renders a GitLab issue link either as one issue or as a list of issues, choosing by whether
 * IssueLinkHelper finds an item number at the end of the link. Both paths build a client for the
 * link's server, resolve the project path, fetch through GitlabClient and pass maps from
 * issueToModel to a Velocity template. The list path also forwards the link's filtered query
 * string. It builds each row's link from the link with its query removed.
 */
package com.velnezo.confluence.gitlab.processor;

import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.velnezo.confluence.gitlab.GitlabClient;
import com.velnezo.confluence.gitlab.link.IssueLinkHelper;
import com.velnezo.confluence.gitlab.model.GitlabConfiguration;
import com.velnezo.confluence.gitlab.service.GitlabConfigurationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.gitlab.api.models.GitlabIssue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Issues, for both list and item.
 */
@Component("gitLabIssueProcessor")
public class IssueProcessor extends AbstractGitlabLinkProcessor {

    private static final Logger log = LoggerFactory.getLogger(IssueProcessor.class);

    @Autowired
    public IssueProcessor(GitlabConfigurationService configurationService, TemplateRenderer renderer,
                          I18nResolver i18nResolver, WebResourceUrlProvider webResourceUrlProvider) {
        super(configurationService, renderer, i18nResolver,  webResourceUrlProvider, new IssueLinkHelper());
    }


    @Override
    protected String doProcess(Map<String, String> parameters, GitlabConfiguration configuration) {
        String url = getUrl(parameters);
        String id = linkHelper.getId(url);
        // getId returns null for a link that ends in the issues segment, and isBlank catches that,
        // so such a link takes the list path.
        if(StringUtils.isBlank(id)){
            return processIssues(url,configuration);
        }else{
            return processIssue(url,configuration);
        }

    }

    /**
     * SneakyThrows lets checked exceptions from the client escape without a throws clause.
     */
    @SneakyThrows
    private String processIssues(String url, GitlabConfiguration configuration) {
        GitlabClient gitlabClient = getGitlabAPI(url, configuration);
        String projectId = linkHelper.getProjectId(url);
        String parameters = linkHelper.getParameters(url);

        List<GitlabIssue> issues = gitlabClient.getIssues(projectId, parameters);

        Map<String, Object> model = new HashMap<>();
        // Each row links to its own page by adding the project-scoped iid: a link ending in
        // group/proj/-/issues?state=closed gives group/proj/-/issues/7 for issue 7.
        model.put("issues", issues.stream().map((issue)->{
            return issueToModel(issue , linkHelper.getUrlWithoutParameters(url)+"/"+issue.getIid());
        }).collect(Collectors.toList()));
        return render(model, "templates/mwf-gitlab-issues.vm");
    }

    @SneakyThrows
    private String processIssue(String url, GitlabConfiguration configuration) {
        GitlabClient gitlabClient = getGitlabAPI(url, configuration);
        String id = linkHelper.getId(url);
        String projectId = linkHelper.getProjectId(url);

        // The last link segment must be numeric; otherwise parseInt throws NumberFormatException.
        GitlabIssue issue = gitlabClient.getIssue(projectId, Integer.parseInt(id));
        return render(issueToModel(issue , url), "templates/mwf-gitlab-issue.vm");

    }

    private Map<String, Object> issueToModel(GitlabIssue issue, String url) {
        Map<String, Object> model = new HashMap<>();
        model.put("id", issue.getIid());
        model.put("createdAt", issue.getCreatedAt());
        model.put("title", issue.getTitle());
        model.put("author", issue.getAuthor().getName());
        model.put("url", url);
        return model;

    }

}
