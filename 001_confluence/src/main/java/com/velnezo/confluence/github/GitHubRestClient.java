/*
 * Reads single issues, issue lists, pull requests and pull-request lists from the GitHub REST v3
 * API and maps the JSON onto the model types. Each public getter appends an owner and repository
 * path to the base URL and passes it through getEntity to executeRequest, which runs one
 * authenticated GET and deserializes the body. Any failure, including an error status, reaches
 * callers as null rather than as an exception.
 */
package com.velnezo.confluence.github;

import com.velnezo.confluence.common.rest.RetryHandler;
import com.velnezo.confluence.github.model.Issue;
import com.velnezo.confluence.github.model.PullRequest;
import com.velnezo.util.ConnectorUtil;

import java.net.URLDecoder;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.core.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitHubRestClient {
	
	private static final Logger log = LoggerFactory.getLogger(GitHubRestClient.class);
	
	public static final int DEFAULT_LIMIT = 10;

	private final ObjectMapper objectMapper = ConnectorUtil.createObjectMapper(true);
	
	private final String baseUrl;
	private final String accessToken;
	
	public GitHubRestClient(String baseUrl, String accessToken) {
		this.baseUrl = baseUrl;
		this.accessToken = accessToken;
	}
	
	public Issue getIssue(String owner, String repo, int issueId) {		
		String url = baseUrl + String.format("/repos/%s/%s/issues/%s", owner, repo, issueId);
		return getEntity(url, accessToken, new TypeReference<Issue>(){});
	}
	
	public List<Issue> getIssues(String owner, String repo, String parameters) {
		String url = baseUrl + String.format("/repos/%s/%s/issues?%s", owner, repo, parseParameters(parameters));
		// The issues endpoint also returns pull requests, so entries with a non-empty pull-request
		// map are dropped and only plain issues remain; a null result is passed through unchanged.
		List<Issue> issues = getEntity(url, accessToken, new TypeReference<List<Issue>>(){});
		return issues == null ? null : issues
			.stream()
			.filter(issue -> MapUtils.isEmpty(issue.getPullRequest()))
			.collect(Collectors.toList());
	}

	/**
	 * Reduces the query text to one state filter: the input is URL-decoded first, so is%3Aclosed
	 * becomes is:closed and gives state=closed. Closed wins when both closed and all appear,
	 * anything else, even an empty string, gives state=open, and all other terms are ignored.
	 */
	private String parseParameters(String parameters) {
		parameters = URLDecoder.decode(parameters);
		String state = "open";
		if (parameters.contains("is:closed")) {
			state = "closed";
		} else if (parameters.contains("is:all")) {
			state = "all";
		}
		return "state=" + state;
	}
	
	public List<PullRequest> getPullRequests(String owner, String repo, String parameters) {
		String url = baseUrl + String.format("/repos/%s/%s/pulls?%s", owner, repo, parseParameters(parameters));
		return getEntity(url, accessToken, new TypeReference<List<PullRequest>>(){});
	}
	
	public PullRequest getPullRequest(String owner, String repo, int requestId) {
		String url = baseUrl + String.format("/repos/%s/%s/pulls/%s", owner, repo, requestId);
		return getEntity(url, accessToken, new TypeReference<PullRequest>(){});
	}

	private <T> T getEntity(String url, String token, TypeReference<T> typeReference) {		
		return executeRequest(url, token, new HttpGet(url), typeReference);
	}

	public <T> T executeRequest(String url, String accessToken, HttpRequestBase request, TypeReference<T> typeReference) {
		try {
			log.debug("URL: {}", url);
			// A new client is built and closed for each request; useSystemProperties applies JVM
			// proxy and TLS settings, and resends are left to RetryHandler.
			try (CloseableHttpClient client = HttpClientBuilder
					.create()
					.useSystemProperties()
					.setRetryHandler(new RetryHandler())
					.build()) {
				String authHeader = "token " + accessToken;
				request.setHeader("Authorization", authHeader);
				request.setHeader("Accept", "application/vnd.github.v3+json");

				HttpResponse response = client.execute(request);			
				// The body is read before the status check so an error response can be logged in
				// full.
				String content = EntityUtils.toString(response.getEntity());
				int statusCode = response.getStatusLine().getStatusCode();
				log.debug("Status code: {}", statusCode);
				log.debug("Content: {}", content);
				// Codes above 300 are logged and end the call with null; lower codes go on to JSON
				// mapping.
				if (statusCode > 300) {
					log.error("Status code: {}", statusCode);
					log.error("Response: \n{}", content);
					return null;
				}

				return objectMapper.readValue(content, typeReference);
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
		return null;
	}
}
