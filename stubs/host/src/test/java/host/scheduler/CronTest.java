package host.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.ZonedDateTime;
import org.junit.jupiter.api.Test;

class CronTest {
    @Test
    void nextRunOfTheReportCronAndOfADailyOne() {
        ZonedDateTime at = ZonedDateTime.parse("2025-06-10T10:15:00Z");
        assertEquals(ZonedDateTime.parse("2025-06-10T10:30:00Z"), new Cron("0 0/15 * ? * * *").next(at));
        assertEquals(ZonedDateTime.parse("2025-06-16T08:05:30Z"), new Cron("30 5 8 ? * 2 *").next(at));
    }
}
