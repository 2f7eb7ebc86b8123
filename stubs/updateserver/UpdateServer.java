/*
 * Stand-in for the update server https://hot-update.game-host.example/api/app/hot_update, which can't
 * be had here. HTTPS on 127.0.0.1:443 with the self-signed key for that name in
 * stubs/updateserver/update-server.p12 (password changeit); stubs/hosts points the name at this machine.
 *
 *   java stubs/updateserver/UpdateServer.java <patch folder> <app id> <app key>
 *
 * It checks the request's _appid and _sign (signed as UpgradeManager.buildSignedQuery signs, with the
 * app key) and answers code 1 when they fail; else code 0 with data.manifest.bundles and data.updates
 * for each patch in the folder, named <package>-<version>.zip, which it serves under /patches/.
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

    public static final String HOST = "hot-update.game-host.example";

    private final File patchDir;
    private final String appId;
    private final String appKey;
    private final HttpsServer server;

    public UpdateServer(File patchDir, String appId, String appKey) throws Exception {
        this.patchDir = patchDir;
        this.appId = appId;
        this.appKey = appKey;
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/updateserver/update-server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/app/hot_update", this::answerUpdates);
        server.createContext("/patches/", this::servePatch);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void answerUpdates(HttpExchange exchange) throws IOException {
        Map<String, String> params = new TreeMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!appId.equals(params.get("_appid")) || !expectedSign(params).equals(params.get("_sign"))) {
            send(exchange, "{\"code\":1,\"msg\":\"sign error\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder bundles = new StringBuilder();
        StringBuilder updates = new StringBuilder();
        File[] patches = patchDir.listFiles((dir, name) -> name.matches(".+-\\d+\\.zip"));
        for (File patch : patches == null ? new File[0] : patches) {
            String name = patch.getName();
            int dash = name.lastIndexOf('-');
            String pkg = name.substring(0, dash);
            String version = name.substring(dash + 1, name.length() - 4);
            String sep = bundles.length() == 0 ? "" : ",";
            bundles.append(sep).append("{\"pkg\":\"").append(pkg).append("\",\"version\":").append(version).append('}');
            updates.append(sep).append("{\"pkg\":\"").append(pkg).append("\",\"version\":").append(version)
                    .append(",\"url\":\"https://").append(HOST).append("/patches/").append(name).append("\"}");
        }
        send(exchange, ("{\"code\":0,\"data\":{\"manifest\":{\"bundles\":[" + bundles + "]},\"updates\":["
                + updates + "]}}").getBytes(StandardCharsets.UTF_8));
    }

    private String expectedSign(Map<String, String> params) {
        StringBuilder values = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("_sign")) {
                values.append(param.getKey()).append('=')
                        .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8)).append('&');
            }
        }
        values.append("key=").append(sha1Hex(appKey + params.get("_timestamp")));
        return sha1Hex(values.toString());
    }

    private void servePatch(HttpExchange exchange) throws IOException {
        File patch = new File(patchDir, new File(exchange.getRequestURI().getPath()).getName());
        if (!patch.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, Files.readAllBytes(patch.toPath()));
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static String sha1Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        new UpdateServer(new File(args[0]), args[1], args[2]).start();
        System.out.println("update server on https://" + HOST + "/ (127.0.0.1:443), patches from " + args[0]);
    }
}
