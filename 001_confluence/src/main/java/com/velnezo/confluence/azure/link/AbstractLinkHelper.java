/*
 * Parses Azure DevOps links by splitting them on "/" and finding the segment equal to getKeyPath.
 * The project, ID and organization are then read at fixed offsets from that segment. When the host
 * segment ends with visualstudio.com, the organization comes from the host's first label and the
 * base URL is fixed; otherwise both come from the path. The getters index without bounds checks,
 * so isAccepted should pass first.
 */
package com.velnezo.confluence.azure.link;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public abstract class AbstractLinkHelper implements AzureLinkHelper {

    private static final String OLD_API_DOMAIN = "visualstudio.com";

    /**
     * Path segment that identifies the kind of link, e.g.
     * old API: 'https://{org-name}.visualstudio.com/{project-name}/_workitems/edit/{id}'
     * new API: 'https://dev.azure.com/{org-name}/{project-name}/_workitems/edit/{id}'
     */
    public abstract String getKeyPath();

    @Override
    public String getBaseUrl(final String url) {
        return getOriginalBaseUrl(url);
    }

    @Override
    public String getOriginalBaseUrl(final String url) {
        try {
            final List<String> parts = splitUrl(url);
            return isOldApi(parts) ? getOldBaseUrl(parts) : getNewBaseUrl(parts);
        } catch (final Exception e) {
            log.error(e.getMessage(), e);
            return "";
        }
    }

    private String getNewBaseUrl(final List<String> parts) {
        final int index = getKeyPathIndex(parts);
        return String.join("/", parts.subList(0, index - 2));
    }

    private String getOldBaseUrl(final List<String> parts) {
        return "https://dev.azure.com";
    }

    @Override
    public String getOrganizationID(final String url) {
        final List<String> parts = splitUrl(url);
        final int index = getKeyPathIndex(parts);
        return isOldApi(parts) ? parts.get(2).split("\\.")[0] : parts.get(index - 2);
    }

    @Override
    public String getProjectName(final String url) {
        final List<String> parts = splitUrl(url);
        final int index = getKeyPathIndex(parts);

        return parts.get(index - 1);
    }

    @Override
    public String getId(final String url) {
        final List<String> parts = splitUrl(url);
        final int index = getKeyPathIndex(parts);

        return parts.get(index + 2);
    }

    protected static List<String> splitUrl(final String url) {
        // String.split drops trailing empty strings, so a trailing slash adds no segment.
        return Arrays.asList(url.split("/"));
    }

    public int getKeyPathIndex(final List<String> parts) {
        return parts.indexOf(getKeyPath());
    }

    /**
     * Check if the URL is compatible with specification:
     * https://docs.microsoft.com/en-us/previous-versions/azure/devops/boards/backlogs/add-links-to-work-items?view=azure-devops
     * <p>
     * Correct URL http(s)://<domain.tld>/path1/project1/_keyPath/
     *
     * @param url - URL to work items
     * @return true - if the URL matches this class
     */
    @Override
    public boolean isAccepted(final String url) {
        // Blank input and input with fewer than three segments, such as plain link text, are
        // rejected before the host segment parts.get(2) is read.
        if (StringUtils.isBlank(url)) return false;
        final List<String> parts = splitUrl(url);
        if (parts.size() < 3) return false;
        if (isOldApi(parts)) return isOldUrlAccepted(parts);
        return isNewUrlAccepted(parts);
    }

    private boolean isOldApi(final List<String> parts) {
        return isOldApi(parts.get(2));
    }

    public static boolean isOldApi(final String url) {
        if (StringUtils.isBlank(url)) return false;
        return withoutTrailingSlash(url).endsWith(OLD_API_DOMAIN);
    }

    public static String withoutTrailingSlash(final String url) {
        return url == null ? null : url.trim().replaceAll("/+$", "");
    }

    private boolean isOldUrlAccepted(final List<String> parts) {
        // Old-style paths lack the organization segment, so the key may sit one place earlier: at
        // 4 or beyond rather than 5 or beyond.
        return isUrlAccepted(parts, 4);
    }

    private boolean isNewUrlAccepted(final List<String> parts) {
        return isUrlAccepted(parts, 5);
    }

    protected boolean isUrlAccepted(final List<String> parts, final int expectedIndex) {
        final int index = getKeyPathIndex(parts);
        // Two segments must follow the key so that getId's index + 2 lookup exists; an absent key
        // gives -1 and fails the index test.
        return Arrays.asList("http:", "https:").contains(parts.get(0)) &&
                index >= expectedIndex &&
                parts.size() > index + 2;
    }
}
