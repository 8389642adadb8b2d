/*
 * Jackson-serializable per-space settings made of a space key, an allowed flag and URL management,
 * with Lombok accessors and constructors; unknown JSON properties are ignored on read.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.model.UrlManagement;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class SpaceSettings {
    private String spaceKey;
    private boolean allowed;
    /**
     * Non-null after the no-args constructor; the all-args constructor stores whatever it is
     * given.
     */
    private UrlManagement urlManagement = new UrlManagement();
}
