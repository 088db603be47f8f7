/*
 * Gives subclasses stateless helpers for one HTTP exchange: open a GET or POST connection, plain
 * or HTTPS, each with 60-second connect and read timeouts; optionally write a UTF-8 body; check
 * the status with getErrorMessage; then read the reply as text or a decoded bitmap.
 * extractSessionId pulls a JSESSIONID value from the Set-Cookie header. Each method works only on
 * the connection passed in, so any body must be written before the status or reply is read.
 */
package drag116.com.vincheck.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.SSLCertificateSocketFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class HttpHelper {
    /**
     * Returns null for status 200 and a formatted message otherwise; for example, 404 with "Not
     * Found" gives "Connection error: (404) Not Found". getResponseCode sends the request if it
     * has not been sent yet.
     */
    protected String getErrorMessage(HttpURLConnection connection) throws IOException {
        String errorMessage = null;

        int responseCode = connection.getResponseCode();
        String responseMessage = connection.getResponseMessage();

        if (responseCode != HttpURLConnection.HTTP_OK) {
            errorMessage = String.format(Locale.getDefault(), "Connection error: (%d) %s", responseCode, responseMessage);
        }

        return errorMessage;
    }

    /**
     * Only input is enabled. The 60000 ms limits apply separately to connecting and to each read.
     */
    protected HttpURLConnection openGetConnection(String url) throws IOException {
        URL requestUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
        conn.setRequestMethod("GET");
        conn.setReadTimeout(60000);
        conn.setConnectTimeout(60000);
        conn.setDoInput(true);

        return conn;

    }

    protected void writeBody(HttpURLConnection conn, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        // The length is counted in UTF-8 bytes, not characters, so "é" counts as 2. The header
        // must be added before getOutputStream commits the request, and the connection must allow
        // output, as openPostConnection sets.
        conn.addRequestProperty("Content-Length", String.valueOf(bytes.length));
        OutputStream outputStream = new BufferedOutputStream(conn.getOutputStream());
        outputStream.write(bytes);
        outputStream.close();
    }

    /**
     * Returns the JSESSIONID value, or "" when the header is missing or no segment matches.
     * Segments keep any leading space after ";", so only a segment that starts exactly with the
     * name matches; "JSESSIONID=abc; Path=/" gives "abc". An empty value keeps the search going.
     */
    protected String extractSessionId(HttpURLConnection conn) {
        String sessionId = "", cookiesHeader = conn.getHeaderField("Set-Cookie");
        if (cookiesHeader != null && cookiesHeader.length() > 0) {
            Log.d("Set-Cookie", cookiesHeader);
            String[] cookies = cookiesHeader.split(";");
            for (String cookie : cookies) {
                if (cookie.startsWith("JSESSIONID=")) {
                    sessionId = cookie.substring("JSESSIONID=".length());
                    if (sessionId != null && !sessionId.isEmpty()) {
                        Log.d("SessionId", sessionId);
                        break;
                    }
                }
            }
        }

        return sessionId;
    }

    protected HttpsURLConnection openSecureGetConnection(String url) throws IOException {
        URL secureUrl = new URL(url);
        HttpsURLConnection conn = (HttpsURLConnection) secureUrl.openConnection();
        // Uses Android's default SSL socket factory with no handshake timeout and no session
        // cache, plus the platform default hostname verifier.
        conn.setSSLSocketFactory(SSLCertificateSocketFactory.getDefault(0, null));
        conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        conn.setRequestMethod("GET");
        conn.setReadTimeout(60000);
        conn.setConnectTimeout(60000);
        conn.setDoInput(true);

        return conn;
    }

    /**
     * readLine drops line terminators, so a multi-line body comes back joined into one line. Bytes
     * are decoded with the platform default charset.
     */
    protected String readBody(HttpURLConnection conn) throws IOException {
        InputStream inputStream = conn.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        StringBuilder builder = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            builder.append(line);
        }
        reader.close();
        inputStream.close();

        return builder.toString();
    }

    /**
     * doOutput is required for writeBody to obtain an output stream.
     */
    protected HttpURLConnection openPostConnection(String url) throws IOException {
        URL requestUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
        conn.setRequestMethod("POST");
        conn.setReadTimeout(60000);
        conn.setConnectTimeout(60000);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        return conn;
    }

    /**
     * Buffers the whole response in memory in 128-byte chunks before decoding. BitmapFactory
     * returns null when the bytes are not a decodable image.
     */
    protected Bitmap readBitmap(HttpURLConnection conn) throws IOException {
        Bitmap result;
        InputStream inputStream = conn.getInputStream();
        final int bufferSize = 128;
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte data[] = new byte[bufferSize];
        int bytesRead;
        while ((bytesRead = bufferedInputStream.read(data, 0, data.length)) != -1) {
            output.write(data, 0, bytesRead);
        }
        byte[] array = output.toByteArray();
        result = BitmapFactory.decodeByteArray(array, 0, array.length);

        bufferedInputStream.close();
        inputStream.close();

        return result;
    }

    protected HttpsURLConnection openSecurePostConnection(String url) throws IOException {
        URL secureUrl = new URL(url);
        HttpsURLConnection conn = (HttpsURLConnection) secureUrl.openConnection();
        conn.setSSLSocketFactory(SSLCertificateSocketFactory.getDefault(0, null));
        conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        conn.setRequestMethod("POST");
        conn.setReadTimeout(60000);
        conn.setConnectTimeout(60000);
        conn.setDoInput(true);
        conn.setDoOutput(true);

        return conn;
    }
}
