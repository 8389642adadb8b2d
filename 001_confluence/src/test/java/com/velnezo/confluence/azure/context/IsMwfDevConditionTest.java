package com.velnezo.confluence.azure.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.core.env.StandardEnvironment;

class IsMwfDevConditionTest {

    /**
     * In a plain environment only items not marked useInDev=true are shown; a missing parameter
     * counts as false.
     */
    @Test
    void outsideDevModeShowsOnlyWhatIsNotForDev() {
        assertEquals(false, answer("true"));
        assertEquals(true, answer("false"));
        assertEquals(true, answer(null));
    }

    private static boolean answer(String useInDev) {
        IsMwfDevCondition condition = new IsMwfDevCondition(new StandardEnvironment());
        condition.init(useInDev == null ? Map.of() : Map.of("useInDev", useInDev));
        return condition.shouldDisplay(Map.of());
    }
}
