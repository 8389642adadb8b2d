package com.velnezo.ao.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The TYPE column value a model's rows are stored under; inherited, so a base model can carry it.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EntityType {
    /**
     * Must match the TYPE already stored. Changing it hides the existing rows from the repository.
     */
    String value();
}
