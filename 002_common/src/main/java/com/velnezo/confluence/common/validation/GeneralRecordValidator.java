/*
 * Supplies the current Confluence user and checks whether that user may manage configuration
 * records at a given level. hasTagPermission grants everything to Confluence administrators.
 * Otherwise a space-level tag is read as a space key and needs space admin permission, while a
 * personal-level tag is read as a user key and must match the current user. A blank tag, an
 * unknown space or any other level is refused.
 */
package com.velnezo.confluence.common.validation;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.velnezo.confluence.common.model.ConfigurationLevel;
import com.velnezo.model.User;
import com.velnezo.v2.validation.AbstractRecordValidator;

import jakarta.validation.Validator;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class GeneralRecordValidator extends AbstractRecordValidator {

	protected final PermissionManager permissionManager;
	protected final SpaceManager spaceManager;

	@Autowired
	public GeneralRecordValidator(
			@ComponentImport final PermissionManager permissionManager,
			@ComponentImport final SpaceManager spaceManager) {
		this.permissionManager = permissionManager;
		this.spaceManager = spaceManager;
	}

	protected Validator getValidator() {
		return ValidationConfiguration.getValidator();
	}

	public User getCurrentUser() {
		final ConfluenceUser confluenceUser = AuthenticatedUserThreadLocal.get();
		// With no logged-in user an empty User is returned rather than null, so callers always
		// receive a User object.
		return Optional.ofNullable(confluenceUser)
				.map((u) -> new User(u, u.getKey().getStringValue(), u.getFullName())).orElse(new User());
	}

	public boolean isGlobalAdmin(User user) {
		return permissionManager.isConfluenceAdministrator((com.atlassian.user.User) user.getUser());
	}

	public boolean hasTagPermission(final String tag, final String level) {
		final User user = getCurrentUser();
		if (isGlobalAdmin(user)) {
			return true;
		} else if (StringUtils.isBlank(tag)) {
			return false;
		}
		// Levels are matched against the enum's toString text exactly, so a null or differently
		// spelled level falls through to false.
		if (ConfigurationLevel.SPACE.toString().equals(level)) {
			final Space space = spaceManager.getSpace(tag);
			if (space != null) {
				return permissionManager.hasPermission((com.atlassian.user.User) user.getUser(), Permission.ADMINISTER, space);
			}
		} else if (ConfigurationLevel.PERSONAL.toString().equals(level)) {
			return user.getUserKey().equals(tag);
		}
		return false;
	}
}
