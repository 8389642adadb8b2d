/*
 * Reports whether the plugin holds a valid license and builds user-facing notices about it, both
 * from the license exposed by the plugin license manager. A dev-mode flag is read once from the
 * Spring environment at construction. When it is set, isLicensed returns true without consulting
 * the license, but getLicenseNotifications ignores the flag. Notices carry a type and a message
 * and are annotated for Jackson so they can be serialized as JSON.
 */
package com.velnezo.confluence.microsoftteams.notifier.configuration;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.joda.time.DateTime;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class LicenseManager {

    private static final int DEFAULT_LICENSE_NOTIFACATION_DAYS = 30;

    private final PluginLicenseManager pluginLicenseManager;
    private boolean isDevMode;

    @Inject
    public LicenseManager(@ComponentImport PluginLicenseManager pluginLicenseManager,
            Environment env) {
        this.pluginLicenseManager = pluginLicenseManager;
        // Reads the property "velnezo.dev.mode" as a Boolean, defaulting to false when it is
        // absent.
        this.isDevMode = env.getProperty("velnezo.dev.mode", Boolean.class, false);
    }

    public boolean isLicensed() {
        boolean result = true;

        if (isDevMode) {
            log.info("Microsoft Teams Confluence Connector: License check is skipped");
        } else {
            Option<PluginLicense> license = pluginLicenseManager.getLicense();
            // Both conditions must hold: a license is installed and the license manager reports it
            // valid. A missing license yields false.
            result = license.isDefined() && license.get().isValid();
        }

        if (result) {
            log.info("Microsoft Teams Confluence Connector: Plugin licensed.");
        } else {
            log.error("Microsoft Teams Confluence Connector: There is no valid licence");
        }

        return result;
    }

    public List<LicenseNotification> getLicenseNotifications() {
        List<LicenseNotification> notifications = new ArrayList<>();
        Option<PluginLicense> lic = pluginLicenseManager.getLicense();

        // A null Option leaves the list empty. An undefined one produces a single "not found"
        // error in the else branch below.
        if (lic != null) {
            if (lic.isDefined()) {
                PluginLicense license = lic.get();
                if (license.getError().isDefined()) {
                    Option<LicenseError> error = license.getError();
                    // Iterating the Option visits its value when one is present. EXPIRED gets the
                    // expired wording, and any other error gets the generic invalid wording, both
                    // as errors.
                    for (LicenseError licenseError : error) {
                        if (LicenseError.EXPIRED.equals(licenseError)) {
                            notifications.add(new LicenseNotification(NotificationType.ERROR, "Your license of MS Teams Connector plugin has expired. Please contact your Administrator."));
                        } else {
                            notifications.add(new LicenseNotification(NotificationType.ERROR, "Your license of MS Teams Connector plugin is invalid. Please contact your Administrator."));
                        }
                    }
                } else {
                    // Only reached when the license reports no error. A license without an expiry
                    // date produces no notice.
                    Option<DateTime> period = lic.get().getExpiryDate();

                    for (DateTime date : period) {

                        // Warns once the current time is past thirty days before expiry. For
                        // example, an expiry 40 days away gives no warning, but one 20 days away
                        // does. A date already past also passes this test.
                        if (date.minusDays(DEFAULT_LICENSE_NOTIFACATION_DAYS).isBefore(new DateTime())) {
                            // Evaluation licenses get wording that says so; both branches produce
                            // warnings with the expiry shown as a local date.
                            if (license.getLicenseType().equals(LicenseType.DEMONSTRATION)) {
                                notifications.add(new LicenseNotification(NotificationType.WARNING, "Your evaluation license of MS Teams Connector plugin will expire " + date.toLocalDate() + ". Please contact your Administrator."));
                            } else {
                                notifications.add(new LicenseNotification(NotificationType.WARNING, "Your license of MS Teams Connector plugin will expire " + date.toLocalDate() + ". Please contact your Administrator."));
                            }
                        }
                    }
                }
            } else {
                notifications.add(new LicenseNotification(NotificationType.ERROR, "Your license of MS Teams Connector plugin is not found. Please contact your Administrator."));
            }
        }

        return notifications;
    }

    public enum NotificationType {
        ERROR, DEMONSTRATION, WARNING;
    }

    @Data
    @JsonAutoDetect
    @JsonIgnoreProperties(ignoreUnknown = true)
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LicenseNotification {

        private NotificationType type;
        private String message;
    }
}
