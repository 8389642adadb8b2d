// Confluence stand-in: a Quartz-style cron expression (seconds minutes hours day-of-month month day-of-week [year]),
// each field "*", "?", a number, a range a-b, a step x/n or */n, or a comma list of these; days of the week 1-7 from
// Sunday. Both day fields, when restricted, must match.
package host.scheduler;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.BitSet;

final class Cron {
    private static final int[][] RANGES = {{0, 59}, {0, 59}, {0, 23}, {1, 31}, {1, 12}, {1, 7}, {1970, 2199}};

    private final BitSet[] fields = new BitSet[RANGES.length];

    Cron(String expression) {
        String[] parts = expression.trim().split("\\s+");
        if (parts.length < 6 || parts.length > 7) {
            throw new IllegalArgumentException("A cron expression has 6 or 7 fields: " + expression);
        }
        for (int i = 0; i < RANGES.length; i++) {
            fields[i] = field(i < parts.length ? parts[i] : "*", RANGES[i][0], RANGES[i][1]);
        }
    }

    private static BitSet field(String text, int min, int max) {
        BitSet set = new BitSet();
        for (String part : text.split(",")) {
            String[] step = part.split("/", 2);
            int from = min;
            int to = max;
            if (!step[0].equals("*") && !step[0].equals("?")) {
                String[] range = step[0].split("-", 2);
                // Names such as MON or JAN and the signs L, W and # are not read here and fail to
                // parse; Quartz accepts them.
                from = Integer.parseInt(range[0]);
                to = range.length > 1 ? Integer.parseInt(range[1]) : step.length > 1 ? max : from;
            }
            if (from < min || to > max || from > to) {
                throw new IllegalArgumentException("Out of range " + min + "-" + max + ": " + part);
            }
            for (int v = from; v <= to; v += step.length > 1 ? Integer.parseInt(step[1]) : 1) {
                set.set(v);
            }
        }
        return set;
    }

    /** The first time after the given one that the expression names; null when there is none within a hundred years. */
    ZonedDateTime next(ZonedDateTime after) {
        ZonedDateTime t = after.truncatedTo(ChronoUnit.MINUTES);
        while (t.isBefore(after.plusYears(100))) {
            if (!fields[3].get(t.getDayOfMonth()) || !fields[4].get(t.getMonthValue())
                    || !fields[5].get(t.getDayOfWeek().getValue() % 7 + 1) || !fields[6].get(t.getYear())) {
                t = t.truncatedTo(ChronoUnit.DAYS).plusDays(1);
                continue;
            }
            if (fields[1].get(t.getMinute()) && fields[2].get(t.getHour())) {
                for (int s = fields[0].nextSetBit(0); s >= 0; s = fields[0].nextSetBit(s + 1)) {
                    if (t.withSecond(s).isAfter(after)) {
                        return t.withSecond(s);
                    }
                }
            }
            t = t.plusMinutes(1);
        }
        return null;
    }
}
