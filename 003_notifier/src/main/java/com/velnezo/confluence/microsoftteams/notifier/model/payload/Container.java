/*
 * Groups body items, possibly nested containers, under one element that can be hidden and styled,
 * with "Container" as its fixed type.
 */
package com.velnezo.confluence.microsoftteams.notifier.model.payload;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class Container extends AbstractBodyItem {
    @Builder.Default
    private List<AbstractBodyItem> items = new ArrayList<>();
    private String spacing;
    private String style;
    private boolean bleed;
    private String id;
    @Builder.Default
    @JsonProperty("isVisible")
    private boolean visible = true;

    @Override
    public String getType() {
        return "Container";
    }
}
