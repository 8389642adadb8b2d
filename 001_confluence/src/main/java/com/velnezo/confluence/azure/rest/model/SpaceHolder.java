/*
 * Space reference for configuration scope; equality uses only spaceKey, so one key with differing
 * names counts as the same space.
 */
package com.velnezo.confluence.azure.rest.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@ToString(callSuper = true)
public class SpaceHolder {

    @EqualsAndHashCode.Include
    private String spaceKey;
    private String spaceName;

}
