/*
 * Record validator for Confluence. It supplies the shared jakarta Validator and decides whether
 * the current user may act on a record's tag at a given level. For PERSONAL records the tag is a
 * user key, and for SPACE records it is a space key. For any other level, or for an unknown space,
 * only Confluence or system administrators pass.
 */
package com.velnezo.confluence.microsoftteams.notifier.validators;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.microsoftteams.notifier.components.ValidationConfiguration;
import com.velnezo.confluence.microsoftteams.notifier.model.ConfigurationLevel;
import com.velnezo.model.User;
import com.velnezo.v2.validation.AbstractRecordValidator;

import jakarta.validation.Validator;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class GeneralRecordValidator extends AbstractRecordValidator {
    /**
     * Field-injected by Spring, so the field is set only after construction.
     */
    @Autowired
    @ComponentImport
    protected PermissionManager permissionManager;

    @Autowired
    @ComponentImport
    protected SpaceManager spaceManager;

    /**
     * The Validator comes from the static ValidationConfiguration rather than from injection.
     */
    protected Validator getValidator() {
        return ValidationConfiguration.getValidator();
    }

    public User getCurrentUser() {
        ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
        // The third User field is filled from getName here, while the validation helpers use the
        // full name.
        return new User(confluenceUser, confluenceUser.getKey().getStringValue(), confluenceUser.getName());
    }

    public boolean hasTagPermission(String tag, String level) {
        User user = getCurrentUser();
        // The level string is compared with the ConfigurationLevel toString forms; for PERSONAL,
        // the tag must equal the current user's key exactly.
        if (ConfigurationLevel.PERSONAL.toString().equals(level)) {
            return tag.equals(user.getUserKey());
        }
        if (ConfigurationLevel.SPACE.toString().equals(level)) {
            Space space = getSpace(tag);
            // For an existing space, the space ADMINISTER result decides alone, so global admins
            // without that permission are refused. A space that is not found falls through to the
            // admin check below.
            if (space != null) {
                return permissionManager.hasPermission((ConfluenceUser) user.getUser(), Permission.ADMINISTER, space);
            }
        }
        // Reached for other or null levels and for SPACE tags with no matching space.
        return permissionManager.isConfluenceAdministrator((ConfluenceUser) user.getUser()) || permissionManager.isSystemAdministrator((ConfluenceUser) user.getUser());
    }

    public Space getSpace(String spaceKey) {
        Space space = null;
        try {
            // A lookup exception is logged and gives null, which hasTagPermission treats as an
            // unknown space.
            space = spaceManager.getSpace(spaceKey);
        } catch (Exception e) {
            log.error("Space is not found by key: {}", spaceKey);
        }
        return space;
    }
}
