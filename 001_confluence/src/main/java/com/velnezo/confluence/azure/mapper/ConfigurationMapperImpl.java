/*
 * Hand-written implementation of ConfigurationMapper that builds each target object field by
 * field. Spaces, users and the authorization block go through the injected SpaceMapper, UserMapper
 * and AuthorizationMapper. Plain values such as id, name, base URL, organization and level are
 * copied directly. The two directions mirror each other, but a round trip is not exact: outgoing
 * authorization carries only the masked token, and space and user holders keep just their keys on
 * the way back.
 */
package com.velnezo.confluence.azure.mapper;

import com.velnezo.confluence.azure.model.AzureConfiguration;
import com.velnezo.confluence.azure.rest.model.AzureRestConfiguration;
import com.velnezo.confluence.azure.rest.model.SpaceHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigurationMapperImpl implements ConfigurationMapper{

    /**
     * These mappers are injected by field, so they are null until Spring has wired the bean;
     * calling the methods on an instance created with new throws NullPointerException.
     */
    @Autowired
    private SpaceMapper spaceMapper;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private AuthorizationMapper authorizationMapper;

    @Override
    public AzureRestConfiguration configurationCtrlToRest(AzureConfiguration configuration) {
        if (configuration == null) {
            return null;
        } else {
            AzureRestConfiguration azureRestConfiguration = new AzureRestConfiguration();
            azureRestConfiguration.setSpace(this.spaceMapper.stringToSpace(configuration.getSpaceKey()));
            azureRestConfiguration.setUser(this.userMapper.stringToUser(configuration.getUserKey()));
            azureRestConfiguration.setIncludedSpaces(this.stringListToSpaceHolderList(configuration.getIncludedSpaceKeys()));
            azureRestConfiguration.setExcludedSpaces(this.stringListToSpaceHolderList(configuration.getExcludedSpaceKeys()));
            // A null date leaves lastModified unset. Creating a new SimpleDateFormat on each call
            // means no formatter instance is shared between threads. The pattern gives a two-digit
            // day and month, a four-digit year and a 24-hour time.
            if (configuration.getLastModified() != null) {
                azureRestConfiguration.setLastModified((new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")).format(configuration.getLastModified()));
            }

            azureRestConfiguration.setId(configuration.getId());
            azureRestConfiguration.setEnabled(configuration.isEnabled());
            azureRestConfiguration.setName(configuration.getName());
            // The outgoing authorization holds the mask set by AuthorizationMapper, not the stored
            // token.
            azureRestConfiguration.setAuthorization(this.authorizationMapper.authorizationCtrlToRest(configuration.getAuthorization()));
            azureRestConfiguration.setBaseUrl(configuration.getBaseUrl());
            azureRestConfiguration.setOrganization(configuration.getOrganization());
            azureRestConfiguration.setCreatedBy(this.userMapper.stringToUser(configuration.getCreatedBy()));
            azureRestConfiguration.setLevel(configuration.getLevel());
            return azureRestConfiguration;
        }
    }

    @Override
    public AzureConfiguration configurationRestToCtrl(AzureRestConfiguration configuration) {
        if (configuration == null) {
            return null;
        } else {
            AzureConfiguration azureConfiguration = new AzureConfiguration();

            azureConfiguration.setSpaceKey(this.spaceMapper.spaceToString(configuration.getSpace()));
            azureConfiguration.setUserKey(this.userMapper.userToString(configuration.getUser()));
            azureConfiguration.setIncludedSpaceKeys(this.spaceHolderListToStringList(configuration.getIncludedSpaces()));
            azureConfiguration.setExcludedSpaceKeys(this.spaceHolderListToStringList(configuration.getExcludedSpaces()));
            // Text that does not match the pattern raises a ParseException, which is rethrown
            // unchecked. SimpleDateFormat is lenient by default, so an out-of-range part such as
            // month 13 rolls over into the next year instead of failing.
            try {
                if(configuration.getLastModified() != null) {
                    azureConfiguration.setLastModified((new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")).parse(configuration.getLastModified()));
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            azureConfiguration.setId(configuration.getId());
            azureConfiguration.setEnabled(configuration.isEnabled());
            azureConfiguration.setName(configuration.getName());
            // Copies whatever token the REST side sent, mask included.
            azureConfiguration.setAuthorization(this.authorizationMapper.configurationRestToCtrl(configuration.getAuthorization()));
            azureConfiguration.setBaseUrl(configuration.getBaseUrl());
            azureConfiguration.setOrganization(configuration.getOrganization());
            azureConfiguration.setCreatedBy(this.userMapper.userToString(configuration.getCreatedBy()));
            azureConfiguration.setLevel(configuration.getLevel());
            return azureConfiguration;
        }
    }

    /**
     * Keeps order and size, and a null list stays null. A blank key becomes a null element because
     * SpaceMapper returns null for it.
     */
    protected List<SpaceHolder> stringListToSpaceHolderList(List<String> list) {
        if (list == null) {
            return null;
        } else {
            List<SpaceHolder> list1 = new ArrayList<>(list.size());
            Iterator<String> iterator = list.iterator();

            while(iterator.hasNext()) {
                String string = iterator.next();
                list1.add(this.spaceMapper.stringToSpace(string));
            }

            return list1;
        }
    }

    /**
     * Reverses stringListToSpaceHolderList; a null holder element becomes a null key.
     */
    protected List<String> spaceHolderListToStringList(List<SpaceHolder> list) {
        if (list == null) {
            return null;
        } else {
            List<String> list1 = new ArrayList<>(list.size());
            Iterator<SpaceHolder> iterator = list.iterator();

            while(iterator.hasNext()) {
                SpaceHolder spaceHolder = iterator.next();
                list1.add(this.spaceMapper.spaceToString(spaceHolder));
            }

            return list1;
        }
    }

}
