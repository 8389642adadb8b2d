/* Stand-in for Confluence's API, called members only; the host program implements it. */
package com.atlassian.sal.api.timezone;

import java.util.TimeZone;

public interface TimeZoneManager {
    TimeZone getDefaultTimeZone();
}
