package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

    /** One part of a multipart/form-data body: its field name, file name (null for a plain field) and data. */
    static final class Part {
        final String name;
        final String fileName;
        final byte[] data;

        Part(String name, String fileName, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.data = data;
        }
    }

    private static final Pattern NAME = Pattern.compile("(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

    /** The parts of a multipart/form-data POST; empty for any other request. */
    List<Part> parts() throws IOException {
        List<Part> parts = new ArrayList<>();
        String type = header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (!isPost() || b < 0 || !type.startsWith("multipart/form-data")) {
            return parts;
        }
        byte[] delimiter = ("\r\n--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body().length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body(), 0, data, 2, body().length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            if (from + 1 < data.length && data[from] == '-' && data[from + 1] == '-') {
                break;
            }
            int end = indexOf(data, delimiter, from);
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), from);
            if (end < 0 || headersEnd < 0 || headersEnd > end) {
                break;
            }
            String headers = new String(data, from, headersEnd - from, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                Matcher name = NAME.matcher(line);
                if (line.toLowerCase().startsWith("content-disposition:") && name.find()) {
                    Matcher file = FILE_NAME.matcher(line);
                    byte[] value = new byte[end - headersEnd - 4];
                    System.arraycopy(data, headersEnd + 4, value, 0, value.length);
                    parts.add(new Part(name.group(1), file.find() ? file.group(1) : null, value));
                }
            }
            start = end;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int k = from; k <= data.length - what.length; k++) {
            for (int j = 0; j < what.length; j++) {
                if (data[k + j] != what[j]) {
                    continue outer;
                }
            }
            return k;
        }
        return -1;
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
