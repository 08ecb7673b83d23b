/*
 * Converts between ISO 8601 date and time text and java.util Date values or millisecond times of
 * day. Parsing starts in a public parse method and moves into a string parser. That parser first
 * rejects any character outside a fixed symbol map. It then picks a form by hyphens, colons,
 * length and the position of W or '-', and sets the fields that form carries on a cleared,
 * zoneless Calendar from getEmptyDate; date-time parsers split at T and copy time fields into the
 * date calendar. The public methods then apply the default zone or the written zone and return a
 * Date or millis, using Long.MIN_VALUE when a parser returned null. Formatting loads a full
 * Calendar from a Date or millis, and private formatters choose the output form from which fields
 * are set.
 */
package com.zalnoren.mbs.impl.services.upnp.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public final class ISO8601 {
    /**
     * No instances are made; every member is static and the only mutable-looking state is filled
     * once in the static block.
     */
    private ISO8601() {
    }

    /**
     * Acts as a set of the characters checkDate accepts: each key maps to itself and only presence
     * is tested. It ends up holding 18 entries: eight symbols plus ten digits.
     */
    private static Map simbolSet = new HashMap(18, 1);

    private static final String TIME_SEPARATOR = "T";

    private static final String TIME_SEPARATOR_LOW = "t";

    private static final String WEEK_SEPARATOR = "W";

    private static final char C_WEEK_SEPARATOR = 'W';

    private static final char C_WEEK_SEPARATOR_LOW = 'w';

    private static final String UTC_MODIFIER = "Z";

    private static final String DASH = "-";

    private static final char C_DASH = '-';

    private static final String PLUS = "+";

    private static final String COLON = ":";

    private static final String COMMA = ",";

    private static final String DOT = ".";

    static {
        // Symbols come first, then the digits 0-9 below. A character missing from this map makes
        // checkDate throw before any parsing starts.
        simbolSet.put(TIME_SEPARATOR, TIME_SEPARATOR);
        simbolSet.put(WEEK_SEPARATOR, WEEK_SEPARATOR);
        simbolSet.put(UTC_MODIFIER, UTC_MODIFIER);
        simbolSet.put(DASH, DASH);
        simbolSet.put(PLUS, PLUS);
        simbolSet.put(COLON, COLON);
        simbolSet.put(COMMA, COMMA);
        simbolSet.put(DOT, DOT);
        String tmp = null;
        tmp = String.valueOf('1');
        simbolSet.put(tmp, tmp);
        tmp = String.valueOf('2');
        simbolSet.put(tmp, tmp);
        tmp = String.valueOf('3');
        simbolSet.put(tmp, tmp);
        tmp = String.valueOf('4');
        simbolSet.put(tmp, tmp);
        tmp = String.valueOf('5');
        simbolSet.put(tmp, tmp);
        tmp = String.valueOf('6');
        simbolSet.put(tmp, tmp);
        tmp = String.valueOf('7');
        simbolSet.put(tmp, tmp);
        tmp = String.valueOf('8');
        simbolSet.put(tmp, tmp);
        tmp = String.valueOf('9');
        simbolSet.put(tmp, tmp);
        tmp = String.valueOf('0');
        simbolSet.put(tmp, tmp);
    }

    /**
     * Zone used to read or write calendars that carry no parsed zone, so their fields come back
     * exactly as parsed.
     */
    private static final TimeZone GMT = TimeZone.getTimeZone("GMT+00.00");

    /**
     * Captured once at class load, so a later change of the JVM default zone is not seen by any
     * method here.
     */
    private static final TimeZone DEFAULT_TZ = TimeZone.getDefault();

    private static final int MILLIS_PER_SECOND = 1000;

    private static final int SECONDS_PER_MINUTE = 60;

    /**
     * 86,400,000 ms; adjustMillisInDay wraps values into this range.
     */
    private static final int MILLIS_PER_24_HOURS = 24 * 60 * 60 * 1000;

    /**
     * Multiplier that turns thousandths of an hour into minutes, or thousandths of a minute into
     * seconds. For example, 500 * 0.06 = 30.
     */
    private static final float MINUTE_ = 0.06F;

    /**
     * Parses a date-only string. If the parser matches no branch and returns null, the result is
     * Date(Long.MIN_VALUE). Bad characters and non-digits still throw IllegalArgumentException or
     * NumberFormatException, since nothing here catches them.
     */
    public static java.util.Date parseDate(String date) {
        Calendar cl = parseDateToCalendar(date);
        if (cl == null)
            return new Date(Long.MIN_VALUE);
        // Giving the zoneless calendar the default zone makes the parsed fields count as local
        // wall-clock values when getTime computes the instant. Unset fields keep their cleared
        // values, so a bare year gives local midnight on the first day of that year.
        cl.setTimeZone(DEFAULT_TZ);
        return cl.getTime();
    }

    public static java.util.Date parseDateTime(String dateTime) {
        Calendar cl = parseDateTimeToCalendar(dateTime);
        if (cl == null)
            return new Date(Long.MIN_VALUE);
        // As in parseDate, date and time fields are read as local time, because
        // parseDateTimeToCalendar leaves the zone null.
        cl.setTimeZone(DEFAULT_TZ);
        return cl.getTime();
    }

    /**
     * No zone is set here: parseDateTimeTZToCalendar already gave the calendar either the written
     * offset or the default zone.
     */
    public static java.util.Date parseDateTimeTZ(String dateTimeTZ) {
        Calendar cl = parseDateTimeTZToCalendar(dateTimeTZ);
        if (cl == null)
            return new Date(Long.MIN_VALUE);
        return cl.getTime();
    }

    /**
     * Returns the time of day in the default zone as millis in 0..86,399,999. For example,
     * "12:00:00+02:00" is 36,000,000 ms GMT on the cleared epoch day, and in a UTC+1 zone without
     * DST this becomes 39,600,000 (11:00).
     */
    public static Long parseTimeTZ(String timeTZ) {
        Calendar cl = parseTimeTZToCalendar(timeTZ);
        if (cl == null)
            return new Long(Long.MIN_VALUE);
        if (cl.getTimeZone() == null)
            cl.setTimeZone(DEFAULT_TZ); // without a zone the time is local, as in parseDateTime

        //day time, adjusted to the default time zone
        return new Long(adjustToDefaultTimeZone(cl.getTimeInMillis()));
    }

    /**
     * Reading the zoneless fields in GMT on the cleared epoch day makes getTimeInMillis equal to
     * milliseconds since midnight. Unparsed fields count as zero, so "01:02:03" gives 3,723,000.
     */
    public static Long parseTime(String time) {
        Calendar cl = parseTimeToCalendar(time);
        if (cl == null)
            return new Long(Long.MIN_VALUE);
        cl.setTimeZone(GMT);
        return new Long(cl.getTimeInMillis());
    }

    /**
     * Renders a millisecond time of day read in GMT. setTimeInMillis recomputes every field, so
     * timeToString sees hour, minute and second all set and writes hhmmss. For example, 3,723,000
     * becomes "010203".
     */
    public static String timeToString(long time) {
        Calendar cl = getEmptyDate();
        cl.setTimeZone(GMT);
        cl.set(Calendar.AM_PM, 0);
        cl.setTimeInMillis(time);
        return timeToString(cl);
    }

    /**
     * Inverse of parseTimeTZ: the input is a time of day in the default zone. adjustToGTM turns it
     * into GMT millis, so the default-zone calendar shows the same local clock time, followed by
     * its offset. For example, 39,600,000 in a UTC+1 zone gives "110000+01:00".
     */
    public static String timeTZToString(long timeTZ) {
        Calendar cl = getEmptyDate();
        cl.setTimeZone(DEFAULT_TZ);
        cl.set(Calendar.AM_PM, 0);
        cl.setTimeInMillis(adjustToGTM(timeTZ));
        return timeTZToString(cl);
    }

    /**
     * All fields are computed from the Date, so the output is YYYYMMDD, then T, then hhmmss, then
     * the default zone's offset as a sign and hh:mm for that instant.
     */
    public static String dateTimeTZToString(java.util.Date dateTimeTZ) {
        Calendar cl = getEmptyDate();
        cl.setTimeZone(DEFAULT_TZ);
        cl.set(Calendar.AM_PM, 0);
        cl.setTime(dateTimeTZ);
        return dateTimeTZToString(cl);
    }

    /**
     * After setTime every date field is set, so dateToString takes its first branch and always
     * writes basic YYYYMMDD in the default zone.
     */
    public static String dateToString(java.util.Date date) {
        Calendar cl = getEmptyDate();
        cl.setTimeZone(DEFAULT_TZ);
        cl.set(Calendar.AM_PM, 0);
        cl.setTime(date);
        return dateToString(cl);
    }

    /**
     * Writes YYYYMMDD, T and hhmmss in the default zone with no offset suffix.
     */
    public static String dateTimeToString(java.util.Date dateTime) {
        Calendar cl = getEmptyDate();
        cl.setTimeZone(DEFAULT_TZ);
        cl.set(Calendar.AM_PM, 0);
        cl.setTime(dateTime);
        return dateTimeToString(cl);
    }

    /**
     * From GMT time calculates the time in the default time zone of the VM. The
     * result is the time in millis in a 24 hours cycle.
     * @param millisInGMT the time to adjust, in GMT
     * @return the adjusted time
     */
    private static long adjustToDefaultTimeZone(long millisInGMT) {
        // The calendar only serves to report the DST offset in force at the given instant. For the
        // times parseTimeTZ passes in, that instant lies on the cleared epoch day.
        Calendar calendar = getEmptyDate();
        calendar.setTimeZone(DEFAULT_TZ);
        calendar.setTimeInMillis(millisInGMT);
        // Adds the raw offset plus DST, then wraps into one day. For example, 36,000,000 (10:00
        // GMT) in a UTC+1 zone without DST gives 39,600,000; 23:30 GMT gives 84,600,000 +
        // 3,600,000, which wraps to 1,800,000.
        return adjustMillisInDay(millisInGMT + (DEFAULT_TZ.getRawOffset() + calendar.get(Calendar.DST_OFFSET)));
    }

    /**
     * This is the reverse operation to adjustToDefaultTimeZone.
     * Can be used to get a day time, in default time zone, of the VM
     * to its equivalent in GMT.
     * @see <code>adjustToDefaultTimeZone</code>
     * @param millisInDefault the time, represented in a time of a default time zone
     * @return the time in GMT
     */
    private static long adjustToGTM(long millisInDefault) {
        // Builds the local clock time on the cleared epoch date in the default zone, so that
        // DST_OFFSET is the offset for that local time rather than for a GMT instant.
        Calendar calendar = getEmptyDate();
        calendar.setTimeZone(DEFAULT_TZ);
        long tmpTime = millisInDefault;
        // Peels off milliseconds, seconds, minutes and hours by repeated remainder and division.
        // For example, 39,600,000 gives 0 ms, 0 s, 0 min and hour 11.
        calendar.set(Calendar.MILLISECOND, (int) (tmpTime % MILLIS_PER_SECOND));
        tmpTime /= MILLIS_PER_SECOND;
        calendar.set(Calendar.SECOND, (int) (tmpTime % SECONDS_PER_MINUTE));
        tmpTime /= SECONDS_PER_MINUTE;
        calendar.set(Calendar.MINUTE, (int) (tmpTime % SECONDS_PER_MINUTE));
        tmpTime /= SECONDS_PER_MINUTE;
        calendar.set(Calendar.HOUR_OF_DAY, (int) (tmpTime % SECONDS_PER_MINUTE));

        // Subtracting raw plus DST offset undoes adjustToDefaultTimeZone. In UTC+1, 39,600,000
        // gives 36,000,000, and 00:30 local (1,800,000) goes negative and wraps to 84,600,000,
        // i.e. 23:30 GMT.
        return adjustMillisInDay(millisInDefault - (DEFAULT_TZ.getRawOffset() + calendar.get(Calendar.DST_OFFSET)));
    }

    private static long adjustMillisInDay(long millis) {
        // Java's % keeps the sign of the dividend, so a negative remainder is moved up by one day.
        // For example, -3,600,000 becomes 82,800,000, which keeps every result in 0..86,399,999.
        long adjustedTime = millis % MILLIS_PER_24_HOURS;
        return (adjustedTime < 0) ? (MILLIS_PER_24_HOURS + adjustedTime) : adjustedTime;
    }

    /**
     * Picks one date form by whether hyphens appear, how many lead, the length and fixed positions
     * of W or '-'. It sets only that form's fields, and one- and two-digit years are stored as
     * written with no century added. Some unmatched lengths throw IllegalArgumentException; others
     * fall through and return null.
     */
    private static Calendar parseDateToCalendar(String date) throws IllegalArgumentException {
        Calendar result = null;
        // Null is tested before toCharArray, so both null and "" give IllegalArgumentException
        // rather than a NullPointerException.
        if (date == null || date.length() <= 0)
            throw new IllegalArgumentException("Nothing to parse");
        int day, month, year, length;
        char[] tmp = date.toCharArray();
        length = tmp.length;
        // Runs before any branch, so a letter other than T, W or Z throws IllegalArgumentException
        // naming its position.
        checkDate(tmp);
        // Any hyphen anywhere selects the extended forms; without one the basic forms below are
        // chosen purely by length.
        if (hasHyphens(tmp)) {
            //extended format
            int hc = leadingHyphens(tmp);
            // hc counts leading hyphens. Zero means hyphens appear only inside the text, as in
            // YYYY-MM-DD; 1 to 3 mark the truncated forms that omit the year or more.
            if (hc > 0) {
                // Three hyphens: only a day of month. For example, "---15" sets DAY_OF_MONTH 15
                // and leaves month and year unset, so dateToString writes it back as ---DD.
                if (hc == 3) {
                    //day of month
                    if (tmp.length != 5) {
                        //---DD
                        throw new IllegalArgumentException("illegal date format");
                    }
                    day = parseInt(tmp, 3, 2);
                    result = getEmptyDate();
                    result.set(Calendar.DAY_OF_MONTH, day);
                } else {
                    // Two hyphens: month with or without day. Lengths other than 4, 6 or 7 leave
                    // result null.
                    if (hc == 2) {
                        //month, optionally with day
                        if (length == 6) {
                            //--MMDD
                            month = parseInt(tmp, 2, 2);
                            day = parseInt(tmp, 4, 2);
                            result = getEmptyDate();
                            // Calendar months start at 0, so a written 03 is stored as 2;
                            // dateToString adds 1 back when formatting.
                            result.set(Calendar.MONTH, month - 1);
                            result.set(Calendar.DAY_OF_MONTH, day);
                        } else if (length == 7) {
                            //--MM-DD
                            month = parseInt(tmp, 2, 2);
                            day = parseInt(tmp, 5, 2);
                            result = getEmptyDate();
                            result.set(Calendar.MONTH, month - 1);
                            result.set(Calendar.DAY_OF_MONTH, day);
                        } else if (length == 4) {
                            //--MM
                            month = parseInt(tmp, 2, 2);
                            result = getEmptyDate();
                            result.set(Calendar.MONTH, month - 1);
                        }
                    } else {
                        if (hc == 1) {
                            // isWeek scans the whole string for W, which separates the week forms
                            // from -YYMM and -YY-MM. A week form whose length is not 4, 5, 6 or 8
                            // leaves result null.
                            if (isWeek(tmp)) {
                                //Week day or week
                                if (length == 8) {
                                    //-Y-Www-D
                                    year = parseInt(tmp, 1, 1);
                                    // For "-5-W12-3" this reads year 5, week 12 and ISO day 3
                                    // (Wednesday), which getCalendarDayOfWeek turns into Calendar
                                    // day 4.
                                    int w = parseInt(tmp, 4, 2);
                                    day = parseInt(tmp, 7, 1);
                                    result = getEmptyDate();
                                    result.set(Calendar.YEAR, year);
                                    result.set(Calendar.WEEK_OF_YEAR, w);
                                    result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(day));
                                } else if (length == 5) {
                                    // At length 5, a W in position 1 means -WwwD (week and
                                    // weekday); otherwise the digit there is a one-digit year,
                                    // giving -YWww.
                                    if (tmp[1] == C_WEEK_SEPARATOR || tmp[1] == C_WEEK_SEPARATOR_LOW) {
                                        //-WwwD
                                        int w = parseInt(tmp, 2, 2);
                                        day = parseInt(tmp, 4, 1);
                                        result = getEmptyDate();
                                        result.set(Calendar.WEEK_OF_YEAR, w);
                                        result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(day));
                                    } else {
                                        //-YWww
                                        year = parseInt(tmp, 1, 1);
                                        int w = parseInt(tmp, 3, 2);
                                        result = getEmptyDate();
                                        result.set(Calendar.YEAR, year);
                                        result.set(Calendar.WEEK_OF_YEAR, w);
                                    }
                                } else if (length == 6) {
                                    // At length 6, a hyphen in position 2 means -Y-Www; otherwise
                                    // the form is -Www-D with the weekday after the second hyphen.
                                    if (tmp[2] == C_DASH) {
                                        //-Y-Www
                                        year = parseInt(tmp, 1, 1);
                                        int w = parseInt(tmp, 4, 2);
                                        result = getEmptyDate();
                                        result.set(Calendar.YEAR, year);
                                        result.set(Calendar.WEEK_OF_YEAR, w);
                                    } else {
                                        //-Www-D
                                        int w = parseInt(tmp, 2, 2);
                                        day = parseInt(tmp, 5, 1);
                                        result = getEmptyDate();
                                        result.set(Calendar.WEEK_OF_YEAR, w);
                                        result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(day));
                                    }
                                } else if (length == 4) {
                                    // At length 4, a hyphen in position 2 means -W-D, a weekday
                                    // alone; otherwise -Www, a week alone.
                                    if (tmp[2] == C_DASH) {
                                        //-W-D
                                        day = parseInt(tmp, 3, 1);
                                        result = getEmptyDate();
                                        result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(day));
                                    } else {
                                        //-Www
                                        int w = parseInt(tmp, 2, 2);
                                        result = getEmptyDate();
                                        result.set(Calendar.WEEK_OF_YEAR, w);
                                    }
                                }
                            } else {
                                if (length == 5 || length == 6) {
                                    //-YYMM or -YY-MM
                                    year = parseInt(tmp, 1, 2);
                                    // The month is taken from the last two characters, so the same
                                    // call serves -YYMM (offset 3) and -YY-MM (offset 4). For
                                    // example, "-0305" gives year 3 and month index 4.
                                    month = parseInt(tmp, length - 2, 2);
                                    result = getEmptyDate();
                                    result.set(Calendar.YEAR, year);
                                    result.set(Calendar.MONTH, month - 1);
                                } else {
                                    throw new IllegalArgumentException("illegal date format");
                                }
                            }
                        }
                    }
                }
            } else {
                // With no leading hyphen, the length and the characters at fixed positions tell
                // the extended forms apart.
                if (length == 10) {
                    if (tmp[5] == C_WEEK_SEPARATOR || tmp[5] == C_WEEK_SEPARATOR_LOW) {
                        //YYYY-Www-D
                        year = parseInt(tmp, 0, 4);
                        int w = parseInt(tmp, 6, 2);
                        day = parseInt(tmp, 9, 1);
                        result = getEmptyDate();
                        result.set(Calendar.YEAR, year);
                        result.set(Calendar.WEEK_OF_YEAR, w);
                        result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(day));
                    } else {
                        //YYYY-MM-DD
                        year = parseInt(tmp, 0, 4);
                        month = parseInt(tmp, 5, 2);
                        day = parseInt(tmp, 8, 2);
                        result = getEmptyDate();
                        result.set(Calendar.YEAR, year);
                        result.set(Calendar.MONTH, month - 1);
                        result.set(Calendar.DAY_OF_MONTH, day);
                    }
                } else if (length == 8) {
                    // At length 8 the tests run in order: W at 3, hyphen at 2, W at 5, hyphen at
                    // 4. A string matching none of them leaves result null.
                    if (tmp[3] == C_WEEK_SEPARATOR || tmp[3] == C_WEEK_SEPARATOR_LOW) {
                        //YY-Www-D
                        year = parseInt(tmp, 0, 2);
                        int w = parseInt(tmp, 4, 2);
                        day = parseInt(tmp, 7, 1);
                        result = getEmptyDate();
                        result.set(Calendar.YEAR, year);
                        result.set(Calendar.WEEK_OF_YEAR, w);
                        result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(day));
                    } else {
                        if (tmp[2] == C_DASH) {
                            //YY-MM-DD
                            year = parseInt(tmp, 0, 2);
                            month = parseInt(tmp, 3, 2);
                            day = parseInt(tmp, 6, 2);
                            result = getEmptyDate();
                            result.set(Calendar.YEAR, year);
                            result.set(Calendar.MONTH, month - 1);
                            result.set(Calendar.DAY_OF_MONTH, day);
                        } else if (tmp[5] == C_WEEK_SEPARATOR || tmp[5] == C_WEEK_SEPARATOR_LOW) {
                            //YYYY-Www
                            year = parseInt(tmp, 0, 4);
                            int w = parseInt(tmp, 6, 2);
                            result = getEmptyDate();
                            result.set(Calendar.YEAR, year);
                            result.set(Calendar.WEEK_OF_YEAR, w);
                        } else if (tmp[4] == C_DASH) {
                            //YYYY-DDD
                            year = parseInt(tmp, 0, 4);
                            // The three digits after the hyphen are a day of the year. For
                            // example, 123 sets DAY_OF_YEAR 123 and leaves month and day of month
                            // unset.
                            day = parseInt(tmp, 5, 3);
                            result = getEmptyDate();
                            result.set(Calendar.YEAR, year);
                            result.set(Calendar.DAY_OF_YEAR, day);
                        }
                    }
                } else if (length == 7) {
                    //YYYY-MM
                    year = parseInt(tmp, 0, 4);
                    month = parseInt(tmp, 5, 2);
                    result = getEmptyDate();
                    result.set(Calendar.YEAR, year);
                    result.set(Calendar.MONTH, month - 1);
                } else if (length == 6) {
                    //YY-DDD
                    year = parseInt(tmp, 0, 2);
                    // YY-DDD: two-digit year stored as written, followed by a three-digit day of
                    // year.
                    day = parseInt(tmp, 3, 3);
                    result = getEmptyDate();
                    result.set(Calendar.YEAR, year);
                    result.set(Calendar.DAY_OF_YEAR, day);
                } else {
                    // Other lengths that contain inner hyphens are rejected here, unlike the basic
                    // branch below, which returns null for unknown lengths.
                    throw new IllegalArgumentException("illegal date format");
                }
            }
        } else {
            //basic format
            if (length == 8) {
                // At length 8 a W in position 4 separates YYYYWwwD from YYYYMMDD, since both have
                // eight characters.
                if (tmp[4] == C_WEEK_SEPARATOR || tmp[4] == C_WEEK_SEPARATOR_LOW) {
                    //YYYYWwwD
                    year = parseInt(tmp, 0, 4);
                    int w = parseInt(tmp, 5, 2);
                    day = parseInt(tmp, 7, 1);
                    result = getEmptyDate();
                    result.set(Calendar.YEAR, year);
                    result.set(Calendar.WEEK_OF_YEAR, w);
                    result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(day));
                } else {
                    //YYYYMMDD
                    year = parseInt(tmp, 0, 4);
                    month = parseInt(tmp, 4, 2);
                    day = parseInt(tmp, 6, 2);
                    result = getEmptyDate();
                    result.set(Calendar.YEAR, year);
                    result.set(Calendar.MONTH, month - 1);
                    result.set(Calendar.DAY_OF_MONTH, day);
                }
            } else if (length == 7) {
                // At length 7 a W in position 4 separates a year with a week from a year with a
                // three-digit day of year.
                if (tmp[4] == C_WEEK_SEPARATOR || tmp[4] == C_WEEK_SEPARATOR_LOW) {
                    //YYYYWww
                    year = parseInt(tmp, 0, 4);
                    int w = parseInt(tmp, 5, 2);
                    result = getEmptyDate();
                    result.set(Calendar.YEAR, year);
                    result.set(Calendar.WEEK_OF_YEAR, w);
                } else {
                    //YYYYDDD
                    year = parseInt(tmp, 0, 4);
                    day = parseInt(tmp, 4, 3);
                    result = getEmptyDate();
                    result.set(Calendar.YEAR, year);
                    result.set(Calendar.DAY_OF_YEAR, day);
                }
            } else if (length == 6) {
                // At length 6 a W in position 2 separates YYWwwD from YYMMDD.
                if (tmp[2] == C_WEEK_SEPARATOR || tmp[2] == C_WEEK_SEPARATOR_LOW) {
                    //YYWwwD
                    year = parseInt(tmp, 0, 2);
                    int w = parseInt(tmp, 3, 2);
                    day = parseInt(tmp, 5, 1);
                    result = getEmptyDate();
                    result.set(Calendar.YEAR, year);
                    result.set(Calendar.WEEK_OF_YEAR, w);
                    result.set(Calendar.DAY_OF_WEEK, getCalendarDayOfWeek(day));
                } else {
                    //YYMMDD
                    year = parseInt(tmp, 0, 2);
                    month = parseInt(tmp, 2, 2);
                    day = parseInt(tmp, 4, 2);
                    result = getEmptyDate();
                    result.set(Calendar.YEAR, year);
                    result.set(Calendar.MONTH, month - 1);
                    result.set(Calendar.DAY_OF_MONTH, day);
                }
            } else if (length == 5) {
                //YYDDD
                year = parseInt(tmp, 0, 2);
                // YYDDD: two-digit year followed by a three-digit day of year.
                day = parseInt(tmp, 2, 3);
                result = getEmptyDate();
                result.set(Calendar.YEAR, year);
                result.set(Calendar.DAY_OF_YEAR, day);
            } else if (length == 4) {
                //YYYY
                year = parseInt(tmp, 0, 4);
                result = getEmptyDate();
                result.set(Calendar.YEAR, year);
            } else if (length == 2) {
                //YY
                year = parseInt(tmp, 0, 2);
                result = getEmptyDate();
                result.set(Calendar.YEAR, year);
            }
        }
        // Null here means no form matched. The public parse methods turn that into
        // Date(Long.MIN_VALUE), while parseDateTimeToCalendar and parseDateTimeTZToCalendar go on
        // to use the value.
        return result;
    }

    /**
     * Returns instance of Calendar with all fields cleared and time zone set to <code>null</code>
     * This is useful when the Calendar is used in parsing to store the parsed data and
     * the <code>set</code> method is used to set different fields.
     * @return the calendar object with time zone set to <code>null</code>
     */
    private static Calendar getEmptyDate() {
        Calendar result = Calendar.getInstance();
        // clear() unsets every field and the time. Later set calls then mark only the parsed
        // fields, and the formatters pick their output form from exactly those isSet flags.
        result.clear();
        // Callers test getTimeZone() == null to know no zone was written, and then choose GMT or
        // the default zone themselves.
        result.setTimeZone(null);
        // ISO 8601 weeks
        result.setFirstDayOfWeek(Calendar.MONDAY);
        // With Monday first and at least four days required, week 1 is the week that holds the
        // year's first Thursday.
        result.setMinimalDaysInFirstWeek(4);
        return result;
    }

    private static Calendar parseDateTimeToCalendar(String date) throws IllegalArgumentException {
        // toCharArray runs before any null test, so null input throws NullPointerException here,
        // not IllegalArgumentException.
        checkDate(date.toCharArray());
        int separatorIndex;
        String d, t;
        Calendar result, time;
        // Searches for T first and then t; with neither, the whole text is a date and the result
        // carries no time fields.
        if ((((separatorIndex = date.indexOf(TIME_SEPARATOR)) == -1) && (separatorIndex = date.indexOf(TIME_SEPARATOR_LOW)) == -1)) {
            result = parseDateToCalendar(date);
        } else {
            // Splits at the first separator: the date part goes to parseDateToCalendar and the
            // remainder to parseTimeToCalendar.
            d = date.substring(0, separatorIndex);
            t = date.substring(separatorIndex + 1);
            result = parseDateToCalendar(d);
            time = parseTimeToCalendar(t);
            // parseTimeToCalendar returns a zoneless calendar, and GMT lets get return the fields
            // as they were written.
            if (time.getTimeZone() == null)
                time.setTimeZone(GMT);
            // isSet is tested before get. However, the first get completes the calendar and marks
            // every field set, so once any of hour, minute or second was parsed, the later checks
            // also pass. The remaining fields are then copied as zero; milliseconds are never
            // copied.
            if (time.isSet(Calendar.HOUR_OF_DAY)) {
                result.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
            }
            if (time.isSet(Calendar.MINUTE)) {
                result.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
            }
            if (time.isSet(Calendar.SECOND)) {
                result.set(Calendar.SECOND, time.get(Calendar.SECOND));
            }
            // The result keeps its null zone, so parseDateTime decides that the fields are read in
            // the default zone.
            time.setTimeZone(null);
        }
        return result;
    }

    private static Calendar parseDateTimeTZToCalendar(String date) throws IllegalArgumentException {
        Calendar result = null;
        int separatorIndex;
        String d, t;
        Calendar time;
        // A zoned date-time must contain a separator; a date without a time is rejected here,
        // unlike parseDateTimeToCalendar.
        if ((((separatorIndex = date.indexOf(TIME_SEPARATOR)) == -1) && (separatorIndex = date.indexOf(TIME_SEPARATOR_LOW)) == -1))
            throw new IllegalArgumentException("Invlaid date string: " + date);
        // With a second T, the first index no longer equals the last index of T, and the last
        // index of t is -1, so both comparisons differ and the string is rejected.
        if (separatorIndex != date.lastIndexOf(TIME_SEPARATOR) && separatorIndex != date.lastIndexOf(TIME_SEPARATOR_LOW))
            throw new IllegalArgumentException("Invlaid date string: " + date);
        t = date.substring(separatorIndex + 1);
        d = date.substring(0, separatorIndex);
        result = parseDateToCalendar(d);
        // The time part may end in Z, +hh:mm or -hh:mm; parseTimeTZToCalendar turns that into the
        // calendar's zone.
        time = parseTimeTZToCalendar(t);
        boolean tzMissing = false;
        // GMT is set only so that get reads the time fields back unchanged; the flag records that
        // the default zone must be used afterwards.
        if (time.getTimeZone() == null) {
            time.setTimeZone(GMT);
            tzMissing = true;
        }
        // As in parseDateTimeToCalendar, the first get marks every field set, so later checks copy
        // zeros for unparsed minute or second.
        if (time.isSet(Calendar.HOUR_OF_DAY)) {
            result.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        }
        if (time.isSet(Calendar.MINUTE)) {
            result.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        }
        if (time.isSet(Calendar.SECOND)) {
            result.set(Calendar.SECOND, time.get(Calendar.SECOND));
        }
        if (tzMissing)
            time.setTimeZone(DEFAULT_TZ); // without a zone the date-time is local, as in parseDateTime
        // Date and time fields of result are both interpreted in this zone. For example, 10:00:00
        // with +02:00 yields the instant 08:00 UTC on that date.
        result.setTimeZone(time.getTimeZone());
        return result;
    }

    /**
     * Splits off a decimal fraction, then picks a form by colons, length and leading hyphens. The
     * fraction's meaning depends on the last unit written: milliseconds after seconds, seconds
     * after minutes, minutes after hours.
     */
    private static Calendar parseTimeToCalendar(String time) throws IllegalArgumentException {
        Calendar result = null;
        char[] tmp = time.toCharArray();
        int length = tmp.length;
        checkDate(tmp);

        int index = 0, h, m, s, sub;
        String subPart = null;
        // The comma split runs first and the dot search then runs on the already trimmed text, so
        // the fraction is whatever follows the separator that is found last.
        if (((index = time.indexOf(COMMA)) != -1)) {
            subPart = time.substring(index + 1);
            time = time.substring(0, index);
            tmp = time.toCharArray();
            length = tmp.length;
        }
        if (((index = time.indexOf(DOT)) != -1)) {
            subPart = time.substring(index + 1);
            time = time.substring(0, index);
            tmp = time.toCharArray();
            length = tmp.length;
        }
        if (subPart != null) {
            // Pads or cuts the fraction to exactly three digits, so sub is in thousandths. For
            // example, "5" becomes "500" and "12345" becomes "123".
            subPart = (subPart + "00").substring(0, 3); // thousandths
        }
        // Colons mark the extended forms; only lengths 8, 5 and a 6-character -mm:ss are accepted.
        if (hasColons(tmp)) {
            if (length == 8) {
                //long format - hh:mm:ss
                h = parseInt(tmp, 0, 2);
                m = parseInt(tmp, 3, 2);
                s = parseInt(tmp, 6, 2);
                sub = 0;
                if (subPart != null) {
                    // Here the fraction belongs to the seconds, so thousandths map straight to
                    // milliseconds; ",25" gives 250 ms.
                    sub = parseInt(subPart.toCharArray(), 0, subPart.length());
                }
                result = getEmptyDate();
                result.set(Calendar.HOUR_OF_DAY, h);
                result.set(Calendar.MINUTE, m);
                result.set(Calendar.SECOND, s);
                result.set(Calendar.MILLISECOND, sub);
            } else if (length == 5) {
                //short format hh:mm
                h = parseInt(tmp, 0, 2);
                m = parseInt(tmp, 3, 2);
                sub = 0;
                if (subPart != null) {
                    sub = parseInt(subPart.toCharArray(), 0, subPart.length());
                    if (sub > 0) {
                        // A fraction of a minute becomes whole seconds, rounded. For example,
                        // hh:mm,5 gives 500 * 0.06 + 0.5 = 30.5, truncated to 30 seconds;
                        // milliseconds stay unset.
                        sub = (int) (sub * MINUTE_ + 0.5f);
                    }
                }

                result = getEmptyDate();
                result.set(Calendar.HOUR_OF_DAY, h);
                result.set(Calendar.MINUTE, m);
                result.set(Calendar.SECOND, sub);
            } else if (length == 6) {
                // A hyphen in place of the hour marks -mm:ss. Hour stays unset, so timeToString
                // writes it back as -mmss.
                if (tmp[0] == C_DASH) {
                    //-mm:ss
                    m = parseInt(tmp, 1, 2);
                    s = parseInt(tmp, 4, 2);

                    result = getEmptyDate();
                    sub = 0;
                    if (subPart != null) {
                        sub = parseInt(subPart.toCharArray(), 0, subPart.length());
                    }
                    result.set(Calendar.MINUTE, m);
                    result.set(Calendar.SECOND, s);
                    result.set(Calendar.MILLISECOND, sub);
                } else
                    throw new IllegalArgumentException("Invalid Time: " + time);
            } else {
                // Colon strings of any other length, for example hh:mm:s, are rejected.
                throw new IllegalArgumentException("Invalid Time: " + time);
            }

        } else {
            // Without colons, length and a leading hyphen decide between hhmmss, hhmm, --ss, -mmss
            // and hh.
            if (length == 6) {
                //short format hhmmss
                h = parseInt(tmp, 0, 2);
                m = parseInt(tmp, 2, 2);
                s = parseInt(tmp, 4, 2);

                result = getEmptyDate();
                sub = 0;
                if (subPart != null) {
                    sub = parseInt(subPart.toCharArray(), 0, subPart.length());
                }
                result.set(Calendar.HOUR_OF_DAY, h);
                result.set(Calendar.MINUTE, m);
                result.set(Calendar.SECOND, s);
                result.set(Calendar.MILLISECOND, sub);

            } else if (length == 4) {
                // A length-4 string is hhmm unless it starts with a hyphen. Two hyphens give --ss;
                // a single leading hyphen, as in -123, throws.
                if (tmp[0] != C_DASH) {
                    //hhmm
                    h = parseInt(tmp, 0, 2);
                    m = parseInt(tmp, 2, 2);
                    sub = 0;
                    if (subPart != null) {
                        sub = parseInt(subPart.toCharArray(), 0, subPart.length());
                        if (sub > 0) {
                            // Same minute-fraction rounding as in hh:mm: ",25" gives 250 * 0.06 +
                            // 0.5 = 15.5, truncated to 15 seconds.
                            sub = (int) (sub * MINUTE_ + 0.5f);

                        }
                    }
                    result = getEmptyDate();
                    result.set(Calendar.HOUR_OF_DAY, h);
                    result.set(Calendar.MINUTE, m);
                    result.set(Calendar.SECOND, sub);
                } else if (tmp[0] == C_DASH && tmp[1] == C_DASH) {
                    // --ss
                    s = parseInt(tmp, 2, 2);

                    result = getEmptyDate();
                    sub = 0;
                    if (subPart != null) {
                        sub = parseInt(subPart.toCharArray(), 0, subPart.length());
                    }
                    result.set(Calendar.SECOND, s);
                    result.set(Calendar.MILLISECOND, sub);
                } else
                    throw new IllegalArgumentException("Invalid Time: " + time);
            } else if (length == 5) {
                // -mmss: minutes and seconds with the hour left unset; a fraction here is
                // milliseconds.
                if (tmp[0] == C_DASH) {//-mmss
                    m = parseInt(tmp, 1, 2);
                    s = parseInt(tmp, 3, 2);

                    result = getEmptyDate();
                    sub = 0;
                    if (subPart != null) {
                        sub = parseInt(subPart.toCharArray(), 0, subPart.length());
                    }
                    result.set(Calendar.MINUTE, m);
                    result.set(Calendar.SECOND, s);
                    result.set(Calendar.MILLISECOND, sub);
                } else
                    throw new IllegalArgumentException("Invalid Time: " + time);
            } else if (length == 2) {
                //hh
                h = parseInt(tmp, 0, 2);
                sub = 0;
                if (subPart != null) {
                    sub = parseInt(subPart.toCharArray(), 0, subPart.length());
                    if (sub > 0) {
                        // A fraction of an hour becomes whole minutes. For example, "10,25" gives
                        // 250 * 0.06 + 0.5 = 15.5, truncated to 15, so the result is 10:15.
                        sub = (int) (sub * MINUTE_ + 0.5f);

                    }
                }
                result = getEmptyDate();
                result.set(Calendar.HOUR_OF_DAY, h);
                result.set(Calendar.MINUTE, sub);
            } else
                throw new IllegalArgumentException("Invalid Time: " + time);
        }

        return result;
    }

    /**
     * Looks for a zone marker in order: any plus sign, then the last hyphen past index 2, then a
     * trailing Z. Otherwise the zone stays null, and callers read null as "no zone written".
     */
    private static Calendar parseTimeTZToCalendar(String time) throws IllegalArgumentException {
        Calendar result = null;
        checkDate(time.toCharArray());

        int zoneIndex;
        String tz, tt;
        // The suffix keeps its sign and is prefixed with GMT to make a custom zone ID. For
        // example, "+02:00" becomes "GMT+02:00".
        if ((zoneIndex = time.indexOf(PLUS)) != -1) {
            tz = time.substring(zoneIndex);
            tt = time.substring(0, zoneIndex);
            result = parseTimeToCalendar(tt);
            result.setTimeZone(TimeZone.getTimeZone("GMT" + tz));
        } else if (((zoneIndex = time.lastIndexOf(C_DASH)) != -1) && zoneIndex > 2) {
            tz = time.substring(zoneIndex);
            tt = time.substring(0, zoneIndex);
            result = parseTimeToCalendar(tt);
            result.setTimeZone(TimeZone.getTimeZone("GMT" + tz));
        } else if (time.endsWith(UTC_MODIFIER)) {
            result = parseTimeToCalendar(time.substring(0, time.length() - 1));
            result.setTimeZone(GMT);
        } else {
            // No marker: the zone stays null from getEmptyDate.
            result = parseTimeToCalendar(time);
        }
        return result;
    }

    private static void checkDate(char[] date) throws IllegalArgumentException {
        for (int i = 0; i < date.length; i++) {
            char c = date[i];
            // Each character is looked up as a one-character string. The first one absent from the
            // map throws, with its position in the message; an empty array passes.
            if ((simbolSet.get(c + "")) == null)
                throw new IllegalArgumentException("Invalid simbol \"" + date[i] + "\" at position " + i);
        }
    }

    private static boolean hasHyphens(char[] date) {
        return hasChar(date, C_DASH);
    }

    private static boolean hasColons(char[] date) {
        return hasChar(date, COLON.charAt(0));
    }

    private static boolean hasChar(char[] date, char c) {
        for (int i = 0; i < date.length; i++) {
            if (date[i] == c)
                return true;
        }
        return false;
    }

    private static int leadingHyphens(char[] date) throws IllegalArgumentException {
        int count = 0;
        for (int i = 0; i < date.length; i++) {
            // Stops at the first non-hyphen. Four or more hyphens before another character throw,
            // but a string made only of hyphens returns its full length. "----" gives 4, which no
            // branch of parseDateToCalendar handles.
            if (date[i] != C_DASH)
                if (count < 4)
                    return count;
                else
                    throw new IllegalArgumentException("Invalid date: too many leading hyphens");
            count++;
        }
        return count;
    }

    /**
     * True if W or w occurs anywhere, not only at a fixed position.
     */
    private static boolean isWeek(char[] date) {
        boolean result = false;
        for (int i = 0; i < date.length; i++) {
            char c = date[i];
            if (c == C_WEEK_SEPARATOR || c == C_WEEK_SEPARATOR_LOW) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Reads exactly length characters from offset as a decimal integer, with an optional leading
     * minus. A non-digit, an empty span or an overflow throws NumberFormatException carrying the
     * whole array's text.
     */
    private static int parseInt(char[] s, int offset, int length) throws NumberFormatException {
        if (s == null || s.length == 0) {
            throw new NumberFormatException("null");
        }
        int radix = 10;
        if (radix < Character.MIN_RADIX) {
            throw new NumberFormatException("radix " + radix + " less than Character.MIN_RADIX");
        }

        if (radix > Character.MAX_RADIX) {
            throw new NumberFormatException("radix " + radix + " greater than Character.MAX_RADIX");
        }

        int result = 0;
        boolean negative = false;
        // Digits are accumulated as a negative number because the negative range is one larger, so
        // Integer.MIN_VALUE can be parsed. For example, "1234" goes -1, -12, -123, -1234 and is
        // negated on return.
        int i = offset;
        int limit;
        int multmin;
        int digit;
        int max = length + offset;
        if (max > offset) {
            if (s[offset] == '-') {
                negative = true;
                limit = Integer.MIN_VALUE;
                i++;
            } else {
                limit = -Integer.MAX_VALUE;
            }
            // multmin is the most negative value that can still be multiplied by 10 without
            // overflow; limit is the floor for the final sum.
            multmin = limit / radix;
            if (i < max) {
                digit = Character.digit(s[i++], radix);
                if (digit < 0) {
                    throw new NumberFormatException(new String(s));
                } else {
                    result = -digit;
                }
            }
            while (i < max) {
                digit = Character.digit(s[i++], radix);
                if (digit < 0) {
                    throw new NumberFormatException(new String(s));
                }
                // Rejects the digit if multiplying by 10 would pass limit.
                if (result < multmin) {
                    throw new NumberFormatException(new String(s));
                }
                result *= radix;
                // Rejects the digit if subtracting it after the multiply would pass limit.
                if (result < limit + digit) {
                    throw new NumberFormatException(new String(s));
                }
                result -= digit;
            }
        } else {
            // A length of zero or less gives max <= offset and is rejected here.
            throw new NumberFormatException(new String(s));
        }
        if (negative) {
            // A minus sign at offset 0 with no digit after it leaves i at 1 and is rejected.
            if (i > 1) {
                return result;
            } else {
                throw new NumberFormatException(new String(s));
            }
        } else {
            return -result;
        }
    }

    /**
     * Writes the most complete form the set fields allow, trying in order: full date, year-month,
     * month-day, month, day, ordinal, week forms and year. A full date is written in basic form
     * without hyphens, while partial dates use the extended hyphens needed to read them back.
     */
    private static String dateToString(Calendar main) throws IllegalArgumentException {
        StringBuffer sb = new StringBuffer(10);
        boolean zoneMissing = false;
        // A zoneless calendar gets GMT only while its fields are read. The null zone is put back
        // further down, so the caller's calendar still reads as zoneless.
        if (main.getTimeZone() == null) {
            main.setTimeZone(GMT);
            zoneMissing = true;
        }
        Calendar c = (Calendar) main.clone();

        // All flags are captured before any get, because the first get completes the calendar and
        // marks every field set.
        boolean yearSet = c.isSet(Calendar.YEAR);
        boolean monthSet = c.isSet(Calendar.MONTH);
        boolean daySet = c.isSet(Calendar.DAY_OF_MONTH);
        boolean dayOfYearSet = c.isSet(Calendar.DAY_OF_YEAR);
        boolean weekSet = c.isSet(Calendar.WEEK_OF_YEAR);
        boolean dayOfWeekSet = c.isSet(Calendar.DAY_OF_WEEK);

        // Integer.MAX_VALUE marks an unset field. The month is turned back from 0-based to
        // 1-based, and the weekday from Calendar numbering to ISO numbering.
        int y = yearSet ? c.get(Calendar.YEAR) : Integer.MAX_VALUE;
        int m = monthSet ? c.get(Calendar.MONTH) + 1 : Integer.MAX_VALUE;
        int d = daySet ? c.get(Calendar.DAY_OF_MONTH) : Integer.MAX_VALUE;
        int dy = dayOfYearSet ? c.get(Calendar.DAY_OF_YEAR) : Integer.MAX_VALUE;
        int w = weekSet ? c.get(Calendar.WEEK_OF_YEAR) : Integer.MAX_VALUE;
        int dw = dayOfWeekSet ? getISO8601DayOfWeek(c.get(Calendar.DAY_OF_WEEK)) : Integer.MAX_VALUE;

        if (zoneMissing)
            main.setTimeZone(null);

        if (yearSet && monthSet && daySet) {
            //YYYYMMDD
            appendYearZeors(sb, y);
            appendZeors(sb, m);
            appendZeors(sb, d);
            return sb.toString();
        } else if (yearSet && monthSet) {
            //YYYY-MM
            appendYearZeors(sb, y);
            sb.append(DASH);
            appendZeors(sb, m);
            return sb.toString();
        } else if (monthSet && daySet) {
            //--MMDD
            sb.append(DASH);
            sb.append(DASH);
            appendZeors(sb, m);
            appendZeors(sb, d);
            return sb.toString();
        } else if (monthSet) {
            //--MM
            sb.append(DASH);
            sb.append(DASH);
            appendZeors(sb, m);
            return sb.toString();
        } else if (daySet) {
            //---DD
            sb.append(DASH);
            sb.append(DASH);
            sb.append(DASH);
            appendZeors(sb, d);
            return sb.toString();
        } else if (yearSet && dayOfYearSet) {
            //YYYY-DDD
            appendYearZeors(sb, y);
            sb.append(DASH);
            append3Zeors(sb, dy);
            return sb.toString();
        } else if (dayOfYearSet) {
            //-DDD
            sb.append(DASH);
            append3Zeors(sb, dy);
            return sb.toString();
        } else if (yearSet && weekSet && dayOfWeekSet) {
            //YYYYWwwD
            appendYearZeors(sb, y);
            sb.append(WEEK_SEPARATOR);
            // Weeks above 53 throw instead of being written; the weekday must come out below 8,
            // which getISO8601DayOfWeek ensures for Calendar values 1 to 7.
            if (w > 53)
                throw new IllegalArgumentException("Week > 53 is illegal");
            appendZeors(sb, w);
            if (dw < 8)
                sb.append(dw);
            else
                throw new IllegalArgumentException("day of week > 7 is illegal");
            return sb.toString();
        } else if (yearSet && weekSet) {
            //YYYYWww
            appendYearZeors(sb, y);
            sb.append(WEEK_SEPARATOR);
            if (w > 53)
                throw new IllegalArgumentException("Week > 53 is illegal");
            appendZeors(sb, w);
            return sb.toString();
        } else if (yearSet) {
            //YYYY
            appendYearZeors(sb, y);
            return sb.toString();
        } else if (weekSet && dayOfWeekSet) {
            //-WwwD
            sb.append(DASH);
            sb.append(WEEK_SEPARATOR);
            if (w > 53)
                throw new IllegalArgumentException("Week > 53 is illegal");
            appendZeors(sb, w);
            if (dw < 8)
                sb.append(dw);
            else
                throw new IllegalArgumentException("day of week > 7 is illegal");
            return sb.toString();
        } else if (weekSet) {
            //-Www
            sb.append(DASH);
            sb.append(WEEK_SEPARATOR);
            if (w > 53)
                throw new IllegalArgumentException("Week > 53 is illegal");
            appendZeors(sb, w);
            return sb.toString();
        } else {
            // A calendar with none of year, month, day, day of year or week set cannot be written.
            throw new IllegalArgumentException("Error");
        }
    }

    /**
     * Pads the year to four digits: 7 becomes "0007" and 95 becomes "0095".
     */
    private static void appendYearZeors(StringBuffer sb, int y) {
        if (y < 1000) {
            sb.append(0);
            if (y < 100) {
                sb.append(0);
                if (y < 10)
                    sb.append(0);
            }
        }
        sb.append(y);

    }

    /**
     * Pads to two digits: 5 becomes "05"; values of 10 and above are written unchanged.
     */
    private static void appendZeors(StringBuffer sb, int y) {
        if (y < 10)
            sb.append(0);

        sb.append(y);
    }

    /**
     * Pads to three digits for days of year: 45 becomes "045" and 7 becomes "007".
     */
    private static void append3Zeors(StringBuffer sb, int y) {
        if (y < 100) {
            sb.append(0);
            if (y < 10)
                sb.append(0);
        }
        sb.append(y);
    }

    /**
     * Joins the date form and the time form with T. For a fully set calendar this gives YYYYMMDD,
     * T, hhmmss.
     */
    private static String dateTimeToString(Calendar c) {
        StringBuffer sb = new StringBuffer(10);
        sb.append(dateToString(c));
        sb.append(TIME_SEPARATOR);
        sb.append(timeToString(c));
        return sb.toString();
    }

    /**
     * Same as dateTimeToString, with the zone offset added after the time.
     */
    private static String dateTimeTZToString(Calendar c) {
        StringBuffer sb = new StringBuffer(10);
        sb.append(dateToString(c));
        sb.append(TIME_SEPARATOR);
        sb.append(timeTZToString(c));
        return sb.toString();
    }

    /**
     * Writes the most complete time form the set fields allow, trying hhmmss, hhmm, -mmss, -mm,
     * --ss and hh in that order; milliseconds are not written.
     */
    private static String timeToString(Calendar main) throws IllegalArgumentException {
        StringBuffer sbuff = new StringBuffer(10);

        boolean zoneMissing = false;
        // As in dateToString, GMT is given only to the clone that is read; the caller's calendar
        // gets its null zone back right away.
        if (main.getTimeZone() == null) {
            main.setTimeZone(GMT);
            zoneMissing = true;
        }
        Calendar c = (Calendar) main.clone();
        if (zoneMissing)
            main.setTimeZone(null);

        // Flags are read before any get, since get would complete the clone and mark every field
        // set.
        boolean hourSet = c.isSet(Calendar.HOUR_OF_DAY);
        boolean minuteSet = c.isSet(Calendar.MINUTE);
        boolean secondSet = c.isSet(Calendar.SECOND);

        int h = hourSet ? c.get(Calendar.HOUR_OF_DAY) : Integer.MAX_VALUE;
        int m = minuteSet ? c.get(Calendar.MINUTE) : Integer.MAX_VALUE;
        int s = secondSet ? c.get(Calendar.SECOND) : Integer.MAX_VALUE;

        // An hour with only seconds (no minute) matches no two-field case and falls through to the
        // hh form.
        if ((h != Integer.MAX_VALUE) && (m != Integer.MAX_VALUE) && (s != Integer.MAX_VALUE)) {
            //hhmmss
            appendZeors(sbuff, h);
            appendZeors(sbuff, m);
            appendZeors(sbuff, s);
            return sbuff.toString();
        } else if ((h != Integer.MAX_VALUE) && (m != Integer.MAX_VALUE)) {
            //hhmm
            appendZeors(sbuff, h);
            appendZeors(sbuff, m);
            return sbuff.toString();
        } else if ((m != Integer.MAX_VALUE) && (s != Integer.MAX_VALUE)) {
            //-mmss
            sbuff.append(DASH);
            appendZeors(sbuff, m);
            appendZeors(sbuff, s);
            return sbuff.toString();
        } else if (m != Integer.MAX_VALUE) {
            //-mm
            sbuff.append(DASH);
            appendZeors(sbuff, m);
            return sbuff.toString();
        } else if (s != Integer.MAX_VALUE) {
            // --ss
            sbuff.append(DASH);
            sbuff.append(DASH);
            appendZeors(sbuff, s);
            return sbuff.toString();
        } else if (h != Integer.MAX_VALUE) {
            //hh
            appendZeors(sbuff, h);
            return sbuff.toString();
        } else {
            throw new IllegalArgumentException("Error!");
        }
    }

    private static String timeTZToString(Calendar main) throws IllegalArgumentException {
        StringBuffer sb = new StringBuffer(10);
        boolean zoneMissing = false;
        if (main.getTimeZone() == null) {
            main.setTimeZone(GMT);
            zoneMissing = true;
        }
        // The clone carries GMT when the caller's calendar had no zone, so the offset below is
        // written for every calendar.
        Calendar c = (Calendar) main.clone();
        if (zoneMissing)
            main.setTimeZone(null);

        sb.append(timeToString(c));

        // tz is non-null at this point, because a missing zone was replaced by GMT before cloning;
        // a zoneless calendar therefore ends in "+00:00".
        TimeZone tz = c.getTimeZone();
        if (tz != null) {
            // Total offset in seconds, raw plus DST at the calendar's time. For example, 19,800
            // gives 330 minutes, written "+05:30"; -10,800 gives "-03:00".
            int offset = (tz.getRawOffset() + c.get(Calendar.DST_OFFSET)) / MILLIS_PER_SECOND;
            if (offset < 0) {
                sb.append(DASH);
                offset = offset * -1;
            } else
                sb.append(PLUS);
            // SECONDS_PER_MINUTE also serves as minutes per hour, since both equal 60.
            int minutes = offset / SECONDS_PER_MINUTE;
            int hours = minutes / SECONDS_PER_MINUTE;
            int left = minutes % SECONDS_PER_MINUTE;
            appendZeors(sb, hours);
            sb.append(COLON);
            appendZeors(sb, left);
        }
        return sb.toString();
    }

    /**
     * Calendar, Java class, supports Monday as 2-nd day of week but
     * ISO 8601 defines Monday as 1-st day.
     * @param calendarDayOfWeek the day, as returned from Calendar.getInstance().get(java.util.Calendar.DAY_OF_WEEK);
     * @return returns Monday as 1-st, Tuesday as 2-nd, ... Sunday as 7-th day.
     */
    private static int getISO8601DayOfWeek(int calendarDayOfWeek) {
        // Calendar counts from Sunday = 1. For example, Monday 2 becomes 1 and Sunday 1 becomes 0,
        // which is mapped to 7.
        int isoDayOfWeek = calendarDayOfWeek - 1;
        return (isoDayOfWeek == 0) ? 7 : isoDayOfWeek;
    }

    /**
     * The reverse transformation to isoDayOfWeek
     * @see <code>getISO8601DayOfWeek</code>
     * @param iso8601DayOfWeek
     * @return returns Sunday as 1-st, Monday as 2-nd day of week.
     */
    private static int getCalendarDayOfWeek(int iso8601DayOfWeek) {
        // ISO 7 (Sunday) becomes 8 and wraps to Calendar 1. There is no range check: a parsed
        // weekday digit 0 gives 1, the same as 7.
        int calendarDayOfWeek = iso8601DayOfWeek + 1;
        return (calendarDayOfWeek == 8) ? 1 : calendarDayOfWeek;

    }

}
