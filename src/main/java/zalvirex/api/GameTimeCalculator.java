/*
 * Keeps the six parts until calculate() turns them into epoch milliseconds through a Calendar in
 * the default time zone. Both getters read only that stored result, so calculate() must run first;
 * before it, kick-off is 0 and the remaining time is negative.
 */
package zalvirex.api;

import java.util.Calendar;

/**
 * The kick-off time of a game, from the date and time parts that the server sends (month 1 to
 * 12), in the device's time zone.
 */
public class GameTimeCalculator {
    private final int year, month, day, hour, minute, second;
    private long kickOffMillis;

    public GameTimeCalculator(int year, int month, int day, int hour, int minute, int second) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    public void calculate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar months are zero-based, so 3 becomes MARCH. The default Calendar is lenient, so
        // out-of-range parts roll over: month 1, day 32 becomes February 1.
        calendar.set(year, month - 1, day, hour, minute, second);
        // getInstance starts from the current time, so without this the current milliseconds would
        // carry into the result.
        calendar.set(Calendar.MILLISECOND, 0);
        kickOffMillis = calendar.getTimeInMillis();
    }

    /**
     * Kick-off as epoch milliseconds.
     */
    public long getCountdownMillis() {
        return kickOffMillis;
    }

    /**
     * Milliseconds from now to kick-off; zero or less once the game has started.
     */
    public long getRemainingMillis() {
        return kickOffMillis - System.currentTimeMillis();
    }
}
