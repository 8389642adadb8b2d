package com.velnezo.v2.ao;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How a model is stored: the TYPE its rows carry and the converter that turns it into a row.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Persistence {
    /**
     * This value must differ between model classes, since reads select rows by it alone.
     */
    String entityType();

    /**
     * A new converter is made through its no-argument constructor on every save.
     */
    Class<? extends PersistentConverter> converter();
}
