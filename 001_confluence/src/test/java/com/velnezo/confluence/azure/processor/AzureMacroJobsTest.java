package com.velnezo.confluence.azure.processor;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.plugin.webresource.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.velnezo.confluence.azure.component.CacheableAzureRestClient;
import com.velnezo.confluence.azure.macro.AzureDevOpsWorkItemMacro;
import com.velnezo.confluence.azure.macro.WikiMacro;
import com.velnezo.confluence.azure.model.*;
import com.velnezo.confluence.azure.rest.AsyncMacroController;
import com.velnezo.confluence.azure.rest.WorkItemFieldsController;
import com.velnezo.confluence.azure.service.AzureDevOpsSettingManager;
import com.velnezo.confluence.common.LicenseManager;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

/**
 * One job of each macro and REST call, through the processors with a mocked Azure DevOps client: the first
 * connection's token is refused (null answers), the second one's ("good") answers.
 */
class AzureMacroJobsTest {
    private static final String BASE = "http://127.0.0.1:8081", P = BASE + "/contoso/Fabrikam";
    private final CacheableAzureRestClient client = mock(CacheableAzureRestClient.class);
    private final AzureDevOpsSettingManager settings = mock(AzureDevOpsSettingManager.class);
    private final I18nResolver i18n = mock(I18nResolver.class);
    private final WebResourceUrlProvider urls = mock(WebResourceUrlProvider.class);
    private final ConversionContext page = () -> "DEV";
    private String template;
    private Map<String, Object> model;
    private final TemplateRenderer renderer = (name, context, writer) -> {
        template = name;
        model = context;
        writer.write(name);
    };

    @BeforeEach
    void setUp() {
        when(i18n.getText(anyString())).thenAnswer(i -> i.getArgument(0));
        when(urls.getBaseUrl(any(UrlMode.class))).thenReturn("http://host/confluence");
        AzureConfigurationsHolder holder = new AzureConfigurationsHolder();
        holder.getConfigurations().addAll(List.of(connection("wrong"), connection("good")));
        when(settings.get(any())).thenReturn(holder);
        when(settings.getGlobalSettings()).thenReturn(new AzureGlobalSettings());
    }

    @Test
    void workItemWithTheNextConnectionsToken() throws Exception {
        when(client.getWorkItem(eq(BASE), eq("good"), any())).thenReturn(json("""
                {"id": 1, "fields": {"System.WorkItemType": "Bug", "System.Title": "Checkout"}, "_links": {"html": {"href": "h"}}}""",
                WorkItemResponse.class));
        new WorkItemLinkProcessor(client, settings, renderer, i18n, urls, settings)
                .process(params("url", P + "/_workitems/edit/1", "fields", "System.Title, System.State"), page);
        assertEquals("templates/mwf-ado-work-item.vm", template);
        assertEquals(List.of("Checkout", "Unassigned"), List.of(model.get("title"), ((User) model.get("assignee")).getDisplayName()));
        assertEquals(List.of("System.Title", "System.State"), new ArrayList<>((Set<?>) model.get("fieldsToDisplay")));
        assertNotNull(model.toString());
    }

    @Test
    void queryCountAndShell() {
        when(client.getQueryWorkItemsCount(eq(BASE), eq("good"), any())).thenReturn(new QueryCountResponse("q", "All open work", 4));
        QueryLinkProcessor processor = new QueryLinkProcessor(client, settings, renderer, i18n, urls);
        processor.process(params("url", P + "/_queries/query/q/", "showOnlyCount", "true"), page);
        assertEquals(List.of("All open work", 4), List.of(model.get("name"), model.get("itemsCount")));
        processor.process(params("url", P + "/_queries/query/q/"), page);
        assertEquals("templates/mwf-ado-paginated-work-items.vm", template);
        assertEquals("http://host/confluence/rest/azure-devops/1.0/macro/query", model.get("paginationUrl"));
    }

    @Test
    void restRowsOfQueryAndSearchOrTheEmptySearchView() throws Exception {
        AsyncMacroController controller = new AsyncMacroController(settings, client, renderer);
        QueryResponse query = new QueryResponse();
        query.setTotal(4);
        query.getWorkItems().add(json("{\"id\": 3, \"fields\": {\"System.WorkItemType\": \"Task\"}, \"_links\": {\"html\": {\"href\": \"h\"}}}",
                WorkItemResponse.class));
        when(client.getQuery(eq(BASE), eq("good"), any())).thenReturn(query);
        QueryMacroRequest queryRequest = new QueryMacroRequest();
        queryRequest.setUrl(P + "/_queries/query/q/");
        queryRequest.setPage(1);
        PaginationMacroResponse rows = controller.query(queryRequest);
        assertEquals(List.of(1, 4, "templates/mwf-ado-work-items-content.vm"), List.of(rows.getPage(), rows.getTotal(), rows.getHtml()));

        when(client.searchItems(eq(BASE), eq("good"), any())).thenReturn(new SearchResponse(List.of(), 0, 0));
        SearchMacroRequest search = new SearchMacroRequest();
        search.setUrl(BASE);
        search.setOrganization("contoso");
        search.setProject("Fabrikam");
        search.setSearchText("checkout");
        assertEquals("templates/mwf-ado-empty-search.vm", controller.search(search).getHtml());
        ArgumentCaptor<SearchRequest> wiql = ArgumentCaptor.forClass(SearchRequest.class);
        verify(client).searchItems(eq(BASE), eq("good"), wiql.capture());
        assertTrue(wiql.getValue().getQuery().contains("contains words 'checkout') and [System.TeamProject] = 'Fabrikam'"));
    }

    @Test
    void buildStatusOfTheLatestBuild() throws Exception {
        when(client.getBuildStatus(eq(BASE), eq("good"), any())).thenReturn(json("""
                {"value": [{"buildNumber": "20240507.1", "status": "completed", "result": "succeeded",
                  "startTime": "2024-05-07T10:00:05Z", "finishTime": "2024-05-07T11:02:10Z",
                  "_links": {"web": {"href": "b"}, "badge": {"href": "s"}},
                  "project": {"name": "Fabrikam", "_links": {"web": {"href": "p"}}},
                  "definition": {"name": "ci", "_links": {"web": {"href": "d"}}}}]}""", BuildStatusResponse.class));
        new PipelineBuildStatusProcessor(client, settings, renderer, i18n, urls).process(params("url", P + "/_build?definitionId=1"), page);
        assertEquals(List.of("20240507.1", "succeeded", "1h 2m 5s", "s?label=status", "ci", "Fabrikam"), List.of(model.get("buildNumber"),
                model.get("result"), model.get("duration"), model.get("statusBadge"), model.get("pipeline"), model.get("project")));
    }

    @Test
    void releasesOfADefinitionAndOneRelease() throws Exception {
        String release = "{\"name\": \"Release-3\", \"environments\": [{\"name\": \"Prod\", \"status\": \"notStarted\"}]}";
        when(client.getReleases(eq(BASE), eq("good"), any())).thenReturn(json("{\"value\": [" + release + "]}", ReleasesResponse.class));
        when(client.getRelease(eq(BASE), eq("good"), any())).thenReturn(json(release, ReleaseResponse.class));
        ReleasesLinkProcessor processor = new ReleasesLinkProcessor(client, settings, renderer, i18n, urls);
        processor.process(params("url", P + "/_release?definitionId=1&_a=releases"), page);
        assertEquals("Not Started", ((List<ReleaseResponse>) model.get("releases")).get(0).getEnvironments().get(0).getStatus());
        processor.process(params("url", P + "/_releaseProgress?_a=release-summary&releaseId=2"), page);
        assertEquals("Release-3", ((List<ReleaseResponse>) model.get("releases")).get(0).getName());
    }

    @Test
    void wikiPageWithItsRelativeImageInlined() throws Exception {
        when(client.getWikiPage(eq(BASE), eq("good"), any())).thenReturn(json(
                "{\"path\": \"/Purpose\", \"gitItemPath\": \"/Purpose.md\", \"content\": \"# Purpose\\n\\n![logo](.attachments/logo.png)\"}",
                WikiPageResponse.class));
        when(client.getWikiInfo(eq(BASE), eq("good"), any())).thenReturn(json("{\"repositoryId\": \"r\"}", WikiInfoResponse.class));
        when(client.downloadImage(P + "/_apis/git/repositories/r/Items?path=/.attachments/logo.png", "good")).thenReturn(new byte[]{1, 2, 3});
        new WikiMacroProcessor(client, settings, renderer, i18n, urls).process(params("link", P + "/_wiki/wikis/Fabrikam.wiki/1/Purpose"), page);
        assertTrue(model.get("content").toString().contains("Purpose</a></h1>\n<p><img src=\"data:image/jpeg;base64,AQID\""));
    }

    @Test
    void fieldsOfTheServerOrTheDefaults() throws Exception {
        when(client.getFields(eq(BASE), eq("good"), any())).thenReturn(json("""
                {"value": [{"referenceName": "System.Id"}, {"referenceName": "System.Tags", "name": "Tags"}]}""", FieldsResponse.class));
        WorkItemFieldsController controller = new WorkItemFieldsController(client, settings, new SearchWorkItemsProcessor(client, settings, renderer, i18n, urls));
        assertEquals(Set.of("System.Tags"), controller.getFields(fields("azure-devops-work-item-link", P + "/_workitems/edit/1")).keySet());
        assertSame(WorkItemFieldsController.DEFAULT_PARAMETERS, controller.getFields(fields("unknown", P + "/_workitems/edit/1")));
        when(settings.get(any())).thenReturn(new AzureConfigurationsHolder());
        assertSame(WorkItemFieldsController.DEFAULT_PARAMETERS, controller.getFields(fields("azure-devops-query-link", P + "/_queries/query/q/")));
    }

    @Test
    void noLicenceNoticeAndConnectLink() {
        LicenseManager licence = mock(LicenseManager.class);
        WorkItemLinkProcessor processor = new WorkItemLinkProcessor(client, settings, renderer, i18n, urls, settings);
        AzureDevOpsWorkItemMacro macro = new AzureDevOpsWorkItemMacro(processor, licence, i18n);
        String url = P + "/_workitems/edit/1", link = "<a href=\"" + url + "\" target=\"_blank\" >" + url + "</a>";
        assertEquals(link + " (com.velnezo.confluence.azure-devops-confluence.no.license.link.message)", macro.execute(params("url", url), null, page));
        assertTrue(new WikiMacro(null, licence, i18n).execute(params("link", url), null, page).startsWith(link));
        when(licence.isLicensed()).thenReturn(true);
        when(settings.get(any())).thenReturn(new AzureConfigurationsHolder());
        assertEquals(link + " <span>(<a href=\"http://host/confluence/users/azure-devops-personal-for-confluence.action\" target=\"_blank\" >"
                + "com.velnezo.confluence.azure-devops-confluence.connect.azure</a>)</span>", macro.execute(params("url", url), null, page));
    }

    private static AzureConfiguration connection(String token) {
        AzureConfiguration configuration = new AzureConfiguration();
        configuration.getAuthorization().setPersonalAccessToken(token);
        return configuration;
    }

    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> parameters = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            parameters.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return parameters;
    }

    private static WorkItemFieldsController.FieldsRequest fields(String key, String url) {
        WorkItemFieldsController.FieldsRequest request = new WorkItemFieldsController.FieldsRequest();
        request.setKey(key);
        request.getParameters().put("url", url);
        return request;
    }

    private static <T> T json(String json, Class<T> type) throws Exception {
        return new ObjectMapper().readValue(json, type);
    }
}
