package com.velnezo.v2.validation;

import com.velnezo.exception.DetailedException;
import com.velnezo.model.User;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * Who the current user is and what the user may reach, and the bean validator for records.
 */
public abstract class AbstractRecordValidator {

    protected abstract Validator getValidator();

    public abstract User getCurrentUser();

    /**
     * Products without a check of their own ask whether the current user may reach records of no tag or level.
     */
    public boolean isGlobalAdmin(User user) {
        return hasTagPermission(null, null);
    }

    /**
     * Whether the current user may reach records with this tag at this level.
     */
    public abstract boolean hasTagPermission(String tag, String level);

    /**
     * Checks the record's constraints of these groups; a violation refuses it with the messages and
     * the fields concerned.
     */
    public void validate(Object record, Class<?>... groups) {
        // With no groups given, Bean Validation checks the Default group.
        Set<ConstraintViolation<Object>> violations = getValidator().validate(record, groups);
        if (!violations.isEmpty()) {
            // The messages are sorted so the text stays the same whatever order the violations
            // come in. A class-level violation has an empty path and so no prefix, e.g. "name:
            // must not be blank; url: must not be null".
            throw new DetailedException(
                    violations.stream().map(v -> (v.getPropertyPath().toString().isEmpty() ? "" : v.getPropertyPath() + ": ")
                            + v.getMessage()).sorted().collect(Collectors.joining("; ")),
                    violations.stream().map(v -> v.getPropertyPath().toString()).toArray(String[]::new));
        }
    }
}
