/*
 * Prefixes each println line with the time of day and milliseconds, and writes a separate date
 * line before the first timestamp of each new local day. Every println overload is synchronized
 * and writes the prefix and the value under the same lock; print calls get no prefix.
 */
package unnamed;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

/**
* A PrintStream that prepends a timestamp to all println messages.
* A date line is written whenever the day changes.
*/
public class TimestampPrintStream extends PrintStream {
    /**
     * Holds the local day number of the last date line; both fields start at zero, so the first
     * timestamp writes a date line.
     */
    private long lastDay;
    private long zoneOffset;

    public TimestampPrintStream (OutputStream out) {
        super (out);
    }

    public synchronized void println (boolean b) {
        writeTimestamp ();
        super.println (b);
    }

    public synchronized void println (char c) {
        writeTimestamp ();
        super.println (c);
    }

    public synchronized void println (int i) {
        writeTimestamp ();
        super.println (i);
    }

    public synchronized void println (long l) {
        writeTimestamp ();
        super.println (l);
    }

    public synchronized void println (float f) {
        writeTimestamp ();
        super.println (f);
    }

    public synchronized void println (double d) {
        writeTimestamp ();
        super.println (d);
    }

    public synchronized void println (char x[]) {
        writeTimestamp ();
        super.println (x);
    }

    public synchronized void println (String x) {
        writeTimestamp ();
        super.println (x);
    }

    public synchronized void println (Object x) {
        writeTimestamp ();
        super.println (x);
    }

    /**
    * Write a formated timestamp
    */
    public void writeTimestamp () {
        long now = System.currentTimeMillis ();
        // Adding the zone offset before dividing counts days from local midnight; with an offset
        // of one hour, for example, 23:30 UTC already falls in the next day.
        long day = (now + zoneOffset) / (1000 * 60 * 60 * 24);

        if (day != lastDay) {
            Calendar cal = Calendar.getInstance();
            // The offset is refreshed only when the day number changes, and lastDay is then
            // recomputed with the new offset.
            zoneOffset = cal.get (Calendar.ZONE_OFFSET) + cal.get (Calendar.DST_OFFSET);
            lastDay = (now + zoneOffset) / (1000 * 60 * 60 * 24);
            // super.println writes the date line without passing through writeTimestamp again.
            super.println ("Date: "+DataUtil.formatIsoDate (new Date(now), false, false));
        }

        // Format the time - skip the date part, add milliseconds ...
        StringBuffer buf = new StringBuffer (14);
        buf.append (DataUtil.formatTimeOptionalZone (new Date(now), false));
        buf.append (".000: ");
        String extra = String.valueOf (now % 1000);
        // This relies on the time text being eight characters long, so that ".000" occupies
        // indexes 8 to 11; when now % 1000 is 7, index 11 becomes 7, giving ".007", and 234 fills
        // indexes 9 to 11, giving ".234".
        buf.replace (12-extra.length(), 12, extra);
        super.print (buf.toString ());
    }
}
