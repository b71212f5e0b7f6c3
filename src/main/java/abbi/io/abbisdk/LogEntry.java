/*
 * Holds one log record's level, message and millisecond timestamp. toString formats it as
 * "dd-MM-yyyy HH:mm:ss : message", inserting "ERROR:" before the message only at Log.ERROR level;
 * other levels leave two spaces after the colon.
 */
package abbi.io.abbisdk;

import android.text.format.DateFormat;

import java.util.Calendar;

public class LogEntry {

    public int level;
    public String message;
    public long timestampMillis;


    public LogEntry(int level, String message, long timestampMillis) {
        this.level = level;
        this.message = message;
        this.timestampMillis = timestampMillis;
    }

    @Override
    public String toString() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestampMillis);
        return String.format("%s : %s %s", DateFormat.format("dd-MM-yyyy HH:mm:ss", c).toString(), level == android.util.Log.ERROR ? "ERROR:" : "", message);

    }
}
