/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.util;

public final class GeneralUtil {
    private GeneralUtil() {
    }

    public static String getVersionNumber() {
        // Fixed fallback here; Confluence reports its own build.
        return System.getProperty("confluence.version", "8.5.0");
    }
}
