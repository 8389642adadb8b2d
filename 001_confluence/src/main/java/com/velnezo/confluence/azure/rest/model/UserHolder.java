package com.velnezo.confluence.azure.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A user in REST form: users compare by key alone; the names and picture come from Confluence.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class UserHolder {

    /**
     * The only field in equals and hashCode, so holders with the same key but different names
     * count as one.
     */
    @EqualsAndHashCode.Include
    private String userKey;
    private String userName;
    private String userFullName;
    private String logoUrl;
}
