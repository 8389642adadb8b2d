/*
 * Wraps the GitLab API library to fetch a single issue or merge request and to list a project's
 * issues or merge requests. Each list URL is a project path with a URL-encoded project id,
 * followed by the caller's query string. Lists are filled by walking the library's paged iterator
 * until DEFAULT_LIMIT items are gathered.
 */
package com.velnezo.confluence.gitlab;

import com.velnezo.confluence.gitlab.model.GitlabConfiguration;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;
import org.gitlab.api.GitlabAPI;
import org.gitlab.api.models.GitlabIssue;
import org.gitlab.api.models.GitlabMergeRequest;

public class GitlabClient {

    public static final int DEFAULT_LIMIT = 10;

    private final GitlabAPI gitlabAPI;

    public GitlabClient(String baseUrl, GitlabConfiguration connection) {
        // The API key and token type come from the configuration; connect receives them together
        // with the base URL.
        gitlabAPI = GitlabAPI.connect(baseUrl, connection.getApiKey(), connection.getTokenType());
    }

    @SneakyThrows
    public GitlabIssue getIssue(String projectId, int issueId) {
        return gitlabAPI.getIssue(projectId, issueId);
    }

    public List<GitlabIssue> getIssues(String projectId, String parameters) {
        // parameters is appended without encoding, so it must already be a well-formed query
        // string.
        String tailUrl = "/projects/" + sanitizeId(projectId) + "/issues?" + parameters;
        return collect(tailUrl, GitlabIssue[].class);
    }

    public static String sanitizeId(Serializable id) {
        if (!(id instanceof String) && !(id instanceof Number)) {
            throw new IllegalArgumentException("ID needs to be of type String or Number");
        }

        try {
            // Encoding keeps a path-style id such as group/project inside one URL segment as
            // group%2Fproject.
            return URLEncoder.encode(String.valueOf(id), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public List<GitlabMergeRequest> getMergeRequests(String projectId, String parameters) {
        String tailUrl = "/projects/" + sanitizeId(projectId) + "/merge_requests?" + parameters;

        return collect(tailUrl, GitlabMergeRequest[].class);
    }

    // Walks the paged results and keeps at most DEFAULT_LIMIT items
    private <T> List<T> collect(String tailUrl, Class<T[]> type) {
        List<T> result = new ArrayList<>();
        Iterator<T[]> iterator = gitlabAPI.retrieve().asIterator(tailUrl, type);
        // The outer size check stops the loop from requesting another page once the list is full.
        while (iterator.hasNext() && result.size() < DEFAULT_LIMIT) {
            T[] page = iterator.next();
            if (page.length > 0) {
                for (T item : page) {
                    result.add(item);

                    // With pages of four items, the first two pages supply eight items and the
                    // third stops after two, giving ten.
                    if (result.size() >= DEFAULT_LIMIT) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    @SneakyThrows
    public GitlabMergeRequest getMergeRequest(String projectId, int requestId) {
        return gitlabAPI.getMergeRequest(projectId, requestId);
    }
}
