/*
 * Models a half-open time range and splits a span into consecutive ranges whose length is written
 * as a count plus a unit. Length parses that text and steps a Date forward with Calendar.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One subscription period, from start (inclusive) to end (exclusive).
 */
public class Period {
    public final Date start;
    public final Date end;

    public Period(Date start, Date end) {
        this.start = start;
        this.end = end;
    }

    /**
     * The periods of the given length that follow each other from start until one reaches past
     * until; at least one. Example: start 1 Jan, until 20 Feb, "1m" gives 1 Jan-1 Feb, 1 Feb-1
     * Mar. An unknown length gives one period from start to until.
     */
    public static List<Period> calculate(Date start, Date until, String length) {
        List<Period> periods = new ArrayList<>();
        // A null, malformed or zero-count length makes parse return null, so the span stays whole.
        Length l = Length.parse(length);
        if (l == null) {
            periods.add(new Period(start, until));
            return periods;
        }
        Date from = start;
        // The do-while always adds one period, so a start on or after until still yields one
        // period, and the last period may end after until.
        do {
            Date to = l.addTo(from);
            periods.add(new Period(from, to));
            from = to;
        } while (from.before(until));
        return periods;
    }

    @Override
    public String toString() {
        return "Period{" + start + " - " + end + "}";
    }

    /** A length such as "14d", "1w", "3m" or "1y". */
    static class Length {
        final int count;
        final char unit;

        private Length(int count, char unit) {
            this.count = count;
            this.unit = unit;
        }

        static Length parse(String s) {
            // Accepts one or more digits followed by one unit letter, ignoring surrounding blanks
            // and case; for example, " 3M " parses as count 3 with unit m.
            if (s == null || !s.trim().toLowerCase(Locale.ROOT).matches("\\d+[dwmy]")) {
                return null;
            }
            String t = s.trim().toLowerCase(Locale.ROOT);
            int count = Integer.parseInt(t.substring(0, t.length() - 1));
            return count > 0 ? new Length(count, t.charAt(t.length() - 1)) : null;
        }

        /**
         * Steps in the default time zone; month and year steps keep the day of month where it
         * exists, so 31 Jan plus 1m gives the last day of February.
         */
        Date addTo(Date date) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            switch (unit) {
                case 'd': cal.add(Calendar.DAY_OF_YEAR, count); break;
                case 'w': cal.add(Calendar.DAY_OF_YEAR, count * 7); break;
                case 'm': cal.add(Calendar.MONTH, count); break;
                default: cal.add(Calendar.YEAR, count); break;
            }
            return cal.getTime();
        }
    }
}
