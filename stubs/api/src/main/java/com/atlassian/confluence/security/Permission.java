/* Stand-in for Confluence's API, called members only. */
package com.atlassian.confluence.security;

public final class Permission {
    public static final Permission VIEW = new Permission("VIEW");
    public static final Permission ADMINISTER = new Permission("ADMINISTER");

    private final String name;

    private Permission(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
