/* Stand-in for Confluence's API, called members only; the host program sets the user of each request. */
package com.atlassian.confluence.user;

public final class AuthenticatedUserThreadLocal {
    private static final ThreadLocal<ConfluenceUser> USER = new ThreadLocal<>();

    private AuthenticatedUserThreadLocal() {
    }

    public static ConfluenceUser get() {
        return USER.get();
    }

    /** Null means anonymous. */
    public static void set(ConfluenceUser user) {
        if (user == null) {
            USER.remove();
        } else {
            USER.set(user);
        }
    }

    /** Acts as the user until the result is closed, which puts the previous user back. */
    public static AutoCloseable asUser(ConfluenceUser user) {
        ConfluenceUser previous = get();
        set(user);
        return () -> set(previous);
    }
}
