/*
 * Embeds an Azure DevOps wiki page. The first configuration whose token returns the page is kept.
 * That same token then fetches the wiki info, which names the backing git repository, and
 * downloads images. The markdown is rewritten first: ":::" blocks are removed and the TOC marker
 * is converted. flexmark then turns it into HTML. Relative image sources are replaced with base64
 * data URIs fetched from the repository's Items endpoint. A missing or blank page renders the
 * no-token view.
 */
package com.velnezo.confluence.azure.processor;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.webresource.api.WebResourceUrlProvider;
import com.velnezo.confluence.azure.component.CacheableAzureRestClient;
import com.velnezo.confluence.azure.link.WikiLinkHelper;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.model.AzureConfigurationsHolder;
import com.velnezo.confluence.azure.model.WikiInfoResponse;
import com.velnezo.confluence.azure.model.WikiPageResponse;
import com.velnezo.confluence.azure.model.WikiRequest;
import com.velnezo.confluence.azure.service.AzureDevOpsSettingManager;
import com.vladsch.flexmark.ext.anchorlink.AnchorLinkExtension;
import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.ext.toc.TocExtension;
import com.vladsch.flexmark.ext.wikilink.WikiLinkExtension;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.data.MutableDataSet;

import jakarta.inject.Inject;

import java.io.File;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class WikiMacroProcessor extends AbstractAzureLinkProcessor {

    @Inject
    public WikiMacroProcessor(final CacheableAzureRestClient azureRestClient,
                              final AzureDevOpsSettingManager configurationService,
                              final TemplateRenderer renderer,
                              final I18nResolver i18nResolver,
                              final WebResourceUrlProvider webResourceUrlProvider) {
        super(azureRestClient, configurationService, renderer, i18nResolver, webResourceUrlProvider, new WikiLinkHelper());
    }

    @Override
    protected String doProcess(final Map<String, String> parameters, final AzureConfigurationsHolder configurationsHolder) {
        final String url = getUrl(parameters);
        final String azureBaseUrl = getAzureHostUrl(parameters);
        final String organizationID = getOrganization(parameters);
        final String projectName = getProject(parameters);
        // The cast requires the WikiLinkHelper supplied in the constructor. Both the wiki
        // identifier and the page id are parsed from the "link" value.
        final String wikiIdentifier = ((WikiLinkHelper) linkHelper).getWikiIdentifier(url);
        final String id = linkHelper.getId(url);

        final WikiRequest request = new WikiRequest(organizationID, projectName, wikiIdentifier, id);

        WikiPageResponse wikiPageResponse = null;
        AzureConfiguration acceptedConfiguration = null;
        // The response is kept only when non-null, and acceptedConfiguration is set at the same
        // moment. A thrown exception leaves both as they were, and the next configuration is
        // tried.
        for (final AzureConfiguration configuration : configurationsHolder.getConfigurations()) {
            log.debug("Get wiki using: {}", configuration);
            try {
                wikiPageResponse = azureRestClient.getWikiPage(azureBaseUrl, configuration.getAuthorization().getPersonalAccessToken(), request);
                if (wikiPageResponse != null) {
                    acceptedConfiguration = configuration;
                    break;
                }
            } catch (Exception ex) {
                log.warn("Can not get build status using configurations: {}, message: {}", configuration, ex.getMessage(), ex);
            }
        }

        log.debug("URL: {}, response: {}", url, wikiPageResponse);
        // A page with blank content is treated the same as no access.
        if (wikiPageResponse == null || StringUtils.isBlank(wikiPageResponse.getContent())) {
            return renderNoToken(url);
        }
        // acceptedConfiguration is non-null here because a non-null page is only ever kept
        // together with it. This call sits outside the try, so its exceptions reach the caller.
        WikiInfoResponse wikiInfoResponse = azureRestClient.getWikiInfo(
                azureBaseUrl,
                acceptedConfiguration.getAuthorization().getPersonalAccessToken(),
                request
        );

        final Map<String, Object> model = new HashMap<>();

        String html = markdownToHtml(wikiPageResponse.getContent());
        final String attachmentUrl = String.format(
                "%s/%s/%s/_apis/git/repositories/%s",
                azureBaseUrl,
                request.getOrganizationId(),
                azureRestClient.preparePathValue(request.getProjectName()),
                wikiInfoResponse.getRepositoryId()
        );
        html = prepareImages(html, attachmentUrl, wikiPageResponse.getGitItemPath(), acceptedConfiguration.getAuthorization().getPersonalAccessToken());
        model.put("content", html);
        model.put("path", wikiPageResponse.getPath());
        model.put("url", url);
        return render(model, "templates/mwf-ado-wiki.vm");
    }

    private String markdownToHtml(final String content) {
        final MutableDataSet options = new MutableDataSet();
        options.set(Parser.EXTENSIONS, Arrays.asList(
                AutolinkExtension.create(),
                TablesExtension.create(),
                AnchorLinkExtension.create(),
                TocExtension.create(),
                WikiLinkExtension.create(),
                StrikethroughExtension.create()));
        // SOFT_BREAK makes single newlines inside a paragraph render as <br /> tags rather than
        // spaces.
        options.set(Parser.TRACK_DOCUMENT_LINES, true);
        options.set(Parser.WWW_AUTO_LINK_ELEMENT, true);
        options.set(HtmlRenderer.SOFT_BREAK, "<br />\n");
        // Table separator cells count once they have two dashes, so "|--|" is accepted.
        options.set(TablesExtension.MIN_SEPARATOR_DASHES, 2);
        options.set(TocExtension.LEVELS, 6);
        options.set(TocExtension.DIV_CLASS, "toc-container");
        options.set(TocExtension.TITLE, "Contents");

        final Parser parser = Parser.builder(options).build();
        final HtmlRenderer renderer = HtmlRenderer.builder(options).build();
        // Mermaid blocks are removed before the TOC marker is swapped. Both happen before parsing,
        // so flexmark never sees the Azure syntax.
        final Node document = parser.parse(prepareTOC(removeMermaidMarkups(content)));
        return renderer.render(document);
    }

    // Inlines non-absolute wiki images as base64 data URIs downloaded from the wiki repository
    private String prepareImages(final String html, final String attachmentsDir, final String gitItemPath, final String token) {
        // File is used only to take the folder of the page's git path. For example,
        // "/Docs/Page.md" gives "/Docs".
        final File file = new File(gitItemPath);
        final String relativePath = file.getParent();
        // Group 1 is the src value of an img tag whose src does not begin with "http". Group 0
        // runs from "<img" to the closing quote of src.
        final Pattern pattern = Pattern.compile("<img[^>]*?src=\"(?!http)(.*?)\"");
        final Matcher matcher = pattern.matcher(html);
        String newHtml = html;
        while (matcher.find()) {
            final String toReplace = matcher.group(0);
            final String imagePath = matcher.group(1);
            log.debug("Getting wiki image images: {}", imagePath);
            // Example: src "images/a.png" under "/Docs" gives path "/Docs/images/a.png". A src of
            // "/img/b.png" is used unchanged because it starts with "/".
            final String imageUrl = String.format(
                    "%s/Items?path=%s",
                    attachmentsDir,
                    imagePath.startsWith("/") ? imagePath : StringUtils.appendIfMissing(relativePath, "/") + imagePath
            );
            final byte[] bytes = azureRestClient.downloadImage(imageUrl, token);
            // When the download returns null, the tag keeps its original src. String.replace swaps
            // every identical occurrence at once. Attributes between "<img" and src are dropped.
            // The matcher scans the original html, so edits to newHtml don't shift it.
            if (bytes != null) {
                final String base64 = Base64.getEncoder().encodeToString(bytes);
                newHtml = newHtml.replace(toReplace, "<img src=\"data:image/jpeg;base64," + base64 + "\"");
            }
        }
        return newHtml;
    }

    @Override
    public String getUrl(final Map<String, String> parameters) {
        return parameters.get("link");
    }

    // Azure DevOps wiki TOC marker to the flexmark TOC marker
    private String prepareTOC(final String content) {
        return content.replace("[[_TOC_]]", "[TOC]");
    }

    // Drops ":::"-fenced blocks (mermaid diagrams) that the markdown renderer can't display
    private String removeMermaidMarkups(final String content) {
        // The match is lazy, so each block ends at the first closing ":::". The opening line needs
        // text after ":::", as in "::: mermaid".
        return content.replaceAll(":::.+\n?(?:.*\n)+?:::", "");
    }
}
