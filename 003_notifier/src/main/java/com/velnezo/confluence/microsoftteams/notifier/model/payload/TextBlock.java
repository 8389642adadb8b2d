/*
 * Models one text element of a Teams card body that Jackson writes mostly from its fields, with
 * the element type taken from the overridden getType getter.
 */
package com.velnezo.confluence.microsoftteams.notifier.model.payload;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Fields are always visible and is-getters are hidden, so the boolean flags are written from their
 * fields, while public getters such as getType still add properties.
 */
@JsonAutoDetect(isGetterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.DEFAULT, setterVisibility = JsonAutoDetect.Visibility.NONE, fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class TextBlock extends AbstractBodyItem {
    private String text;
    /**
     * These initial values apply through the no-argument and single-text constructors.
     */
    private String size = "Medium";
    
    /**
     * The is-getter is hidden from Jackson, so this field alone produces the isSubtle key.
     */
    @JsonProperty("isSubtle")
    private boolean subtle = true;
    
    private String weight;

    private boolean wrap;

    public TextBlock(String textTemplate) {
        this.text = textTemplate;
    }

    @Override
    public String getType() {
        return "TextBlock";
    }

}
