/*
 * Empty subclass that registers SpaceMapper's lookups as a Spring component.
 */
package com.velnezo.confluence.azure.mapper;

import org.springframework.stereotype.Component;

@Component
public class SpaceMapperImpl extends SpaceMapper {


}
