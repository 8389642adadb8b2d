// Confluence stand-in: the site's locale (every user has it) and time zone (the JVM's).
package host.service;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.sal.api.timezone.TimeZoneManager;
import com.atlassian.user.User;
import java.util.Locale;
import java.util.TimeZone;

public class HostLocales {
    public static class Locales implements LocaleManager {
        @Override
        public Locale getSiteDefaultLocale() {
            return Locale.US;
        }

        @Override
        public Locale getLocale(User user) {
            return getSiteDefaultLocale();
        }
    }

    public static class TimeZones implements TimeZoneManager {
        @Override
        public TimeZone getDefaultTimeZone() {
            return TimeZone.getDefault();
        }
    }
}
