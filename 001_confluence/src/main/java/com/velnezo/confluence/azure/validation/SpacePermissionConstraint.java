package com.velnezo.confluence.azure.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The current user administers the space with this key, or is a Confluence administrator.
 */
@Constraint(validatedBy = SpacePermissionValidator.class)
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SpacePermissionConstraint {
    /**
     * Placed on a field, so a refusal names that field, as the test sees with "spaceKey".
     */
    String message() default "You don't have permissions for this space";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
