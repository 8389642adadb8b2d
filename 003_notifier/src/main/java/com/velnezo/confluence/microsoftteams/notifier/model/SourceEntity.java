package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.model.Source;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A space a report takes its content from.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class SourceEntity implements Source {
    /**
     * Only the space key is kept, and unknown keys are ignored, so JSON with subclass fields still
     * reads as a plain SourceEntity.
     */
    private String spaceKey;
}
