package com.velnezo.confluence.gitlab.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.model.AbstractPluginEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.gitlab.api.TokenType;

/**
 * The single stored GitLab setting: the token used for every GitLab host and how it is sent.
 */
@EntityType("GITLAB_CONFIGURATION")
@JsonIgnoreProperties(ignoreUnknown = true, value = { "key", "tag" })
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true, exclude = "apiKey")
public class GitlabConfiguration extends AbstractPluginEntity {
    // Excluded from toString, but still part of equals and of the JSON form.
    private String apiKey;
    // PRIVATE_TOKEN unless set, including when the JSON leaves it out.
    private TokenType tokenType = TokenType.PRIVATE_TOKEN;
}
