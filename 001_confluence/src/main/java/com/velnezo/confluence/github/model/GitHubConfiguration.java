package com.velnezo.confluence.github.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.model.AbstractPluginEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * The single stored GitHub setting: the personal access token used for every GitHub host.
 */
@EntityType("GITHUB_CONFIGURATION")
@JsonIgnoreProperties(ignoreUnknown = true, value = { "key", "tag" })
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true, exclude = "personalAccessToken")
public class GitHubConfiguration extends AbstractPluginEntity {
    // Excluded from toString, but still part of equals and of the JSON form; the base entity's key
    // and tag are ignored in JSON.
    private String personalAccessToken;
}
