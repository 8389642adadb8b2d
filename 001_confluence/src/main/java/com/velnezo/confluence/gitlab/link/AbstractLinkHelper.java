/*
 * Parses GitLab web links into the pieces an API call needs: the server base URL, the project
 * path, the item number and a filtered query string. The parsing is driven by one path segment
 * that each subclass supplies through getKeyPath, so the same logic serves issues and merge
 * requests. getBaseUrl and getProjectId do not throw on bad input; they log the error and return
 * an empty string.
 */
package com.velnezo.confluence.gitlab.link;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLinkHelper implements GitlabLinkHelper {

    private static final Logger log = LoggerFactory.getLogger(AbstractLinkHelper.class);

    /**
     * The port is added only when the link states one, since URL.getPort gives -1 otherwise; the
     * path and query are dropped.
     */
    public String getBaseUrl(String targetUrl) {
        try {
            URL url = new URL(targetUrl);
            return url.getProtocol() + "://" +
                url.getHost() +
                (url.getPort() > 0 ? ":" + url.getPort() : "");
        }catch (Exception e){
            log.error(e.getMessage(), e);
            return "";
        }
    }

    public String getProjectId(String targetUrl) {
        try {
            URL url = new URL(targetUrl);
            // Example: path group/proj/-/issues/5 splits to [group, proj, -, issues, 5]; the key
            // sits at index 3 and the "-" before it is skipped, giving group/proj. If the key is
            // missing, the index is -1, get(-2) throws and the catch returns "".
            List<String> parts = splitUrl(url.getPath().replaceFirst("/", ""));
            int index = getKeyPathIndex(parts);
            return String.join("/",parts.subList(0,"-".equals(parts.get(index-1)) ? index-1 : index));
        }catch (Exception e){
            log.error(e.getMessage(), e);
            return "";
        }
    }

    public String getUrlWithoutParameters(String url){
        int index = url.indexOf("?");
        if(index > 0){
            return url.substring(0,index);
        }
        return url;
    }

    /**
     * get the item id
     * @return the real id, null means the url points to a list.
     */
    public String getId(String url){
        // A last segment starting with the key path means a list. A trailing slash changes
        // nothing, because split drops trailing empty segments.
        List<String> parts = splitUrl(getUrlWithoutParameters(url));
        return parts.get(parts.size()-1).startsWith(getKeyPath()) ? null : parts.get(parts.size() - 1);
    }


    /**
     * Collect the parameters from URL which should be passed to API.
     */
    public String getParameters(String url){
        String parameters = "";
        if(url.contains("?")) parameters = url.substring(url.indexOf("?") + 1);
		// Example: state=closed&sort=asc gains &per_page=10, then sort is removed, leaving
		// state=closed&per_page=10. Pairs without exactly one "=" or with a blank side are also
		// removed.
		parameters = StringUtils.isBlank(parameters) ? "scope=all&state=opened" : parameters;
        if(!parameters.contains("per_page")){
            parameters += "&per_page=10";
        }
        return Arrays.asList(parameters.split("&")).stream().filter((s)->{
            String[] pair = s.split("=");
            return pair.length == 2 && StringUtils.isNotBlank(pair[0]) && StringUtils.isNotBlank(pair[1]) && !"sort".equals(pair[0]);
        }).collect(Collectors.joining("&"));
    }

    /**
     * This is a substring test, unlike getKeyPathIndex, which needs an exact segment.
     */
    public boolean isAccepted(String url){
        return url.contains(getKeyPath());
    }


    public int getKeyPathIndex(List<String> parts) {
        return parts.indexOf(getKeyPath());
    }

    /**
     * issues or merge_requests
     */
    abstract public String getKeyPath();

    protected List<String> splitUrl(String url){
        return Arrays.asList(url.split("/"));
    }
}
