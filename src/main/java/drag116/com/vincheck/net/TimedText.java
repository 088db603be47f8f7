/*
 * Holds a text and a tag with a timestamp. The two-argument constructor stamps the current time,
 * and the three-argument one takes a given date.
 */
package drag116.com.vincheck.net;

import java.util.Calendar;
import java.util.Date;

public class TimedText {
    public TimedText(String text, String tag) {
        this.text = text;
        this.date = Calendar.getInstance().getTime();
        this.tag = tag;
    }

    public TimedText(String text, Date date, String tag) {
        this.text = text;
        this.date = date;
        this.tag = tag;
    }

    public Date date;
    public String text;
    public String tag;
}
