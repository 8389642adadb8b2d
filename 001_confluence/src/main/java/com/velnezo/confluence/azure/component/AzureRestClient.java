/*
 * Builds Azure DevOps REST URLs from request objects, fetches them through the inherited GET and
 * POST helpers, and maps the JSON answers onto response models. Every request gets Basic
 * authentication from processHeaders. A 3xx answer is resent to its Location target when that
 * target keeps the same scheme, host and port. Search and saved-query methods first fetch a list
 * of work item references, drop duplicates, and then fetch full items only for the requested page.
 * Build status fills each build with a separately fetched project and definition, and
 * downloadImage bypasses the shared helpers to read raw bytes.
 */
package com.velnezo.confluence.azure.component;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.confluence.azure.model.BuildStatusResponse;
import com.velnezo.confluence.azure.model.FieldsResponse;
import com.velnezo.confluence.azure.model.GeneralRequest;
import com.velnezo.confluence.azure.model.QueryCountResponse;
import com.velnezo.confluence.azure.model.QueryRequest;
import com.velnezo.confluence.azure.model.QueryResponse;
import com.velnezo.confluence.azure.model.ReleaseRequest;
import com.velnezo.confluence.azure.model.ReleaseResponse;
import com.velnezo.confluence.azure.model.ReleasesResponse;
import com.velnezo.confluence.azure.model.SearchRequest;
import com.velnezo.confluence.azure.model.SearchResponse;
import com.velnezo.confluence.azure.model.WikiInfoResponse;
import com.velnezo.confluence.azure.model.WikiPageResponse;
import com.velnezo.confluence.azure.model.WikiRequest;
import com.velnezo.confluence.azure.model.WorkItemResponse;
import com.velnezo.confluence.common.rest.AbstractRestClient;
import com.velnezo.util.ConnectorUtil;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.springframework.stereotype.Component;

import static java.util.stream.Collectors.toList;

@Component("AzureRestClient")
@Slf4j
public class AzureRestClient extends AbstractRestClient {

    /**
     * Upper bound on the characters of stack trace text that downloadImage writes to the log.
     */
    private static final int DEFAULT_ERROR_MESSAGE_LENGTH = 3000;
    /**
     * Shared with the caching subclass, which parses its cached JSON text with this mapper.
     */
    protected final ObjectMapper objectMapper = ConnectorUtil.createObjectMapper(true);

    @SneakyThrows
    public FieldsResponse getFields(String baseUrl, String token, GeneralRequest request) {
        // The project segment is optional: organization "org1" with project "My Proj" gives
        // "org1/My%20Proj", while a blank project name leaves just "org1", so the fields are
        // listed for the whole organization.
        String organizationProjectContext = preparePathValue(request.getOrganizationId()) + (StringUtils.isBlank(request.getProjectName()) ? "" : "/" + preparePathValue(request.getProjectName()));
        String url = String.format("%s/%s/_apis/wit/fields", baseUrl, organizationProjectContext);
        FieldsResponse fieldsResponse = getEntity(url, token, new TypeReference<FieldsResponse>() {
        });
        if (fieldsResponse == null) {
            return null;
        }
        // Only fields with usage "workItem" are kept, and getValue() is changed in place.
        fieldsResponse.getValue().removeIf(field -> !"workItem".equals(field.getUsage()));
        return fieldsResponse;
    }

    public WorkItemResponse getWorkItem(String baseUrl, String token, GeneralRequest workItemRequest) {
        // The work item id becomes the last path segment, and the organization id is inserted as
        // given, without preparePathValue.
        String url = String.format("%s/%s/%s/_apis/wit/workitems/%s", baseUrl, workItemRequest.getOrganizationId(), preparePathValue(workItemRequest.getProjectName()), workItemRequest.getId());
        return getEntity(url, token, new TypeReference<WorkItemResponse>() {
        });
    }

    /**
     * Tries the standard "Location" name first and then the lowercase spelling; null means neither
     * is present, which redirect treats as having no target.
     */
    private Header getLocationHeader(HttpResponse response) {
        Header header = null;
        if (response.containsHeader(HttpHeaders.LOCATION)) {
            header = response.getFirstHeader(HttpHeaders.LOCATION);
        } else if (response.containsHeader("location")) {
            header = response.getFirstHeader("location");
        }
        return header;
    }

    /**
     * Resends the same request object, which already carries its Authorization header, to the new
     * URI. A blank or missing location, a location equal to the current URL, or one on another
     * origin all give null instead.
     */
    private <T> T redirect(String url, Header header, String token, HttpRequestBase request, TypeReference<T> clazz) {
        log.warn("Resource was moved from {}, trying to reach it out", url);
        if (header != null && !StringUtils.isBlank(header.getValue())) {
            if (url.equals(header.getValue())) {
                log.error("Redirection to the same url: {}", url);
                return null;
            }
            if (!isSameOrigin(url, header.getValue())) {
                log.error("Redirection from {} to a different origin is not followed: {}", url, header.getValue());
                return null;
            }
            url = header.getValue();
            log.warn("New resource location is {}", url);
            request.setURI(URI.create(url));
            return super.executeRequest(url, token, request, clazz);
        } else {
            log.warn("No location header");
            return null;
        }
    }

    private boolean isSameOrigin(String url, String location) {
        try {
            URI original = URI.create(url);
            URI target = URI.create(location);
            return StringUtils.equalsIgnoreCase(original.getScheme(), target.getScheme())
                    && StringUtils.equalsIgnoreCase(original.getHost(), target.getHost())
                    && original.getPort() == target.getPort();
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    @SneakyThrows
    protected <T> T processErrorResponse(String url, String token, int statusCode, String content, HttpRequestBase request, HttpResponse response, TypeReference<T> clazz) {
        // Covers 300 through 399; the error is logged only when redirect gives no result.
        if (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE && statusCode < HttpURLConnection.HTTP_BAD_REQUEST) {
            final T result = redirect(url, getLocationHeader(response), token, request, clazz);
            if (result == null) {
                logErrorResponse(url, statusCode, content);
            }
            return result;
        } else if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            logErrorResponse(url, statusCode, content);
            return null;
        }
        // trying to parse received content
        return clazz.getType().equals(String.class) ? (T) content : objectMapper.readValue(content, clazz);
    }


    @Override
    protected void processHeaders(String url, String token, HttpRequestBase request) {
        // Basic credentials with an empty user name and the token as the password: ":" plus the
        // token, encoded as ISO-8859-1 bytes and then Base64.
        String auth = ":" + token;
        byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.ISO_8859_1));
        String authHeader = "Basic " + new String(encodedAuth);
        request.setHeader(HttpHeaders.AUTHORIZATION, authHeader);
    }

    <T> T postEntity(String url, String token, Object payload, Class<T> clazz) {
        // The TypeReference answers the given class as its type, since the type variable T is
        // erased.
        return super.postEntity(url, token, payload, new TypeReference<T>() {
            @Override
            public Type getType() {
                return clazz;
            }
        });
    }

    @SneakyThrows
    public SearchResponse searchItems(String baseUrl, String token, SearchRequest searchRequest) {
        String organizationProjectContext = preparePathValue(searchRequest.getOrganizationId()) + (StringUtils.isBlank(searchRequest.getProjectName()) ? "" : "/" + preparePathValue(searchRequest.getProjectName()));
        // Uses the WIQL endpoint; "&$top=" is added only for a positive limit, so a limit of 50
        // appends "&$top=50" and null or 0 appends nothing.
        String url = String.format("%s/%s/_apis/wit/wiql?timePrecision=true&api-version=6.0", baseUrl, organizationProjectContext);
        if (searchRequest.getLimit() != null && searchRequest.getLimit() > 0) {
            url += "&$top=" + searchRequest.getLimit();
        }
        log.info("Query: {}", searchRequest.getQuery());
        // On the caching subclass this call dispatches to its cached postEntity, and each
        // getEntity below goes through the cache too.
        SearchResponse searchResponse = postEntity(url, token, searchRequest, SearchResponse.class);
        if (searchResponse == null) {
            return null;
        }

        int page = searchRequest.getPage();
        int recordsPerPage = searchRequest.getRecordsPerPage();
        // LinkedHashSet drops repeated references while keeping the order of first occurrence.
        List<WorkItemResponse> workitemSet = new ArrayList<>(new LinkedHashSet<>(searchResponse.getWorkItems()));
        // Pages are zero-based. With 25 distinct items and 10 per page, page 1 takes subList(10,
        // 20) and page 2 takes subList(20, 25). Page 3 gives an empty list because 25 <= 30. Each
        // item on the page costs one more GET to its own url.
        List<WorkItemResponse> workItemResponses = workitemSet.size() <= recordsPerPage * page ?
                new ArrayList<>() :
                workitemSet.subList(page * recordsPerPage, Math.min(workitemSet.size(), page * recordsPerPage + recordsPerPage))
                        .stream().map(w -> getEntity(w.getUrl(), token, new TypeReference<WorkItemResponse>() {
                        })).collect(toList());
        // The total is the distinct count before paging, not the number fetched.
        return new SearchResponse(workItemResponses, workitemSet.size(), page);
    }

    /**
     * Runs the same two requests as getQuery but only counts the distinct work item entries,
     * fetching no items.
     */
    public QueryCountResponse getQueryWorkItemsCount(String baseUrl, String token, QueryRequest queryRequest) {
        String url = String.format("%s/%s/%s/_apis/wit/queries/%s", baseUrl, queryRequest.getOrganizationId(), preparePathValue(queryRequest.getProjectName()), queryRequest.getId());
        QueryResponse queryResponse = getEntity(url, token, new TypeReference<QueryResponse>() {
        });
        if (queryResponse == null) {
            return null;
        }

        // The second request follows the WIQL link from the query definition; "$top" is appended
        // whenever a limit is set, zero included.
        url = queryResponse.getLinks().getWiql().getHref();
        if (queryRequest.getLimit() != null) {
            url += "?$top=" + queryRequest.getLimit();
        }
        Map<String, Object> queryResult = getEntity(url, token, new TypeReference<Map<String, Object>>() {
        });
        if (queryResult == null) {
            return null;
        }

        // Flat queries return "workItems". Tree and link queries return "workItemRelations"
        // instead, and for those both the source and the target of each link are collected.
        List<Map<String, Object>> workitemMaps = (List<Map<String, Object>>) queryResult.get("workItems");
        if (workitemMaps == null) {
            if (!queryResult.containsKey("workItemRelations")) {
                // A result with neither key ends the call with an exception rather than null.
                throw new RuntimeException("Unsupported type of query");
            }
            workitemMaps = new ArrayList<>();
            List<Map<String, Object>> workItemRelations = (List<Map<String, Object>>) queryResult.get("workItemRelations");
            for (Map<String, Object> workItemRelation : workItemRelations) {
                Map<String, Object> workItem = (Map<String, Object>) workItemRelation.get("source");
                if (workItem != null) {
                    workitemMaps.add(workItem);
                }
                workItem = (Map<String, Object>) workItemRelation.get("target");
                if (workItem != null) {
                    workitemMaps.add(workItem);
                }
            }
        }

        // Equal maps collapse, so an item that is the target of one link and the source of another
        // is counted once.
        Set<Map<String, Object>> workitemSet = new LinkedHashSet<>(workitemMaps);
        return new QueryCountResponse(queryResponse.getId(), queryResponse.getName(), workitemSet.size());
    }

    /**
     * Fetches the query definition, runs its WIQL link, pages the distinct references, and fills
     * the fetched items, total and page into the same QueryResponse it returns.
     */
    public QueryResponse getQuery(String baseUrl, String token, QueryRequest queryRequest) {
        String url = String.format("%s/%s/%s/_apis/wit/queries/%s", baseUrl, queryRequest.getOrganizationId(), preparePathValue(queryRequest.getProjectName()), queryRequest.getId());
        QueryResponse queryResponse = getEntity(url, token, new TypeReference<QueryResponse>() {
        });
        if (queryResponse == null) {
            return null;
        }

        url = queryResponse.getLinks().getWiql().getHref();
        if (queryRequest.getLimit() != null && queryRequest.getLimit() > 0) {
            url += "?$top=" + queryRequest.getLimit();
        }

        Map<String, Object> queryResult = getEntity(url, token, new TypeReference<Map<String, Object>>() {
        });
        if (queryResult == null) {
            return null;
        }
        List<Map<String, Object>> workitemMaps = (List<Map<String, Object>>) queryResult.get("workItems");
        if (workitemMaps == null) {
            if (!queryResult.containsKey("workItemRelations")) {
                // The raw result is added to the message to show which shape arrived.
                throw new RuntimeException("Unsupported type of query, result: " + queryResult);
            }
            workitemMaps = new ArrayList<>();
            List<Map<String, Object>> workItemRelations = (List<Map<String, Object>>) queryResult.get("workItemRelations");
            for (Map<String, Object> workItemRelation : workItemRelations) {
                Map<String, Object> workItem = (Map<String, Object>) workItemRelation.get("source");
                if (workItem != null) {
                    workitemMaps.add(workItem);
                }
                workItem = (Map<String, Object>) workItemRelation.get("target");
                if (workItem != null) {
                    workitemMaps.add(workItem);
                }
            }
        }

        int page = queryRequest.getPage();
        int recordsPerPage = queryRequest.getRecordsPerPage();
        List<Map<String, Object>> workitemSet = new ArrayList<>(new LinkedHashSet<>(workitemMaps));
        // Paging works as in searchItems, but each item is fetched from the "url" entry of its
        // reference map.
        List<WorkItemResponse> workItemResponses = workitemSet.size() <= recordsPerPage * page ?
                new ArrayList<>() :
                workitemSet.subList(page * recordsPerPage, Math.min(workitemSet.size(), page * recordsPerPage + recordsPerPage))
                        .stream().map(m -> getEntity((String) m.get("url"), token, new TypeReference<WorkItemResponse>() {
                        })).collect(toList());
        // The fetched page is deduplicated again, while the total still counts distinct
        // references, not fetched items.
        queryResponse.setWorkItems(new ArrayList<>(new LinkedHashSet<>(workItemResponses)));
        queryResponse.setTotal(workitemSet.size());
        queryResponse.setPage(page);
        return queryResponse;
    }

    public WikiPageResponse getWikiPage(String baseUrl, String token, WikiRequest wikiRequest) {
        // includeContent=true asks for the page body along with its metadata.
        String url = String.format("%s/%s/%s/_apis/wiki/wikis/%s/pages/%s?includeContent=true", baseUrl, wikiRequest.getOrganizationId(), preparePathValue(wikiRequest.getProjectName()), wikiRequest.getWikiIdentifier(), wikiRequest.getId());
        return getEntity(url, token, new TypeReference<WikiPageResponse>() {
        });
    }

    public WikiInfoResponse getWikiInfo(String baseUrl, String token, WikiRequest wikiRequest) {
        String url = String.format("%s/%s/%s/_apis/wiki/wikis/%s", baseUrl, wikiRequest.getOrganizationId(), preparePathValue(wikiRequest.getProjectName()), wikiRequest.getWikiIdentifier());
        return getEntity(url, token, new TypeReference<WikiInfoResponse>() {
        });
    }

    @SneakyThrows
    public byte[] downloadImage(String url, String token) {
        final HttpRequestBase request = new HttpGet(url);
        byte[] content = null;
        int statusCode = 0;
        try {
            log.debug("URL: {}", url);
            // A new client is opened and closed for each call; going around executeRequest means
            // no redirect handling, so the header is set here directly.
            try (CloseableHttpClient client = createClient()) {
                processHeaders(url, token, request);
                final HttpResponse response = client.execute(request);
                // The whole body is read before the status is checked; a non-200 status is only
                // logged, and whether bytes are returned rests on the content type below.
                content = EntityUtils.toByteArray(response.getEntity());
                statusCode = response.getStatusLine().getStatusCode();
                log.debug("Status code: {}", statusCode);
                log.debug("Content length: {}", content.length);
                if (statusCode != HttpURLConnection.HTTP_OK) {
                    logErrorResponse(url, statusCode, "Bad response code");
                }
                // Accepted when any content-type header value contains "image", such as
                // "image/png"; anything else gives null.
                final boolean imageType = Stream.of(response.getHeaders("content-type")).anyMatch(header -> header.getValue().contains("image"));
                if (!imageType) {
                    logErrorResponse(url, statusCode, "Invalid image content type: " + Arrays.toString(response.getHeaders("content-type")));
                    return null;
                }
                return content;
            }
        } catch (Exception e) {
            // The error is logged with the stack trace cut to DEFAULT_ERROR_MESSAGE_LENGTH
            // characters and then rethrown, which SneakyThrows allows for checked exceptions.
            logErrorResponse(url, statusCode, e.getMessage());
            final String errorText = Stream.of(e.getStackTrace()).map(StackTraceElement::toString).collect(Collectors.joining("\n"));
            log.error(e.getMessage() + ", \n stacktrace: " + errorText.substring(0, Math.min(errorText.length(), DEFAULT_ERROR_MESSAGE_LENGTH)));
            throw e;
        }
    }

    public BuildStatusResponse getBuildStatus(String baseUrl, String token, GeneralRequest buildsRequest) {
        // maxBuildsPerDefinition=1 limits the result to at most one build for the definition id
        // taken from getId.
        String url = String.format("%s/%s/%s/_apis/build/Builds?definitions=%s&maxBuildsPerDefinition=1",
                baseUrl, buildsRequest.getOrganizationId(), preparePathValue(buildsRequest.getProjectName()), buildsRequest.getId());
        BuildStatusResponse response = getEntity(url, token, new TypeReference<BuildStatusResponse>() {
        });
        if (response != null && CollectionUtils.isNotEmpty(response.getValue())) {
            // Each build costs two more GETs, and the project and definition it holds are replaced
            // by whatever those fetches return, null included.
            for (BuildStatusResponse.BuildStatus buildStatus : response.getValue()) {
                buildStatus.setProject(getEntity(buildStatus.getProject().getUrl(), token, new TypeReference<BuildStatusResponse.Project>() {
                }));
                buildStatus.setDefinition(getEntity(buildStatus.getDefinition().getUrl(), token, new TypeReference<BuildStatusResponse.Definition>() {
                }));
            }
        }
        return response;
    }

    public ReleasesResponse getReleases(String baseUrl, String token, ReleaseRequest request) {
        // $expand=environments adds environment data to each release; "&$top=" is added only for a
        // positive limit.
        String url = String.format("%s/%s/%s/_apis/release/releases?$expand=environments&definitionId=%s",
                baseUrl, request.getOrganizationId(), preparePathValue(request.getProjectName()), request.getId());
        if (request.getLimit() != null && request.getLimit() > 0) {
            url += "&$top=" + request.getLimit();
        }
        return getEntity(url, token, new TypeReference<ReleasesResponse>() {
        });
    }

    public ReleaseResponse getRelease(String baseUrl, String token, GeneralRequest request) {
        String url = String.format("%s/%s/%s/_apis/Release/releases/%s",
                baseUrl, request.getOrganizationId(), preparePathValue(request.getProjectName()), request.getId());
        return getEntity(url, token, new TypeReference<ReleaseResponse>() {
        });
    }

    @SneakyThrows
    public String preparePathValue(String value) {
        // Only values that contain a space are path-encoded, so "My Project" becomes
        // "My%20Project". Null, blank, or other values pass through unchanged.
        return StringUtils.isNotBlank(value) && value.contains(" ") ? URIUtil.encodePath(value) : value;
    }

}
