// Stand-in for the remote sites the app calls, which can't be reached from here: the VIN
// decoder (www.ahelp.ua), the traffic police checks (check.gibdd.ru, www.gibdd.ru), the OSAGO
// policy registry (dkbm-web.autoins.ru) and the notary pledge registry (www.reestr-zalogov.ru,
// HTTPS). It listens on loopback; the app's URLs stay as they are and reach it through the JVM's
// proxy settings, which start() sets. Replies are computed from the request, the captcha session
// and the data file sites.json beside this file.
package sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Year;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Unlike the real sites, every captcha here is a random five-digit number that newSession prints
 * to standard output and lastAnswer hands back, so a test can read the answer instead of solving
 * the image.
 */
public final class StandInSites {
    private static final String KEYS = "target/stand-in/";
    private static final String DECODER = "http://www.ahelp.ua/parts/vin_h.php";
    private static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";
    private static final SecureRandom random = new SecureRandom();
    private static final Map<String, String> sessions = new ConcurrentHashMap<>();
    private static volatile String lastAnswer;
    private static JSONObject data;

    private StandInSites() {
    }

    /** Starts the sites once for this JVM and points its proxy and trust settings at them. */
    public static synchronized void start() throws Exception {
        if (data != null)
            return;
        try (InputStream in = StandInSites.class.getResourceAsStream("sites.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", StandInSites::handle);
        http.start();

        char[] password = "stand-in".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYS + "site.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", StandInSites::handle);
        https.start();
        ServerSocket tunnel = new ServerSocket(0, 50, loopback);
        int httpsPort = https.getAddress().getPort();
        startThread(() -> {
            while (true)
                tunnel(tunnel.accept(), httpsPort);
        });

        System.setProperty("http.proxyHost", loopback.getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        System.setProperty("https.proxyHost", loopback.getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", KEYS + "trust.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
    }

    /** The captcha answer issued last, as the log shows it. */
    public static String lastAnswer() {
        return lastAnswer;
    }

    private interface Job {
        void run() throws Exception;
    }

    private static void startThread(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                // the connection or the listener is gone
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers a CONNECT request and pipes the bytes to the TLS listener, whatever the host. */
    private static void tunnel(Socket client, int httpsPort) {
        startThread(() -> {
            InputStream in = client.getInputStream();
            int last = 0, b;
            // the request ends with an empty line
            while ((b = in.read()) != -1 && !(b == '\n' && last == '\n'))
                if (b != '\r')
                    last = b;
            Socket site = new Socket(InetAddress.getLoopbackAddress(), httpsPort);
            client.getOutputStream().write(
                    "HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            startThread(() -> pipe(site.getInputStream(), client));
            pipe(in, site);
        });
    }

    private static void pipe(InputStream from, Socket to) throws IOException {
        try (Socket target = to) {
            from.transferTo(target.getOutputStream());
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost()
                    : exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            form.putAll(parse(uri.getRawQuery()));
            boolean post = exchange.getRequestMethod().equals("POST");
            String path = uri.getPath();
            String session = session(exchange.getRequestHeaders().getFirst("Cookie"));
            if (host.equals("www.ahelp.ua") && path.equals("/parts/vin_h.php")) {
                decode(exchange, form);
            } else if (host.equals("check.gibdd.ru") && path.equals("/proxy/captcha.jpg")) {
                captcha(exchange, newSession(exchange));
            } else if (host.endsWith("gibdd.ru") && path.startsWith("/proxy/check/auto/") && post) {
                trafficPolice(exchange, path.substring("/proxy/check/auto/".length()), session, form);
            } else if (host.equals("dkbm-web.autoins.ru") && path.equals("/dkbm-web-1.0/policy.htm")) {
                if (post)
                    policy(exchange, session, form);
                else
                    reply(exchange, 200, "text/html", page("Проверка полиса ОСАГО", newSession(exchange)));
            } else if (host.equals("dkbm-web.autoins.ru") && path.equals("/dkbm-web-1.0/simpleCaptcha.png")
                    && session != null && sessions.containsKey(session)) {
                captcha(exchange, session);
            } else if (host.equals("www.reestr-zalogov.ru") && path.equals("/search/index")) {
                reply(exchange, 200, "text/html", page("Реестр уведомлений о залоге", null));
            } else if (host.equals("www.reestr-zalogov.ru") && path.equals("/captcha/generateCaptcha")) {
                captcha(exchange, newSession(exchange));
            } else if (host.equals("www.reestr-zalogov.ru") && path.equals("/search/endpoint") && post) {
                pledges(exchange, session, form);
            } else {
                reply(exchange, 404, "text/html", page("Not Found", null));
            }
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> result = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    result.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim());
            }
        }
        return result;
    }

    /** The first JSESSIONID of a Cookie header. */
    private static String session(String cookie) {
        if (cookie != null)
            for (String part : cookie.split(";\\s*"))
                if (part.startsWith("JSESSIONID="))
                    return part.substring("JSESSIONID=".length());
        return null;
    }

    private static String newSession(HttpExchange exchange) {
        String id = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        String answer = String.valueOf(10000 + random.nextInt(90000));
        sessions.put(id, answer);
        lastAnswer = answer;
        System.out.println("stand-in sites: captcha " + answer + " for session " + id);
        exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
        return id;
    }

    /** True once for the session's own answer: each captcha serves one query. */
    private static boolean solved(String session, String answer) {
        return session != null && answer != null && answer.equals(sessions.remove(session));
    }

    private static void captcha(HttpExchange exchange, String session) throws IOException {
        String answer = sessions.get(session);
        BufferedImage image = new BufferedImage(150, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 150, 50);
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < 6; i++)
            g.drawLine(random.nextInt(150), random.nextInt(50), random.nextInt(150), random.nextInt(50));
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 30));
        for (int i = 0; i < answer.length(); i++)
            g.drawString(answer.substring(i, i + 1), 12 + 26 * i, 36 + random.nextInt(8) - 4);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        reply(exchange, 200, "image/png", png.toByteArray());
    }

    private static String page(String title, String session) {
        return "<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>"
                + (session == null ? "" : "<img src='simpleCaptcha.png'>") + "</body></html>";
    }

    private static JSONObject records(String vin) throws Exception {
        JSONObject all = data.getJSONObject("records");
        return vin != null && all.has(vin) ? all.getJSONObject(vin) : new JSONObject();
    }

    // VIN decoder: a result table for a known maker, else the maker selector
    private static void decode(HttpExchange exchange, Map<String, String> form) throws Exception {
        String vin = form.get("vin");
        if (vin == null || !vin.matches("[A-HJ-NPR-Z0-9]{17}")) {
            reply(exchange, 400, "text/html", page("Неверный VIN", null));
            return;
        }
        JSONObject makers = data.getJSONObject("makers");
        String maker = form.get("maker");
        if (maker == null) {
            for (Iterator<String> it = makers.keys(); it.hasNext(); ) {
                String key = it.next();
                if (makers.getJSONObject(key).getJSONArray("wmi").toString().contains('"' + vin.substring(0, 3) + '"'))
                    maker = key;
            }
        }
        StringBuilder html = new StringBuilder("<html><body>");
        if (maker == null) {
            html.append("<select id=\"select_maker\"><option value='Выберите производителя'>-</option>");
            for (Iterator<String> it = makers.keys(); it.hasNext(); ) {
                String key = it.next();
                html.append(option(DECODER + "?maker=" + key, makers.getJSONObject(key).getString("name")));
            }
            html.append(option(DECODER + "?maker=skip", "skip")).append("</select>");
        } else {
            html.append("<table><tr><th>Расшифровка VIN ").append(vin).append("</th></tr>")
                    .append("<tr><td>WMI</td><td>VDS</td><td>VIS</td></tr><tr><td>").append(vin, 0, 3)
                    .append("</td><td>").append(vin, 3, 9).append("</td><td>").append(vin, 9, 17)
                    .append("</td></tr>");
            if (makers.has(maker)) {
                JSONObject m = makers.getJSONObject(maker);
                row(html, "Марка", m.getString("name"));
                JSONObject models = m.getJSONObject("models");
                for (Iterator<String> it = models.keys(); it.hasNext(); ) {
                    String code = it.next();
                    if (vin.startsWith(code, 3))
                        row(html, "Модель", models.getString(code));
                }
                row(html, "Страна", m.getString("country"));
                row(html, "Производитель", "<a href='" + m.getString("site") + "'>" + m.getString("company") + "</a>");
            }
            int code = YEAR_CODES.indexOf(vin.charAt(9));
            if (code >= 0) {
                int year = 1980 + code;
                while (year + 30 <= Year.now().getValue())
                    year += 30;
                row(html, "Год выпуска", String.valueOf(year));
            }
            row(html, "Серийный номер", vin.substring(11));
            html.append("</table>");
        }
        reply(exchange, 200, "text/html", html.append("</body></html>").toString());
    }

    private static String option(String value, String text) {
        return "<option value='" + value + "'>" + text + "</option>";
    }

    private static void row(StringBuilder html, String label, String value) {
        html.append("<tr><td>").append(label).append("</td><td>").append(value).append("</td></tr>");
    }

    private static void trafficPolice(HttpExchange exchange, String check, String session,
                                      Map<String, String> form) throws Exception {
        JSONObject result = new JSONObject();
        JSONObject records = records(form.get("vin"));
        if (!solved(session, form.get("captchaWord"))) {
            result.put("status", 201).put("message", "Проверка CAPTCHA не была пройдена из-за неверного введенного значения.");
        } else if (check.equals("history")) {
            if (records.has("history"))
                result.put("status", 200).put("RequestResult", records.get("history"));
            else
                result.put("status", 404).put("message", "Сведения о регистрации не найдены");
        } else {
            JSONArray list = records.optJSONArray(check);
            result.put("status", 200).put("RequestResult", new JSONObject()
                    .put(check.equals("dtp") ? "Accidents" : "records", list != null ? list : new JSONArray()));
        }
        reply(exchange, 200, "application/json", result.put("vin", form.get("vin")).toString());
    }

    private static void policy(HttpExchange exchange, String session, Map<String, String> form) throws Exception {
        JSONObject result = new JSONObject();
        JSONArray policies = records(form.get("vin")).optJSONArray("osago");
        if (!solved(session, form.get("answer")))
            result.put("validCaptcha", false);
        else if (policies == null)
            result.put("validCaptcha", true).put("errorMessage",
                    "Сведения о договоре ОСАГО на " + form.get("date") + " не найдены.");
        else
            result.put("validCaptcha", true).put("errorMessage", JSONObject.NULL)
                    .put("policyResponseUIItems", policies);
        reply(exchange, 200, "application/json", result.toString());
    }

    private static void pledges(HttpExchange exchange, String session, Map<String, String> form) throws Exception {
        JSONArray list = records(form.get("VIN")).optJSONArray("pledges");
        if (!solved(session, form.get("captcha")))
            reply(exchange, 403, "text/html", page("Forbidden", null));
        else if (list == null)
            reply(exchange, 404, "text/html", page("Not Found", null));
        else
            reply(exchange, 200, "application/json", new JSONObject().put("list", list).toString());
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        reply(exchange, status, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // no keep-alive: the client's cleaner of unread bodies trips over Robolectric's TLS
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
