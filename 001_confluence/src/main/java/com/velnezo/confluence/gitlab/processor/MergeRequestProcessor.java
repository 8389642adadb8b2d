/*
 * Renders a GitLab merge request link either as one merge request or as a list, choosing by
 * whether MergeRequestLinkHelper finds a number at the end of the link. Both paths build a client
 * for the link's server, resolve the project path and fetch through GitlabClient. They turn each
 * result into a map of id, creation time, title, author name and link. The list path forwards the
 * filtered query string, so filters such as state reach the API.
 */
package com.velnezo.confluence.gitlab.processor;

import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.velnezo.confluence.gitlab.GitlabClient;
import com.velnezo.confluence.gitlab.link.MergeRequestLinkHelper;
import com.velnezo.confluence.gitlab.model.GitlabConfiguration;
import com.velnezo.confluence.gitlab.service.GitlabConfigurationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.gitlab.api.models.GitlabMergeRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Merge requests, for both list and item.
 */
@Component
public class MergeRequestProcessor extends AbstractGitlabLinkProcessor {

    private static final Logger log = LoggerFactory.getLogger(MergeRequestProcessor.class);

    @Autowired
    public MergeRequestProcessor(GitlabConfigurationService configurationService, TemplateRenderer renderer,
                                 I18nResolver i18nResolver, WebResourceUrlProvider webResourceUrlProvider) {
        super(configurationService, renderer, i18nResolver, webResourceUrlProvider, new MergeRequestLinkHelper());
    }

    @Override
    protected String doProcess(Map<String, String> parameters, GitlabConfiguration configuration) {
        String url = getUrl(parameters);
        String id = linkHelper.getId(url);
        // A null id, from a link ending in merge_requests, selects the list.
        if(StringUtils.isBlank(id)){
            return processRequests(url,configuration);
        }else{

            return processRequest(url,configuration);

        }

    }

    private String processRequest(String url, GitlabConfiguration configuration) {


        GitlabClient gitlabClient = getGitlabAPI(url, configuration);
        String id = linkHelper.getId(url);
        String projectId = linkHelper.getProjectId(url);

        // The last segment must be numeric for parseInt, or it throws NumberFormatException.
        GitlabMergeRequest request = gitlabClient.getMergeRequest(projectId, Integer.parseInt(id));
        // The issue item template is used here because requestToModel fills the same keys as the
        // issue model.
        return render(requestToModel(request , url), "templates/mwf-gitlab-issue.vm");

    }

    private String processRequests(String url, GitlabConfiguration configuration) {
        GitlabClient gitlabClient = getGitlabAPI(url, configuration);
        String projectId = linkHelper.getProjectId(url);
        String parameters = linkHelper.getParameters(url);

        List<GitlabMergeRequest> mergeRequests = gitlabClient.getMergeRequests(projectId, parameters);

        Map<String, Object> model = new HashMap<>();
        // Rows go under the "issues" key and into the issue list template, matching the model
        // shape of the issue list. Each row links to its page by adding the iid, for example
        // merge_requests/3.
        model.put("issues", mergeRequests.stream().map((request)->{
            return requestToModel(request , linkHelper.getUrlWithoutParameters(url)+"/"+request.getIid());
        }).collect(Collectors.toList()));
        return render(model, "templates/mwf-gitlab-issues.vm");
    }

    private Map<String, Object> requestToModel(GitlabMergeRequest mergeRequest, String url) {
        Map<String, Object> model = new HashMap<>();
        model.put("id", mergeRequest.getIid());
        model.put("createdAt", mergeRequest.getCreatedAt());
        model.put("title", mergeRequest.getTitle());
        model.put("author", mergeRequest.getAuthor().getName());
        model.put("url", url);
        return model;

    }

}
