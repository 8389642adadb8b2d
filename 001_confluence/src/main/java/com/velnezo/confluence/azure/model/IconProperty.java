/*
 * Maps an Azure DevOps work item type name to an icon CSS class and an rgb colour string; Empty,
 * with blank values, covers unknown types.
 */
package com.velnezo.confluence.azure.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Getter
public enum IconProperty {
    Empty("", ""),
    Bug("bowtie-symbol-bug", "rgb(204, 41, 61)"),
    Feature("bowtie-symbol-trophy", "rgb(119, 59, 147)"),
    UserStory("bowtie-symbol-book", "rgb(0, 156, 204)"),
    Epic("bowtie-symbol-crown", "rgb(255, 123, 0)"),
    Task("bowtie-symbol-task", "rgb(242, 203, 29)"),
    TestCase("bowtie-test-case", "rgb(0, 75, 80)"),
    Issue("bowtie-symbol-issue", "rgb(51, 153, 71)");

    private String iconClass = "";
    private String iconColour = "";

    /**
     * "User Story" and "Test Case" contain spaces, so they are matched explicitly. Other names
     * must equal a constant name exactly, including case: "Bug" gives Bug, but "bug" gives Empty.
     * A null type makes the String switch throw NullPointerException.
     */
    public static IconProperty fromWorkItemType(String workItemType) {
        IconProperty result = Empty;

        switch (workItemType) {
            case "User Story":
                result = UserStory;
                break;
            case "Test Case":
                result = TestCase;
                break;
            default:
                for (IconProperty value : IconProperty.values()) {
                    if (workItemType.equals(value.toString())) {
                        result = value;
                        break;
                    }
                }
                break;
        }

        return result;
    }
}
