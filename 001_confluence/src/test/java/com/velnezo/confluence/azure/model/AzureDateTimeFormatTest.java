package com.velnezo.confluence.azure.model;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AzureDateTimeFormatTest {

    @Test
    void isoDatesWithOrWithoutMillisecondsReformatted() {
        TimeZone zone = TimeZone.getDefault();
        // Formatting uses the default time zone, so it is set to UTC here and restored afterwards.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("04/11/2024", AzureDateTimeFormat.DATE_FORMAT_2.formattedDate("2024-04-11T09:00:00.000Z"));
            // 23:30 at +02:00 is 21:30 UTC, still the 11th.
            assertEquals("4/11/24", AzureDateTimeFormat.DATE_FORMAT_3.formattedDate("2024-04-11T23:30:00+02:00"));
            assertEquals("2024-04-11T09:00:00Z", AzureDateTimeFormat.NONE.formattedDate("2024-04-11T09:00:00Z"));
            // Text that is not a date comes back unchanged.
            assertEquals("soon", AzureDateTimeFormat.DATE_FORMAT_2.formattedDate("soon"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
