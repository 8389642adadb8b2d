/*
 * Holds the settings for a progress statistics report: how many content items it covers, an owner
 * and a list of authors. The ignore list also drops "groups", which the content report keeps.
 * getType returns the fixed constant used by the entity annotation.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.velnezo.ao.entity.EntityType;
import com.velnezo.model.User;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@EntityType(ProgressStatisticReportConfiguration.TYPE)
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true, value = {
        "tag",
        "ignoredSources",
        "users",
        "ignoredUsers",
        "groups",
        "ignoredGroups",
})
public class ProgressStatisticReportConfiguration extends AbstractStatisticReportConfiguration {
    public static final String TYPE = "progress-report";

    // Defaults to 10, where the content report defaults to 5.
    private int contentAmount = 10;
    private User owner;
    private List<User> authors = new ArrayList<>();

    public String getType() {
        return TYPE;
    }
}
