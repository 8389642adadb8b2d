package com.velnezo.confluence.azure.validation;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The current user may manage a configuration of this level: its own personal one, one of a space
 * they administer, or any as a Confluence administrator.
 */
@Constraint(validatedBy = LevelPermissionValidator.class)
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface LevelPermissionConstraint {
    /**
     * Applied to the whole type because the decision needs level, user key and space key together;
     * a refusal reports this message.
     */
    String message() default "You don't have permissions for this configuration level";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
