/*
 * A single card element, a text block unless another type is set. Its fields are serialized
 * directly, with Jackson renaming to the isSubtle and isVisible keys.
 */
package com.velnezo.confluence.microsoftteams.notifier.model.payload;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.springframework.util.StringUtils;

@Getter
@Setter
@ToString(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonAutoDetect(
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        getterVisibility = JsonAutoDetect.Visibility.DEFAULT,
        setterVisibility = JsonAutoDetect.Visibility.NONE,
        fieldVisibility = JsonAutoDetect.Visibility.ANY
)
public class ColumnItem extends AbstractBodyItem {
    @Builder.Default
    private String horizontalAlignment = "Left";
    private String text;
    @JsonProperty("isSubtle")
    private Boolean subtle;
    private String spacing;
    private String size;
    private String color;
    private String weight;
    private String width;
    private boolean wrap;
    private String id;
    @Builder.Default
    @JsonProperty("isVisible")
    private boolean visible = true;
    private String type;
    private String url;
    private String altText;

    public ColumnItem(String text) {
        // Calls this() first so the horizontalAlignment and visible defaults still apply.
        this();
        this.text = text;
    }

    public String getType() {
        // A null or empty type falls back to "TextBlock".
        return StringUtils.isEmpty(type) ? "TextBlock" : type;
    }
}
