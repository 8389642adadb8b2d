package com.velnezo.confluence.microsoftteams.notifier.components;

import jakarta.validation.Validation;
import jakarta.validation.Validator;

/**
 * The Bean Validation validator the plug-in shares, built when first asked for.
 */
public final class ValidationConfiguration {

    private ValidationConfiguration() {
    }

    /**
     * The holder class loads only on the first call, so the factory is built once, lazily, and the
     * JVM makes that thread-safe.
     */
    public static Validator getValidator() {
        return Holder.VALIDATOR;
    }

    private static final class Holder {
        private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();
    }
}
