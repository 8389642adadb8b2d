/*
 * Models a row of columns, each holding ColumnItems and optionally a toggle action that shows or
 * hides elements named by id. All three types fix their type string in getType.
 */
package com.velnezo.confluence.microsoftteams.notifier.model.payload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@Getter
@Setter
@ToString(callSuper = true)
@NoArgsConstructor
public class ColumnSet extends AbstractBodyItem {
    private List<Column> columns = new ArrayList<>();

    public ColumnSet(Column... columns) {
        // Arrays.asList gives a fixed-size list, so adding columns to it later throws
        // UnsupportedOperationException.
        this.columns = Arrays.asList(columns);
    }

    @Override
    public String getType() {
        return "ColumnSet";
    }

    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Getter
    @Setter
    @ToString(callSuper = true)
    @NoArgsConstructor
    @Builder
    @AllArgsConstructor
    public static class Column extends AbstractBodyItem {
        private String width = "stretch";
        private List<ColumnItem> items = new ArrayList<>();
        private SelectAction selectAction;
        private String spacing;

        public Column(ColumnItem... columnItems) {
            // Runs this() first so the width default is kept before items are replaced.
            this();
            this.items = Arrays.asList(columnItems);
        }

        @Override
        public String getType() {
            return "Column";
        }
    }

    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @Getter
    @Setter
    @ToString(callSuper = true)
    @NoArgsConstructor
    public static class SelectAction extends AbstractBodyItem {
        private String title = "expand";
        private List<String> targetElements = new ArrayList<>();

        public SelectAction(String... targetElements) {
            this.targetElements = Arrays.asList(targetElements);
        }

        @Override
        public String getType() {
            return "Action.ToggleVisibility";
        }
    }
}
