/*
 * MapStruct contract for turning a stored AzureConfiguration into its REST form and back, using
 * SpaceMapper, UserMapper and AuthorizationMapper for the nested values. On the stored side the
 * keys are plain strings; on the REST side they become holder objects under shorter names.
 * lastModified travels as text, with the day first and a 24-hour time.
 */
package com.velnezo.confluence.azure.mapper;

import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.rest.model.AzureRestConfiguration;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(componentModel = "spring", uses = {SpaceMapper.class, UserMapper.class, AuthorizationMapper.class})
public interface ConfigurationMapper {

    // Fields not listed here are matched by identical names on both sides.
    @Mappings({@Mapping(
            source = "spaceKey",
            target = "space"
    ), @Mapping(
            source = "userKey",
            target = "user"
    ), @Mapping(
            source = "includedSpaceKeys",
            target = "includedSpaces"
    ), @Mapping(
            source = "excludedSpaceKeys",
            target = "excludedSpaces"
    ), @Mapping(
            target = "lastModified",
            source = "lastModified",
            dateFormat = "dd-MM-yyyy HH:mm:ss"
    )})
    AzureRestConfiguration configurationCtrlToRest(AzureConfiguration configuration);

    // Reverses the mappings above; date text must match the same pattern, or it fails to parse.
    @Mappings({@Mapping(
            source = "space",
            target = "spaceKey"
    ), @Mapping(
            source = "user",
            target = "userKey"
    ), @Mapping(
            source = "includedSpaces",
            target = "includedSpaceKeys"
    ), @Mapping(
            source = "excludedSpaces",
            target = "excludedSpaceKeys"
    ), @Mapping(
            target = "lastModified",
            source = "lastModified",
            dateFormat = "dd-MM-yyyy HH:mm:ss"
    )})
    AzureConfiguration configurationRestToCtrl(AzureRestConfiguration configuration);
}
