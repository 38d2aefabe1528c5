// Stand-in for the app's backend server, which can't be had. It answers every /App/... endpoint the
// app calls, by path, whatever the host name, on 127.0.0.1 port 80 (http) and
// 443 (https, with a self-signed key pair it makes on first start), from the state in Store.
//
// Standalone: java -cp <classes>:<fastjson.jar> com.elrifen.server.Server [--seed stubs/server/seed.json]
//             [--keystore target/server-keystore.p12] [--truststore target/server-truststore.p12]
// In-process (tests): Server.start() (once per JVM), Server.reset() (fresh seed state), Server.store().
// Ports: -Dserver.http.port / -Dserver.https.port (default 80 / 443).
package com.elrifen.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Server implements HttpHandler {

    /** Every host name in the URLs the app's code calls (as in stubs/server/hosts); all go into the certificate. */
    static final String[] HOSTS = {"app.shop.example", "app.teashop.example", "api.example", "api.teashop.example",
            "app.example", "app.teamall.example", "app.teastore.example", "app.partner-api.example",
            "service.example", "shop.example", "app.tea-shop.example", "app.orders.example", "localhost"};
    static final String PASSWORD = "changeit";
    private static final Pattern IMAGE = Pattern.compile("/img/(.+?)(?:_(\\d+)x(\\d+))?\\.png");

    private static Server running;
    private static volatile Store store;
    private final Map<String, byte[]> images = new HashMap<>();

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) {
            System.setProperty("server." + args[i].replace("--", ""), args[i + 1]);
        }
        start();
        System.out.println("Server listening on 127.0.0.1:" + Integer.getInteger("server.http.port", 80)
                + " (http) and :" + Integer.getInteger("server.https.port", 443) + " (https)");
    }

    /** Starts the server once per JVM and returns the running one. */
    public static synchronized Server start() {
        if (running != null) return running;
        try {
            reset();
            Server server = new Server();
            InetSocketAddress http = new InetSocketAddress(System.getProperty("server.host", "127.0.0.1"), Integer.getInteger("server.http.port", 80));
            InetSocketAddress https = new InetSocketAddress(System.getProperty("server.host", "127.0.0.1"), Integer.getInteger("server.https.port", 443));
            HttpServer plain = HttpServer.create(http, 50);
            HttpsServer secure = HttpsServer.create(https, 50);
            secure.setHttpsConfigurator(new HttpsConfigurator(sslContext(
                    new File(System.getProperty("server.keystore", "target/server-keystore.p12")),
                    new File(System.getProperty("server.truststore", "target/server-truststore.p12")))));
            for (HttpServer s : new HttpServer[]{plain, secure}) {
                s.createContext("/", server);
                s.setExecutor(Executors.newCachedThreadPool());
                s.start();
            }
            running = server;
            return server;
        } catch (Exception e) {
            throw new RuntimeException("server start failed", e);
        }
    }

    /** Replaces the state with a fresh copy of the seed file (-Dserver.seed, default stubs/server/seed.json). */
    public static void reset() {
        try {
            byte[] seed = Files.readAllBytes(Paths.get(System.getProperty("server.seed", "stubs/server/seed.json")));
            store = new Store(new String(seed, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("seed not readable", e);
        }
    }

    /** The current state; tests may change it (e.g. store().config.put("minVersionCode", 2)). */
    public static Store store() {
        return store;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Store st = store;
            if (path.startsWith("/img/")) {
                byte[] png = image(path);
                send(ex, png == null ? 404 : 200, "image/png", png);
            } else if (path.startsWith("/upload/")) {
                byte[] file;
                synchronized (st) {
                    file = st.files.get(path.substring(8));
                }
                send(ex, file == null ? 404 : 200, "image/jpeg", file);
            } else if (path.startsWith("/App/") || path.startsWith("/page/")) {
                Map<String, String> params = params(ex);
                String html;
                JSONObject answer = null;
                synchronized (st) {
                    html = st.page(path);
                    if (html == null && path.startsWith("/App/")) answer = st.call(path.substring(5), params);
                }
                if (html != null) {
                    send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                } else if (answer != null) {
                    send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 404, "text/plain", null);
                }
            } else {
                send(ex, 404, "text/plain", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", null);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (body == null) body = new byte[0];
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Query and url-encoded form parameters (UTF-8). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        }
        parse(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        return params;
    }

    private static void parse(String text, Map<String, String> params) throws IOException {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** A plain solid-colour PNG for /img/&lt;key&gt;[_&lt;w&gt;x&lt;h&gt;].png, the colour taken from the key. */
    private synchronized byte[] image(String path) throws IOException {
        Matcher m = IMAGE.matcher(path);
        if (!m.matches()) return null;
        byte[] png = images.get(path);
        if (png == null) {
            int w = m.group(2) == null ? 200 : Math.min(2000, Math.max(1, Integer.parseInt(m.group(2))));
            int h = m.group(3) == null ? 200 : Math.min(2000, Math.max(1, Integer.parseInt(m.group(3))));
            float hue = (m.group(1).hashCode() & 0xffff) / 65536f;
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(Color.getHSBColor(hue, 0.45f, 0.85f));
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
            images.put(path, png);
        }
        return png;
    }

    /**
     * The https key pair: made with the JDK's keytool when the key store is missing (SAN = every host
     * name and 127.0.0.1), plus a trust store holding the certificate, for the app JVM's
     * -Djavax.net.ssl.trustStore.
     */
    private static SSLContext sslContext(File keyStore, File trustStore) throws Exception {
        if (!keyStore.exists()) {
            File dir = keyStore.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            StringBuilder san = new StringBuilder("SAN=");
            for (String host : HOSTS) san.append("dns:").append(host).append(',');
            san.append("ip:127.0.0.1");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=app.shop.example", "-ext", san.toString(), "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            trustStore.delete();
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        if (!trustStore.exists()) {
            trustStore.getAbsoluteFile().getParentFile().mkdirs();
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("server", keys.getCertificate("server"));
            try (OutputStream out = new FileOutputStream(trustStore)) {
                trust.store(out, PASSWORD.toCharArray());
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
