/*
 * Empty subclass that registers AuthorizationMapper's methods as a Spring component.
 */
package com.velnezo.confluence.azure.mapper;

import org.springframework.stereotype.Component;

@Component
public class AuthorizationMapperImpl extends AuthorizationMapper {

}
