/*
 * Holds one URL configuration: a URL, a display name, a level that defaults to GLOBAL, an enabled
 * flag, and one space key or a list of space keys. The sourceKey and sourceKeys accessors read and
 * write spaceKey and spaceKeys. This lets code written for the base class's source-key names reach
 * the space keys. JSON mapping ignores those alias names, along with tag and userKeys, and skips
 * any unknown properties.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.velnezo.model.AbstractUrlConfiguration;
import com.velnezo.statistics.annotations.StatisticsEntity;
import com.velnezo.statistics.annotations.StatisticsField;
import com.velnezo.statistics.annotations.StatisticsRuleLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@Getter
@Setter
@ToString(callSuper = true, doNotUseGetters = true)
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true, value = {
        "tag", "sourceKey", "sourceKeys", "userKeys"
})
@StatisticsEntity("URL_CONFIGURATION")
public class UrlConfiguration extends AbstractUrlConfiguration<ConfigurationLevel> {

    // Also marked as the statistics rule level.
    @StatisticsRuleLevel
    @StatisticsField
    private ConfigurationLevel level = ConfigurationLevel.GLOBAL;

    @StatisticsField
    private boolean enabled = true;

    private String key;

    private List<String> spaceKeys = new ArrayList<>();

    private String url;
    private String name;

    @StatisticsField
    private String spaceKey;

    // Lazily assigns a random key when none is set
    public String getKey() {
        // A null, empty or whitespace-only key is replaced. The new UUID is stored, so later calls
        // return the same key.
        if (StringUtils.isBlank(key)) {
            key = UUID.randomUUID().toString();
        }

        return key;
    }

    public String getSourceKey() {
        return spaceKey;
    }

    public void setSourceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    // Returns the spaceKeys list object itself, so changes to the returned list change this
    // configuration.
    public List<String> getSourceKeys() {
        return spaceKeys;
    }

    public void setSourceKeys(List<String> spaceKeys) {
        this.spaceKeys = spaceKeys;
    }
}
