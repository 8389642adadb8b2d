package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A source of a statistics report: a whole space, or one page or blog post of it (content type
 * and id); the title and URL path are filled in when the report is read.
 */
@Getter
@Setter
@NoArgsConstructor
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatisticsSourceEntity extends SourceEntity {
    /**
     * Null content type and id mean the whole space. Equality covers these four fields and the
     * space key.
     */
    private StatisticsData.ContentType contentType;
    private Long contentId;
    private String title;
    private String urlPath;
}
