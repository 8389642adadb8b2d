/*
 * Request body with a star rating and review text. Unknown JSON fields are ignored, equality
 * compares both fields, and stars is not range-checked here.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@NoArgsConstructor
@JsonAutoDetect
@EqualsAndHashCode
@JsonIgnoreProperties(ignoreUnknown = true)
public class LeaveMarketplaceReviewRequest {
    private int stars;
    private String review;
}
