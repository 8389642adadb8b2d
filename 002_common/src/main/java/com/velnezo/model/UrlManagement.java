package com.velnezo.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Which webhook URLs the administrators allow: any http(s) URL, or, when prefixes are listed, only
 * URLs that start with one of them.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class UrlManagement {
    private List<String> allowedUrlPrefixes = new ArrayList<>();

    /**
     * Throws IllegalArgumentException when the URL is empty, not an http(s) URL or not allowed.
     */
    public void validateUrl(String url) {
        if (StringUtils.isBlank(url)) {
            throw new IllegalArgumentException("URL is empty");
        }
        String scheme;
        try {
            // Parses the trimmed URL only for its scheme; a relative URL has a null scheme and
            // fails below.
            scheme = URI.create(url.trim()).getScheme();
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("URL is not valid: " + e.getMessage());
        }
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("URL is not an http(s) URL");
        }
        if (allowedUrlPrefixes != null && !allowedUrlPrefixes.isEmpty()
                && allowedUrlPrefixes.stream().noneMatch(prefix -> url.trim().startsWith(prefix))) {
            throw new IllegalArgumentException("URL is not allowed by the URL management settings");
        }
    }
}
