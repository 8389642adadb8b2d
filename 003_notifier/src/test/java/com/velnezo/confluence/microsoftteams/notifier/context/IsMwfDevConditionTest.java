package com.velnezo.confluence.microsoftteams.notifier.context;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class IsMwfDevConditionTest {

    @Test
    void withoutTheDevPropertiesShowsOnlyWhatIsNotForDev() {
        // An empty, refreshed context autowires the conditions while no dev properties are set.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            context.refresh();
            IsMwfDevCondition forDev = context.getAutowireCapableBeanFactory().createBean(IsMwfDevCondition.class);
            IsMwfDevCondition notForDev = context.getAutowireCapableBeanFactory().createBean(IsMwfDevCondition.class);
            // useInDev true marks an item for dev only, and false an item for outside dev.
            forDev.init(Map.of("useInDev", "true"));
            notForDev.init(Map.of("useInDev", "false"));

            // Without the dev properties, dev-only items hide and the others show.
            assertFalse(forDev.shouldDisplay(Map.of()));
            assertTrue(notForDev.shouldDisplay(Map.of()));
        }
    }
}
