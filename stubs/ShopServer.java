// Stand-in for the shop's app server (https://www.shop.example/app_server/), which can't be had here.
// It answers the app's two calls, signup.aspx and login.aspx, over HTTPS on 127.0.0.1:443 with the
// self-signed certificate in stubs/shop.jks, and keeps accounts in memory while it runs.
// Start it from the project root, as root: java stubs/ShopServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {
    // email -> { password, customer id }
    static final Map<String, String[]> accounts = new HashMap<>();

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream("stubs/shop.jks")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/app_server/signup.aspx", ex -> answer(ex, signup(form(ex))));
        server.createContext("/app_server/login.aspx", ex -> answer(ex, login(form(ex))));
        server.start();
        System.out.println("ShopServer listening on https://www.shop.example/app_server/");
    }

    static synchronized String signup(Map<String, String> form) {
        String email = form.getOrDefault("email", "");
        if (email.isEmpty() || accounts.containsKey(email)) {
            return "";
        }
        String id = String.valueOf(1001 + accounts.size());
        accounts.put(email, new String[] { form.getOrDefault("pass", ""), id });
        return id;
    }

    static synchronized String login(Map<String, String> form) {
        String[] account = accounts.get(form.getOrDefault("email", ""));
        boolean ok = account != null && "login".equals(form.get("key")) && account[0].equals(form.get("password"));
        return ok ? account[1] : "";
    }

    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void answer(HttpExchange ex, String customerId) throws IOException {
        byte[] json = ("{\"customer_id\":\"" + customerId + "\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, json.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(json);
        }
    }
}
