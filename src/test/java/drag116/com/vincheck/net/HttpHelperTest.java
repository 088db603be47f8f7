/*
 * Checks that HttpHelper.writeBody sets a Content-Length header equal to the number of bytes it
 * actually writes, using a body with a Cyrillic letter so that its byte count and its character
 * count differ.
 */
package drag116.com.vincheck.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelperTest {

    /** Android sends a body of the Content-Length that the request names, and no more. */
    @Test
    public void contentLengthCountsTheBytesOfANonAsciiBody() throws Exception {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Nothing goes over the network: connect and disconnect do nothing, and the body lands in
        // the sent buffer.
        HttpURLConnection connection = new HttpURLConnection(new URL("http://check.gibdd.ru/")) {
            @Override
            public OutputStream getOutputStream() {
                return sent;
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }
        };
        // The body has 21 characters, but written as UTF-8 it takes 22 bytes because Ж needs two,
        // so a header taken from the string length would fail the check.
        new HttpHelper().writeBody(connection, "vin=ЖTA21099043507563");
        assertEquals(String.valueOf(sent.size()), connection.getRequestProperty("Content-Length"));
    }
}
