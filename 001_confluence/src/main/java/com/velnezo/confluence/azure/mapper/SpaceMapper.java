/*
 * Converts between a bare space key and a SpaceHolder that carries the key plus a display name
 * looked up through Confluence's SpaceManager.
 */
package com.velnezo.confluence.azure.mapper;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.rest.model.SpaceHolder;

import jakarta.inject.Inject;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public class SpaceMapper {

    @Inject
    private SpaceManager spaceManager;

    /**
     * Returns only the key, so any name held in the holder is dropped.
     */
    public String spaceToString(SpaceHolder space) {
        if(Objects.isNull(space)) {
            return null;
        }
        return space.getSpaceKey();
    }

    /**
     * A blank or null key gives null. Any other key gives a holder with that key; its name is
     * filled from the space when one exists and left unset for an unknown key.
     */
    public SpaceHolder stringToSpace(String spaceKey) {
        if(StringUtils.isBlank(spaceKey)) {
            return null;
        }
        SpaceHolder result = new SpaceHolder();
        result.setSpaceKey(spaceKey);
        // special key that stands for every space
        if(AzureConfiguration.ALL_SPACES.equals(spaceKey)) {
            result.setSpaceName("All spaces");
        } else {
            Space space = spaceManager.getSpace(spaceKey);
            if(space != null) {
                result.setSpaceName(space.getName());
            }
        }
        return result;
    }
}
