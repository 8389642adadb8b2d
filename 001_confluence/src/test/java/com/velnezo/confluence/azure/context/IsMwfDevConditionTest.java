package com.velnezo.confluence.azure.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.Environment;

class IsMwfDevConditionTest {

    @Test
    void showsWhatIsForDevOnlyWithBothDevProperties() {
        assertEquals(false, answer(false, "true"));
        assertEquals(true, answer(false, "false"));
        assertEquals(true, answer(false, null));
        assertEquals(true, answer(true, "true"));
        assertEquals(false, answer(true, "false"));
    }

    private static boolean answer(boolean dev, String useInDev) {
        Environment environment = mock(Environment.class);
        when(environment.getProperty("velnezo.dev.mode", Boolean.class, false)).thenReturn(dev);
        when(environment.getProperty("velnezo.dev.local.ui", Boolean.class, false)).thenReturn(dev);
        IsMwfDevCondition condition = new IsMwfDevCondition(environment);
        condition.init(useInDev == null ? Map.of() : Map.of("useInDev", useInDev));
        return condition.shouldDisplay(Map.of());
    }
}
