package com.velnezo.confluence.azure.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An Azure DevOps identity; stands in for "System.AssignedTo" when a work item has no assignee.
 */
@Data
@NoArgsConstructor
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
public class User {
    private String displayName;

    /**
     * A new object on every call, so a caller can change it without affecting other work items.
     */
    public static User unassignedUser() {
        User user = new User();
        user.setDisplayName("Unassigned");
        return user;
    }
}
