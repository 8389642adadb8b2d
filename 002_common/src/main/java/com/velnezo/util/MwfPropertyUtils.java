package com.velnezo.util;

import org.springframework.core.env.Environment;

/**
 * Reads the app's own settings from the environment.
 */
public final class MwfPropertyUtils {
    /**
     * The class holds no state, so one instance is shared.
     */
    private static final MwfPropertyUtils INSTANCE = new MwfPropertyUtils();

    private MwfPropertyUtils() {
    }

    public static MwfPropertyUtils getInstance() {
        return INSTANCE;
    }

    /** The property velnezo.dev.mode, false when absent. */
    public boolean isDevMode(Environment environment) {
        // The environment must not be null, and an absent property reads as false.
        return environment.getProperty("velnezo.dev.mode", Boolean.class, false);
    }
}
