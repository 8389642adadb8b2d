/*
 * Empty subclass that registers UserMapper's logic as a Spring component.
 */
package com.velnezo.confluence.azure.mapper;

import org.springframework.stereotype.Component;

@Component
public class UserMapperImpl extends UserMapper {


}
