/*
 * Creates a CloudMigrationAccessor through Spring's bean factory once the application context is
 * supplied, then hands that instance to callers. Its constructor dependencies are filled by
 * autowiring, and an exception during creation is only logged.
 */
package com.velnezo.confluence.microsoftteams.notifier.migration;

import com.atlassian.migration.app.tracker.CloudMigrationAccessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class TeamsCloudMigrationAccessor implements ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(TeamsCloudMigrationAccessor.class);

    private CloudMigrationAccessor registrar;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        try {
            // The class is loaded by name through this class's own class loader, and the autowire
            // call's final false turns off dependency checking.
            registrar = (CloudMigrationAccessor) applicationContext
                    .getAutowireCapableBeanFactory()
                    .createBean(getClass().getClassLoader().loadClass("com.atlassian.migration.app.tracker.CloudMigrationAccessor"), AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        } catch (Exception e) {
            log.error("Failed to initialise CloudMigrationAccessor", e);
        }
    }

    /**
     * Returns null if setApplicationContext has not run yet or creation threw.
     */
    public CloudMigrationAccessor getCloudMigrationAccessor() {
        return registrar;
    }
}
