/* Stand-in for Confluence's API, called members only. */
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED
}
