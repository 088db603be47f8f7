package drag116.com.vincheck.net;

import android.util.Log;

import drag116.com.vincheck.R;
import drag116.com.vincheck.TableItem;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Builds the result table rows and runs each remote lookup on a new thread of its own. Every
 * callback is invoked from that background thread, so listeners must move any UI work to the main
 * thread themselves.
 */
public class DataManager extends HttpHelper {

    /**
     * Shared by every request below, so changing it changes the User-Agent of all of them at once.
     */
    private final String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_6) AppleWebKit/601.7.7 (KHTML, like Gecko) Version/9.1.2 Safari/601.7.7";
    /**
     * Mutated only by setDescriptionRows and read by getRow and getRowCount, all on the caller's
     * thread. The network threads never touch it.
     */
    private ArrayList<TableItem> rows = new ArrayList<TableItem>();
    /**
     * Index where the web service rows begin. buildBaseRows leaves it at 8: two captions plus six
     * source rows.
     */
    private int baseRowCount = 0;

    public DataManager() {
    }

    /**
     * Generate the static, non webService rows.
     */
    private void buildBaseRows() {
        // Build the rows
        rows.clear();
        // The order of adds is the display order: captions first, then one row per source.
        rows.add(new TableItem(R.string.table_caption_premium));
        rows.add(new TableItem(R.string.table_caption_bases));

        rows.add(new TableItem(R.string.table_item_baza_osago, -1, R.string.table_item_baza_osago));
        rows.add(new TableItem(R.string.table_item_gibdd_limits, -1, R.string.table_item_gibdd_limits));
        rows.add(new TableItem(R.string.table_item_gibdd_rozysk, -1, R.string.table_item_gibdd_rozysk));
        rows.add(new TableItem(R.string.table_item_gibdd_dtp, -1, R.string.table_item_gibdd_dtp));
        rows.add(new TableItem(R.string.table_item_gibdd_owners, -1, R.string.table_item_gibdd_owners));
        rows.add(new TableItem(R.string.table_item_notar_zalog, -1, R.string.table_item_notar_zalog));

        // Recorded after the fixed rows are added, so anything appended later starts at this
        // index.
        baseRowCount = rows.size();
    }

    /**
     * Fetches a captcha image on a new thread. A non-empty item.sessionId is sent as the raw Cookie
     * value. On success it is replaced with the session id from the response, which the query
     * methods later send as JSESSIONID.
     */
    private void fetchCaptchaImage(final ImageItem item, final ImageListener callback) {

        // Create a new thread for communications
        new Thread(new Runnable() {
            public void run() {
                // Communicate with the server
                try {
                    long now = System.currentTimeMillis();
                    String timeNumber = String.valueOf(now);
                    // The current time in milliseconds is appended so each fetch uses a distinct
                    // URL, for example captcha.jpg?1500000000000.
                    String url = "http://check.gibdd.ru/proxy/captcha.jpg?" + timeNumber;

                    // Open the connection
                    HttpURLConnection connection = openGetConnection(url);
                    connection.addRequestProperty("Referer", "http://www.gibdd.ru/check/auto/");
                    connection.addRequestProperty("Accept-Language", "en-us");
                    connection.addRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.addRequestProperty("Host", "check.gibdd.ru");
                    connection.addRequestProperty("User-Agent", userAgent);
                    // Unlike the query methods, the session id goes out as is, without a JSESSIONID=
                    // prefix.
                    if (item.sessionId != null && item.sessionId.length() > 0) {
                        connection.addRequestProperty("Cookie", item.sessionId);
                    }

                    // Check for HTTP errors
                    String errorMessage = getErrorMessage(connection);
                    if (errorMessage != null) {
                        callback.onStatus(errorMessage);
                    } else {
                        // The session id is stored on the item before the callback, so the same
                        // item carries it into queryAccidents, queryRestrictions, queryHistory and
                        // queryWanted.
                        item.sessionId = extractSessionId(connection);
                        item.bitmap = readBitmap(connection);

                        callback.onImageLoaded(item);
                    }
                } catch (Exception e) {
                    // Invoke the callback but also include an error message
                    String errorMessage = e.getMessage();
                    callback.onStatus(errorMessage);
                }
            }
        }).start();
    }

    /**
     * Return the count of rows including the webservice rows
     *
     * @return int
     */
    public int getRowCount() {
        // After setDescriptionRows this is the fixed rows plus one caption plus one row per
        // label/value pair.
        return rows.size();
    }

    /**
     * Get a row by index.
     *
     * @return the row, or null if the index is out of range
     */
    public TableItem getRow(int index) {
        // Out-of-range indexes, including negatives, give null instead of throwing.
        if (0 <= index && index < rows.size()) {
            return rows.get(index);
        } else {
            return null;
        }
    }

    /**
     * Set description rows from pairs of strings: label, value, label, value, ...
     *
     * @param lookupResponse A list of alternating labels and values
     */
    public void setDescriptionRows(final List<String> lookupResponse) {
        // Reset all rows
        buildBaseRows();
        // Delete the trailing web service rows if necessary
        for (int i = baseRowCount; i < rows.size(); i++) {
            rows.remove(i);
        }

        // Even with an empty list the description caption is still added.
        rows.add(new TableItem(R.string.table_caption_description));
        for (int i = 0; i < lookupResponse.size(); i++) {
            // Each odd index takes the entry before it as its label. A list of odd size drops its
            // last label, so [Make, Lada, Year] gives one row, Make/Lada.
            if ((i & 1) == 1) {
                rows.add(new TableItem(lookupResponse.get(i - 1), lookupResponse.get(i)));
            }
        }

    }

    /**
     * Requests the registry search page once on a new thread. A failed status is only logged and
     * exceptions are swallowed, so the caller never learns the outcome.
     */
    public void warmUpPledgeRegistry() {
        // Create a new thread for communications
        new Thread(new Runnable() {
            public void run() {
                // Communicate with the server
                try {
                    String url = "https://www.reestr-zalogov.ru/search/index";

                    // Open the connection
                    HttpsURLConnection connection = openSecureGetConnection(url);
                    connection.addRequestProperty("Cache-Control", "max-age=0");
                    connection.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                    connection.addRequestProperty("Accept-Language", "en-us");
                    connection.addRequestProperty("Accept-Encoding", "gzip, deflate, sdch");
                    connection.addRequestProperty("Origin", "http://www.gibdd.ru");
                    connection.addRequestProperty("User-Agent", userAgent);

                    // Check for HTTP errors
                    String errorMessage = getErrorMessage(connection);
                    if (errorMessage != null) {
                        Log.e("DataManager", errorMessage);
                    }
                } catch (Exception e) {
                    // Failures of this warm-up request are ignored
                }
            }
        }).start();
    }

    /**
     * Makes two requests in sequence. The page request supplies a session id, then the captcha
     * image is fetched with that id as JSESSIONID, so both belong to the same session.
     */
    public void loadPolicyCaptcha(final ImageItem item, final ImageListener callback) {
        // Create a new thread for communications
        new Thread(new Runnable() {
            public void run() {
                // Communicate with the server
                try {
                    String url = "http://dkbm-web.autoins.ru/dkbm-web-1.0/policy.htm";

                    // Open the connection
                    HttpURLConnection connection = openGetConnection(url);
                    connection.addRequestProperty("Cache-Control", "max-age=0");
                    connection.addRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                    connection.addRequestProperty("Accept-Language", "en-us");
                    connection.addRequestProperty("Accept-Encoding", "gzip, deflate, sdch");
                    connection.addRequestProperty("Origin", "http://www.gibdd.ru");
                    connection.addRequestProperty("User-Agent", userAgent);
                    // The page's status is not acted on; only its session id is kept.
                    getErrorMessage(connection);
                    // Read before the second connection replaces the variable, because it comes
                    // from the page response.
                    item.sessionId = extractSessionId(connection);


                    String timeNumber = "0.3717834887538337 ";
                    String ajaxUrl = "http://dkbm-web.autoins.ru/dkbm-web-1.0/simpleCaptcha.png?" + timeNumber;

                    connection = openGetConnection(ajaxUrl);

                    connection.addRequestProperty("Referer", "http://dkbm-web.autoins.ru/dkbm-web-1.0/policy.htm");
                    connection.addRequestProperty("Accept-Language", "en-us");
                    connection.addRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.addRequestProperty("User-Agent", userAgent);
                    // With no session id the captcha is requested without any Cookie header.
                    if (item.sessionId != null && !item.sessionId.isEmpty()) {
                        connection.addRequestProperty("Cookie", "JSESSIONID=" + item.sessionId);
                    }


                    // Check for HTTP errors
                    String errorMessage = getErrorMessage(connection);
                    if (errorMessage != null) {
                        callback.onStatus(errorMessage);
                    } else {
                        item.bitmap = readBitmap(connection);
                        // Set here and in loadPledgeCaptcha, but never by fetchCaptchaImage.
                        item.textCaptcha = true;
                        callback.onImageLoaded(item);
                    }
                } catch (Exception e) {
                    // Invoke the callback but also include an error message
                    String errorMessage = e.getMessage();
                    callback.onStatus(errorMessage);
                }
            }
        }).start();
    }

    public void skipLookup(final String vin, final int actionId, final ImageListener callback) {

    }

    /**
     * The VIN is formatted into the query string without URL encoding, so it must contain only
     * characters that are valid in a URL.
     */
    public void lookupVinAhelp(final String vin, final TextListener callback) {
        // Create a new thread for communications
        new Thread(new Runnable() {
            public void run() {
                // Communicate with the server
                try {
                    // For example, vin ABC123 gives ...vin_h.php?ev=vin&vin=ABC123.
                    String url = String.format("http://www.ahelp.ua/parts/vin_h.php?ev=vin&vin=%s", vin);

                    // Open the connection
                    HttpURLConnection connection = openGetConnection(url);

                    // Check for HTTP errors
                    String errorMessage = getErrorMessage(connection);
                    if (errorMessage != null) {
                        callback.onError(errorMessage);
                    } else {
                        String responseBody = readBody(connection);
                        callback.onSuccess(responseBody);
                    }
                } catch (Exception e) {
                    // Invoke the callback but also include an error message
                    String errorMessage = e.getMessage();
                    callback.onError(errorMessage);
                }
            }
        }).start();
    }

    /**
     * Posts the VIN as a form body to a URL the caller chooses. The VIN is written unencoded, as
     * in lookupVinAhelp.
     */
    public void postVinToAhelp(final String url, final String vin, final TextListener callback) {
        // Create a new thread for communications
        new Thread(new Runnable() {
            public void run() {
                // Communicate with the server
                try {

                    // Open the connection
                    HttpURLConnection connection = openPostConnection(url);
                    connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    connection.addRequestProperty("Host", "www.ahelp.ua");
                    connection.addRequestProperty("Referer", "http://www.ahelp.ua/vin.html");
                    // The body has to be written before the status is read, because
                    // HttpURLConnection cannot send request data once the response has been
                    // requested.
                    writeBody(connection, String.format("ev=vin&vin=%s", vin));

                    // Check for HTTP errors
                    String errorMessage = getErrorMessage(connection);
                    if (errorMessage != null) {
                        callback.onError(errorMessage);
                    } else {
                        // Read the response body
                        String responseBody = readBody(connection);
                        callback.onSuccess(responseBody);


                    }
                } catch (Exception e) {
                    // Invoke the callback but also include an error message
                    String errorMessage = e.getMessage();
                    callback.onError(errorMessage);
                }
            }
        }).start();
    }


    public void skipLookup2(final String vin, final int actionId, final ImageListener callback) {
    }

    /**
     * Posts the captcha answer (item.captchaAnswer) and the VIN (item.vin) using the session id from
     * loadPolicyCaptcha. The response body is stored in item.response and handed over through
     * onResultLoaded, where callers read the result.
     */
    public void queryPolicy(final ImageItem item, final ImageListener callback) {
        // Create a new thread for communications
        new Thread(new Runnable() {
            public void run() {
                // Communicate with the server
                try {
                    // Open the connection
                    String url = "http://dkbm-web.autoins.ru/dkbm-web-1.0/policy.htm";

                    HttpURLConnection connection = openPostConnection(url);
                    connection.addRequestProperty("Referer", "http://dkbm-web.autoins.ru/dkbm-web-1.0/policy.htm");
                    connection.addRequestProperty("Accept-Language", "en-us");
                    connection.addRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.addRequestProperty("User-Agent", userAgent);
                    // The JSESSIONID must be the one the captcha was served under. With no session id
                    // no Cookie header is sent.
                    if (item.sessionId != null && !item.sessionId.isEmpty()) {
                        connection.addRequestProperty("Cookie", "JSESSIONID=" + item.sessionId);
                    }


                    // Created per call because SimpleDateFormat is not thread-safe and each
                    // request runs on its own thread. It uses the device's default time zone and
                    // gives a zero-padded day.month.year, two digits for day and month.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                    String queryBody =
                            String.format("answer=%s&vin=%s&date=%s&chassisNumber=&lp=&bodyNumber=",
                                    item.captchaAnswer,//captcha
                                    item.vin,//VIN
                                    sdf.format(new Date()));//date

                    // Written after all headers are added, since headers cannot be added once the
                    // body stream is open.
                    writeBody(connection, queryBody);

                    // Check for HTTP errors
                    String errorMessage = getErrorMessage(connection);
                    if (errorMessage != null) {
                        callback.onStatus(errorMessage);
                    } else {
                        // Save the response
                        item.response = readBody(connection);
                        callback.onResultLoaded(item);
                    }
                } catch (Exception e) {
                    // Invoke the callback but also include an error message
                    String errorMessage = e.getMessage();
                    callback.onStatus(errorMessage);
                }
            }
        }).start();
    }

    public void skipLookup3(final String vin, final int actionId, final ImageListener callback) {
    }

    public void loadCaptcha(final ImageItem item, final ImageListener callback) {
        fetchCaptchaImage(item, callback);
    }

    public void skipLookup4(final String vin, final int actionId, final ImageListener callback) {
    }

    /**
     * Posts the VIN and captcha answer for the accident check, using the session id set by
     * loadCaptcha. The result comes back in item.response through onResultLoaded.
     */
    public void queryAccidents(final ImageItem item, final ImageListener callback) {
        // Create a new thread for communications
        new Thread(new Runnable() {
            public void run() {
                // Communicate with the server
                try {
                    // Open the connection
                    String url = "http://www.gibdd.ru/proxy/check/auto/dtp";

                    HttpURLConnection connection = openPostConnection(url);
                    connection.addRequestProperty("Referer", "http://www.gibdd.ru/check/auto/");
                    connection.addRequestProperty("Accept-Language", "en-us");
                    connection.addRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.addRequestProperty("Host", "check.gibdd.ru");
                    connection.addRequestProperty("User-Agent", userAgent);
                    String sessionId = item.sessionId;
                    if (sessionId != null && sessionId.length() > 0) {
                        // The session id appears twice, followed by fixed cookie values. The whole
                        // header is skipped when the session id is empty or null.
                        connection.addRequestProperty("Cookie", "JSESSIONID=" + sessionId + "; " +
                                "JSESSIONID=" + sessionId + "; _ga=GA1.2.973644309.1431605322; _gat=1; _ym_isad=2; _ym_uid=1472120936328369035");
                    }

                    // checkType is the only body field that differs between this method and the
                    // restriction, history and wanted queries. The values are not URL encoded.
                    String queryBody = String.format("vin=%s&captchaWord=%s&checkType=aiusdtp", item.vin, item.captchaAnswer);

                    writeBody(connection, queryBody);

                    // Check for HTTP errors
                    String errorMessage = getErrorMessage(connection);
                    if (errorMessage != null) {
                        callback.onStatus(errorMessage);
                    } else {
                        // Save the response
                        item.response = readBody(connection);
                        callback.onResultLoaded(item);
                    }
                } catch (Exception e) {
                    // Invoke the callback but also include an error message
                    String errorMessage = e.getMessage();
                    callback.onStatus(errorMessage);
                }
            }
        }).start();
    }

    /**
     * The same flow as queryAccidents with checkType=restricted, plus explicit form Content-Type,
     * Accept and Origin headers.
     */
    public void queryRestrictions(final ImageItem item, final ImageListener callback) {
        // Create a new thread for communications
        new Thread(new Runnable() {
            public void run() {
                // Communicate with the server
                try {
                    // Open the connection
                    String url = "http://www.gibdd.ru/proxy/check/auto/restrict";

                    HttpURLConnection connection = openPostConnection(url);
                    connection.addRequestProperty("Referer", "http://www.gibdd.ru/check/auto/");
                    connection.addRequestProperty("Accept-Language", "en-us");
                    connection.addRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.addRequestProperty("Host", "check.gibdd.ru");
                    connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    connection.addRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
                    connection.addRequestProperty("Origin", "http://www.gibdd.ru");
                    connection.addRequestProperty("User-Agent", userAgent);
                    String sessionId = item.sessionId;
                    if (sessionId != null && sessionId.length() > 0) {
                        connection.addRequestProperty("Cookie", "JSESSIONID=" + sessionId + "; " +
                                "JSESSIONID=" + sessionId + "; _ga=GA1.2.973644309.1431605322; _gat=1; _ym_isad=2; _ym_uid=1472120936328369035");
                    }

                    String queryBody = String.format("vin=%s&captchaWord=%s&checkType=restricted", item.vin, item.captchaAnswer);

                    writeBody(connection, queryBody);

                    // Check for HTTP errors
                    String errorMessage = getErrorMessage(connection);
                    if (errorMessage != null) {
                        callback.onStatus(errorMessage);
                    } else {
                        // Save the response
                        item.response = readBody(connection);
                        callback.onResultLoaded(item);
                    }
                } catch (Exception e) {
                    // Invoke the callback but also include an error message
                    String errorMessage = e.getMessage();
                    callback.onStatus(errorMessage);
                }
            }
        }).start();
    }

    /**
     * The same flow as queryRestrictions with checkType=history.
     */
    public void queryHistory(final ImageItem item, final ImageListener callback) {
        // Create a new thread for communications
        new Thread(new Runnable() {
            public void run() {
                // Communicate with the server
                try {
                    // Open the connection
                    String url = "http://www.gibdd.ru/proxy/check/auto/history";

                    HttpURLConnection connection = openPostConnection(url);
                    connection.addRequestProperty("Referer", "http://www.gibdd.ru/check/auto/");
                    connection.addRequestProperty("Accept-Language", "en-us");
                    connection.addRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.addRequestProperty("Host", "check.gibdd.ru");
                    connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    connection.addRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01");
                    connection.addRequestProperty("Origin", "http://www.gibdd.ru");
                    connection.addRequestProperty("User-Agent", userAgent);
                    String sessionId = item.sessionId;
                    if (sessionId != null && sessionId.length() > 0) {
                        connection.addRequestProperty("Cookie", "JSESSIONID=" + sessionId + "; " +
                                "JSESSIONID=" + sessionId + "; _ga=GA1.2.973644309.1431605322; _gat=1; _ym_isad=2; _ym_uid=1472120936328369035");
                    }

                    String queryBody = String.format("vin=%s&captchaWord=%s&checkType=history", item.vin, item.captchaAnswer);

                    writeBody(connection, queryBody);

                    // Check for HTTP errors
                    String errorMessage = getErrorMessage(connection);
                    if (errorMessage != null) {
                        callback.onStatus(errorMessage);
                    } else {
                        // Save the response
                        item.response = readBody(connection);
                        callback.onResultLoaded(item);
                    }
                } catch (Exception e) {
                    // Invoke the callback but also include an error message
                    String errorMessage = e.getMessage();
                    callback.onStatus(errorMessage);
                }
            }
        }).start();
    }

    /**
     * The same flow as queryAccidents with checkType=wanted. It adds X-Requested-With and a form
     * Content-Type but sends no Accept or Origin header.
     */
    public void queryWanted(final ImageItem item, final ImageListener callback) {
        // Create a new thread for communications
        new Thread(new Runnable() {
            public void run() {
                // Communicate with the server
                try {
                    // Open the connection
                    String url = "http://www.gibdd.ru/proxy/check/auto/wanted";

                    HttpURLConnection connection = openPostConnection(url);
                    connection.addRequestProperty("Referer", "http://www.gibdd.ru/check/auto/");
                    connection.addRequestProperty("X-Requested-With", "XMLHttpRequest");
                    connection.addRequestProperty("Accept-Language", "en-us");
                    connection.addRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.addRequestProperty("Host", "check.gibdd.ru");
                    connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    connection.addRequestProperty("User-Agent", userAgent);
                    String sessionId = item.sessionId;
                    if (sessionId != null && sessionId.length() > 0) {
                        connection.addRequestProperty("Cookie", "JSESSIONID=" + sessionId + "; " +
                                "JSESSIONID=" + sessionId + "; _ga=GA1.2.973644309.1431605322; _gat=1; _ym_isad=2; _ym_uid=1472120936328369035");
                    }

                    String queryBody = String.format("vin=%s&captchaWord=%s&checkType=wanted", item.vin, item.captchaAnswer);

                    writeBody(connection, queryBody);

                    // Check for HTTP errors
                    String errorMessage = getErrorMessage(connection);
                    if (errorMessage != null) {
                        callback.onStatus(errorMessage);
                    } else {
                        // Save the response
                        item.response = readBody(connection);
                        callback.onResultLoaded(item);
                    }
                } catch (Exception e) {
                    // Invoke the callback but also include an error message
                    String errorMessage = e.getMessage();
                    callback.onStatus(errorMessage);
                }
            }
        }).start();
    }

    /**
     * Fetches the pledge registry captcha over HTTPS. The session id from this response goes into
     * item.sessionId, which queryPledges sends back.
     */
    public void loadPledgeCaptcha(final ImageItem item, final ImageListener callback) {

        // Create a new thread for communications
        new Thread(new Runnable() {
            public void run() {
                // Communicate with the server
                try {
                    String url = "https://www.reestr-zalogov.ru/captcha/generateCaptcha?6546.136923912899";

                    // Open the connection
                    HttpsURLConnection connection = openSecureGetConnection(url);
                    connection.addRequestProperty("Referer", "https://www.reestr-zalogov.ru/search/index");
                    connection.addRequestProperty("Accept-Language", "en-us");
                    connection.addRequestProperty("Accept-Encoding", "gzip, deflate");
                    connection.addRequestProperty("User-Agent", userAgent);

                    // Check for HTTP errors
                    String errorMessage = getErrorMessage(connection);
                    if (errorMessage != null) {
                        callback.onStatus(errorMessage);
                    } else {
                        // The session id is read from the same response that carries the image, so
                        // the answer typed for this image matches the cookie sent later.
                        item.sessionId = extractSessionId(connection);
                        item.bitmap = readBitmap(connection);
                        item.textCaptcha = true;
                        callback.onImageLoaded(item);
                    }
                } catch (Exception e) {
                    // Invoke the callback but also include an error message
                    String errorMessage = e.getMessage();
                    callback.onStatus(errorMessage);
                }
            }
        }).start();
    }

    /**
     * Posts the captcha answer and VIN to the pledge registry with the session id from
     * loadPledgeCaptcha. The form name and uuid are fixed for every request.
     */
    public void queryPledges(final ImageItem item, final ImageListener callback) {
        // Create a new thread for communications
        new Thread(new Runnable() {
            public void run() {
                // Communicate with the server
                try {
                    // Open the connection
                    String url = "https://www.reestr-zalogov.ru/search/endpoint";

                    HttpsURLConnection connection = openSecurePostConnection(url);
                    connection.addRequestProperty("Referer", "https://www.reestr-zalogov.ru/search/index");
                    connection.addRequestProperty("Accept-Language", "en-us");
                    connection.addRequestProperty("Accept-Encoding", "gzip, deflate, br");
                    connection.addRequestProperty("User-Agent", userAgent);
                    String sessionId = item.sessionId;
                    if (sessionId != null && sessionId.length() > 0) {
                        String cookie = "JSESSIONID=" + sessionId + "; _ga=GA1.2.442005653.1483767275";
                        connection.addRequestProperty("Cookie", cookie);
                    }

                    // The captcha answer and VIN are formatted in without URL encoding.
                    String queryBody = String.format("captcha=%s&VIN=%s&formName=vehicle-form&uuid=dd1b9669-aea9-4b7d-b58a-0ff308b63822", item.captchaAnswer, item.vin);
                    writeBody(connection, queryBody);

                    // Check for HTTP errors
                    String errorMessage = getErrorMessage(connection);
                    if (errorMessage != null) {
                        // Any error status is replaced by a fixed message: 403 means the captcha
                        // digits were wrong, and every other error reads as "no records found in
                        // the pledge database". The server's own error text is never shown.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN)
                            callback.onStatus("Цифры с картинки введены неверно.");
                        else
                            callback.onStatus("В базе залогов записей не найдено.");
                    } else {
                        // Save the response
                        item.response = readBody(connection);
                        callback.onResultLoaded(item);
                    }
                } catch (Exception e) {
                    // Invoke the callback but also include an error message
                    String errorMessage = e.getMessage();
                    callback.onStatus(errorMessage);
                }
            }
        }).start();
    }

}
