package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the local content server (see ContentServer): one request, with its path (relative to
 * the server's base, no leading "/"), its query and form fields, and the ways to answer it.
 */
final class Exchange {

    final HttpExchange ex;
    final String method;
    final String path;
    final Map<String, String> query;
    private Map<String, String> form;
    private byte[] body;

    Exchange(HttpExchange ex) {
        this.ex = ex;
        this.method = ex.getRequestMethod();
        String raw = ex.getRequestURI().getRawPath();
        this.path = decode(raw.startsWith("/") ? raw.substring(1) : raw);
        this.query = fields(ex.getRequestURI().getRawQuery());
    }

    boolean isGet() {
        return "GET".equals(method) || "HEAD".equals(method);
    }

    boolean isPost() {
        return "POST".equals(method);
    }

    /** The path as sent, not decoded (the push paths carry "&" and encoded tokens in it). */
    String rawPath() {
        String raw = ex.getRequestURI().getRawPath();
        return raw.startsWith("/") ? raw.substring(1) : raw;
    }

    String header(String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    byte[] body() throws IOException {
        if (body == null) {
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
        }
        return body;
    }

    /** A field of the form body (POST) or else of the query; null when missing. */
    String param(String name) throws IOException {
        if (form == null) {
            String type = header("Content-Type");
            form = isPost() && type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? fields(new String(body(), StandardCharsets.UTF_8)) : new LinkedHashMap<>();
        }
        String v = form.get(name);
        return v != null ? v : query.get(name);
    }

    static Map<String, String> fields(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(decode(k), decode(v));
        }
        return m;
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    void header(String name, String value) {
        ex.getResponseHeaders().set(name, value);
    }

    void json(int status, Object value) throws IOException {
        send(status, "application/json; charset=utf-8", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** {"error": message} with the status. */
    void fail(int status, String message) throws IOException {
        json(status, Json.of("error", message));
    }

    void html(int status, String page) throws IOException {
        send(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the answer; a HEAD request gets the headers only. */
    void send(int status, String type, byte[] data) throws IOException {
        header("Content-Type", type);
        if ("HEAD".equals(method)) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
        ex.close();
    }

    /** Sends the file, or the part a "Range: bytes=a-b" header asks for. */
    void sendRange(String type, byte[] data) throws IOException {
        header("Accept-Ranges", "bytes");
        String range = header("Range");
        if (range == null || !range.startsWith("bytes=") || range.contains(",")) {
            send(200, type, data);
            return;
        }
        String[] ab = range.substring(6).split("-", -1);
        int len = data.length;
        int from;
        int to;
        try {
            if (ab[0].isEmpty()) {
                from = Math.max(0, len - Integer.parseInt(ab[1]));
                to = len - 1;
            } else {
                from = Integer.parseInt(ab[0]);
                to = ab[1].isEmpty() ? len - 1 : Math.min(len - 1, Integer.parseInt(ab[1]));
            }
        } catch (NumberFormatException e) {
            send(416, type, new byte[0]);
            return;
        }
        if (from >= len || from > to) {
            header("Content-Range", "bytes */" + len);
            send(416, type, new byte[0]);
            return;
        }
        header("Content-Range", "bytes " + from + "-" + to + "/" + len);
        byte[] part = new byte[to - from + 1];
        System.arraycopy(data, from, part, 0, part.length);
        send(206, type, part);
    }
}
