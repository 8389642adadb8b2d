package com.velnezo.util;

import com.velnezo.model.AbstractScheduledReportConfiguration;
import com.velnezo.model.Delivery;

import java.util.Calendar;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * The report scheduler's slots: it runs every 15 minutes, so a delivery time falls in the 15-minute
 * slot that starts at or before it.
 */
public final class DayTimeUtil {
    /**
     * FastDateFormat is thread-safe, so this one shared instance serves every caller.
     */
    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd");
    public static final String EVERY_DAY = "*";
    private static final int SLOT_MINUTES = 15;

    private DayTimeUtil() {
    }

    /** The first minute of the minute's slot, e.g. 44 gives 30. */
    public static int adjustMinute(int minute) {
        return minute - minute % SLOT_MINUTES;
    }

    /** The day of a {@link Calendar#DAY_OF_WEEK} value. */
    public static Day getDay(int calendarDayOfWeek) {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. Shifting by 5 mod 7 puts Sunday
        // last: 1 gives index 6 (SUNDAY) and 2 gives 0 (MONDAY).
        return Day.values()[(calendarDayOfWeek + 5) % 7];
    }

    /**
     * The slot of a delivery: "yyyy-MM-dd HH:mm" for a dated one, "d HH:mm" (d the day number) for
     * a weekly one and "* HH:mm" otherwise; null when it is not delivered on schedule.
     */
    public static String getReportTime(Delivery delivery) {
        if (delivery == null || !delivery.isDeliverOnSchedule()) {
            return null;
        }
        // A set date wins over the frequency, and only a weekly delivery uses its day.
        String day = StringUtils.isNotBlank(delivery.getDate()) ? delivery.getDate()
                : AbstractScheduledReportConfiguration.DeliveryFrequency.WEEKLY.equals(delivery.getFrequency())
                ? String.valueOf(delivery.getDay()) : EVERY_DAY;
        // A missing hour or minute counts as 0, so weekly day 3 at hour 9 with no minute gives "3
        // 09:00".
        return getReportTime(day, delivery.getHour() == null ? 0 : delivery.getHour(),
                delivery.getMinute() == null ? 0 : delivery.getMinute());
    }

    public static String getReportTime(String day, int hour, int minute) {
        // The minute is rounded down to its slot, so ("*", 9, 44) gives "* 09:30".
        return String.format("%s %02d:%02d", day, hour, adjustMinute(minute));
    }

    @Getter
    @RequiredArgsConstructor
    public enum Day {
        /**
         * These numbers run from Monday 1 to Sunday 7, unlike Calendar's Sunday-first order.
         */
        MONDAY(1), TUESDAY(2), WEDNESDAY(3), THURSDAY(4), FRIDAY(5), SATURDAY(6), SUNDAY(7);

        private final int number;
    }
}
