/*
 * Exposes only the key and name of a Confluence Space to Jackson. The wrapped Space is excluded
 * from JSON and read on each getter call.
 */
package com.velnezo.confluence.microsoftteams.notifier.model;

import com.atlassian.confluence.spaces.Space;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

@JsonAutoDetect
public class DecoratorSpace {
    @JsonIgnore
    private Space space;

    public DecoratorSpace(Space space) {
        this.space = space;
    }

    public String getKey() {
        return space.getKey();
    }

    public String getName() {
        return space.getName();
    }
}
