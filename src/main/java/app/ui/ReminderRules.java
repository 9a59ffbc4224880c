package app.ui;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import app.util.StringUtils;

/**
 * Periodic reminder rules: the rule text the reminder dialog builds from its fields (type 0 daily,
 * 1 weekly, 2 monthly, 3 yearly, with the start date, end date and time of day), its parsing back
 * into the fields, and the moments the rule fires at. A rule is "key=value" pairs joined by "|";
 * dates are epoch milliseconds at local midnight.
 */
public class ReminderRules {

    /** Days in each month (February as in a leap year), January first. */
    public static final int[] daysInMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /** Weekday codes in the order of the dialog's weekday lists. */
    private static final String[] WEEKDAYS = {"everyday", "workday", "weekend", "m", "tu", "w", "th", "f", "sa", "su"};

    /** How far ahead occurrences are looked for. */
    private static final int MAX_DAYS = 3 * 366 * 4;

    public static boolean isValidType(int type) {
        return type >= 0 && type <= 3;
    }

    /** The position of a weekday code in the dialog's weekday lists, -1 for an unknown code. */
    public static int weekdayIndex(String code) {
        for (int i = 0; i < WEEKDAYS.length; i++) {
            if (WEEKDAYS[i].equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The rule text of the type and the dialog's fields, or null when the fields do not form a
     * rule of that type.
     */
    public static String buildRule(int type, HashMap<String, String> parameters) {
        if (!isValidType(type) || parameters == null) {
            return null;
        }
        TreeMap<String, String> rule = new TreeMap<String, String>(parameters);
        rule.put("type", String.valueOf(type));
        if (!hasRule(new HashMap<String, String>(rule))) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : rule.entrySet()) {
            String value = e.getValue() == null ? "" : e.getValue();
            if (value.contains("|") || value.contains("=") || e.getKey().contains("|") || e.getKey().contains("=")) {
                return null;
            }
            if (text.length() > 0) {
                text.append('|');
            }
            text.append(e.getKey()).append('=').append(value);
        }
        return text.toString();
    }

    /** The fields of a rule text (with its "type"); empty for null or unreadable text. */
    public static HashMap<String, String> parseRule(String rule) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        if (rule == null || rule.length() == 0) {
            return parameters;
        }
        for (String part : rule.split("\\|")) {
            int eq = part.indexOf('=');
            if (eq <= 0) {
                return new HashMap<String, String>();
            }
            parameters.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return parameters;
    }

    /** True when the text is a readable rule. */
    public static boolean isValid(String rule) {
        return hasRule(parseRule(rule));
    }

    /** True when the fields hold a complete rule of a known type. */
    public static boolean hasRule(HashMap<String, String> p) {
        if (p == null || p.isEmpty()) {
            return false;
        }
        int type = StringUtils.parseInt(p.get("type"), -1);
        if (!isValidType(type) || num(p, "date_begin") <= 0) {
            return false;
        }
        int hours = (int) num(p, "hours_start");
        int minutes = (int) num(p, "minutes_start");
        if (hours < 0 || hours > 23 || minutes < 0 || minutes > 59) {
            return false;
        }
        switch (type) {
            case 0:
                return "workday".equals(p.get("day")) || num(p, "day") > 0;
            case 1:
                return num(p, "week_index") > 0 && !days(p.get("days")).isEmpty();
            case 2:
                if (p.containsKey("month_day_index")) {
                    long day = num(p, "month_day_index");
                    return day >= 1 && day <= 31 && num(p, "month_index") > 0;
                }
                return num(p, "month_index") > 0 && weekdayRuleOk(p);
            default:
                long month = num(p, "month_index");
                if (month < 0 || month > 11) {
                    return false;
                }
                if (p.containsKey("month_day")) {
                    long day = num(p, "month_day");
                    return day >= 1 && day <= daysInMonth[(int) month];
                }
                return weekdayRuleOk(p);
        }
    }

    /**
     * The first moment the rule fires at from the start date on (epoch ms), -1 when it never
     * does before its end date.
     */
    public static long getFirstReminderMillis(String rule, long startMillis) {
        return nextReminderMillis(rule, startMillis);
    }

    /** The first moment at or after fromMillis the rule fires at (epoch ms), -1 when none. */
    public static long nextReminderMillis(String rule, long fromMillis) {
        HashMap<String, String> p = parseRule(rule);
        if (!hasRule(p)) {
            return -1;
        }
        long begin = num(p, "date_begin");
        long end = num(p, "date_end");
        int hours = (int) num(p, "hours_start");
        int minutes = (int) num(p, "minutes_start");
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(begin);
        midnight(start);
        Calendar day = (Calendar) start.clone();
        for (int i = 0; i < MAX_DAYS; i++) {
            if (end > 0) {
                Calendar last = Calendar.getInstance();
                last.setTimeInMillis(end);
                midnight(last);
                if (day.after(last)) {
                    return -1;
                }
            }
            if (matches(p, start, day)) {
                Calendar at = (Calendar) day.clone();
                at.set(Calendar.HOUR_OF_DAY, hours);
                at.set(Calendar.MINUTE, minutes);
                if (at.getTimeInMillis() >= fromMillis) {
                    return at.getTimeInMillis();
                }
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return -1;
    }

    private static boolean matches(HashMap<String, String> p, Calendar start, Calendar day) {
        int type = StringUtils.parseInt(p.get("type"), -1);
        switch (type) {
            case 0:
                if ("workday".equals(p.get("day"))) {
                    return isWorkday(day);
                }
                return daysBetween(start, day) % num(p, "day") == 0;
            case 1: {
                HashSet<String> set = days(p.get("days"));
                if (!set.contains("all") && !set.contains(code(day))) {
                    return false;
                }
                Calendar weekStart = (Calendar) start.clone();
                int back = (weekStart.get(Calendar.DAY_OF_WEEK) + 5) % 7;
                weekStart.add(Calendar.DAY_OF_MONTH, -back);
                return (daysBetween(weekStart, day) / 7) % num(p, "week_index") == 0;
            }
            case 2: {
                int months = (day.get(Calendar.YEAR) - start.get(Calendar.YEAR)) * 12
                        + day.get(Calendar.MONTH) - start.get(Calendar.MONTH);
                if (months % num(p, "month_index") != 0) {
                    return false;
                }
                if (p.containsKey("month_day_index")) {
                    int wanted = (int) Math.min(num(p, "month_day_index"), day.getActualMaximum(Calendar.DAY_OF_MONTH));
                    return day.get(Calendar.DAY_OF_MONTH) == wanted;
                }
                return weekdayOfMonth(p, day);
            }
            case 3:
                if (day.get(Calendar.MONTH) != num(p, "month_index")) {
                    return false;
                }
                if (p.containsKey("month_day")) {
                    return day.get(Calendar.DAY_OF_MONTH) == num(p, "month_day");
                }
                return weekdayOfMonth(p, day);
            default:
                return false;
        }
    }

    /** The day is the n-th (weekday_index 0..3) or the last (4) day of its month of the weekday code. */
    private static boolean weekdayOfMonth(HashMap<String, String> p, Calendar day) {
        String weekday = p.get("weekday");
        if (!dayOfKind(weekday, day)) {
            return false;
        }
        int index = (int) num(p, "weekday_index");
        Calendar c = (Calendar) day.clone();
        if (index == 4) {
            int dom = day.get(Calendar.DAY_OF_MONTH);
            for (int d = dom + 1; d <= day.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
                c.set(Calendar.DAY_OF_MONTH, d);
                if (dayOfKind(weekday, c)) {
                    return false;
                }
            }
            return true;
        }
        int before = 0;
        for (int d = 1; d < day.get(Calendar.DAY_OF_MONTH); d++) {
            c.set(Calendar.DAY_OF_MONTH, d);
            if (dayOfKind(weekday, c)) {
                before++;
            }
        }
        return before == index;
    }

    private static boolean weekdayRuleOk(HashMap<String, String> p) {
        long index = num(p, "weekday_index");
        return index >= 0 && index <= 4 && weekdayIndex(p.get("weekday")) >= 0;
    }

    private static boolean dayOfKind(String weekday, Calendar day) {
        if ("everyday".equals(weekday)) {
            return true;
        }
        if ("workday".equals(weekday)) {
            return isWorkday(day);
        }
        if ("weekend".equals(weekday)) {
            return !isWorkday(day);
        }
        return code(day).equals(weekday);
    }

    private static boolean isWorkday(Calendar day) {
        int dow = day.get(Calendar.DAY_OF_WEEK);
        return dow != Calendar.SATURDAY && dow != Calendar.SUNDAY;
    }

    /** The weekday code of a day (m, tu, w, th, f, sa, su). */
    private static String code(Calendar day) {
        return WEEKDAYS[3 + (day.get(Calendar.DAY_OF_WEEK) + 5) % 7];
    }

    private static HashSet<String> days(String list) {
        HashSet<String> set = new HashSet<String>();
        if (list != null) {
            for (String d : list.split(";")) {
                if (d.equals("all") || weekdayIndex(d) >= 3) {
                    set.add(d);
                }
            }
        }
        return set;
    }

    private static long daysBetween(Calendar a, Calendar b) {
        Calendar x = (Calendar) a.clone();
        Calendar y = (Calendar) b.clone();
        midnight(x);
        midnight(y);
        // Rounded, so a daylight-saving shift does not lose a day.
        return Math.round((y.getTimeInMillis() - x.getTimeInMillis()) / 86400000.0);
    }

    private static void midnight(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
    }

    private static long num(HashMap<String, String> p, String key) {
        return StringUtils.parseLong(p.get(key), -1);
    }
}
