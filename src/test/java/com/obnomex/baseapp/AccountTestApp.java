/*
 * Application for the account tests that, before the app's own start, points AppConstants at an
 * in-process HTTP server and resets what that server knows. Tests fill sessions and entitlements,
 * may set ssoTrouble to force a status, and read couponCodes afterwards. The test thread and the
 * server's handler threads share these statics, hence the concurrent collections and the volatile
 * field. The server is created once per process and reused by every later app instance.
 */
package com.obnomex.baseapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app as the account tests run it: its content server is a local one the tests fill. The SSO
 * part answers the entitlements of a subscriber only for a session of that subscriber (401
 * otherwise); the coupon part records the codes it gets and knows none of them.
 */
public class AccountTestApp extends CloneApp {

    private static HttpServer server;
    /** session id -> the subscriber it belongs to */
    static final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** subscriber -> entitlements JSON */
    static final Map<String, String> entitlements = new ConcurrentHashMap<>();
    /** the status the SSO server answers with whatever is asked; 0 for none */
    static volatile int ssoTrouble;
    static final List<String> couponCodes = new CopyOnWriteArrayList<>();

    @Override
    public void onCreate() {
        // The server runs and AppConstants is initialized again before super.onCreate, so whatever
        // the app's start reads from AppConstants already points at the local server.
        startServer();
        super.onCreate();
    }

    private static synchronized void startServer() {
        // State is cleared on every start, even when the server is reused, so one test's sessions,
        // codes or forced status never reach the next.
        sessions.clear();
        entitlements.clear();
        ssoTrouble = 0;
        couponCodes.clear();
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port; the real port is read back from
                // getAddress below.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/sso/subscribers/", AccountTestApp::entitlements);
            server.createContext("/coupon", AccountTestApp::coupon);
            server.start();
        }
        System.setProperty(AppConstants.SERVER_URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        AppConstants.init();
    }

    /** GET /sso/subscribers/{subscriber}/entitlements */
    private static void entitlements(HttpExchange ex) throws IOException {
        // "/sso/subscribers/SUB-1/entitlements" splits into "", "sso", "subscribers", "SUB-1",
        // "entitlements". A valid path therefore has five parts, with the subscriber at index 3;
        // any other shape leaves subscriber null and yields 401.
        String[] path = ex.getRequestURI().getPath().split("/");
        String subscriber = path.length == 5 && path[4].equals("entitlements") ? path[3] : null;
        String session = ex.getRequestHeaders().getFirst("X-SessionId");
        // A forced status wins over every other check and is sent with an empty body.
        if (ssoTrouble != 0) {
            answer(ex, ssoTrouble, "");
        } else if (subscriber != null && session != null && subscriber.equals(sessions.get(session))) {
            String json = entitlements.get(subscriber);
            answer(ex, 200, json != null ? json : "[]");
        } else {
            answer(ex, 401, "");
        }
    }

    /** POST /coupon with form field code: no code is known, so the list is empty. */
    private static void coupon(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            if (field.startsWith("code=")) {
                // "code=AB%20C" is recorded as "AB C"; every code field in the body is recorded,
                // duplicates included.
                couponCodes.add(URLDecoder.decode(field.substring(5), "UTF-8"));
            }
        }
        answer(ex, 200, "[]");
    }

    private static void answer(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown
        // length. Closing the stream ends the exchange.
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
