/*
 * Wraps one shared OkHttpClient in blocking calls that turn every outcome into an HttpResult. get,
 * post and postMultipart build a Request and pass it to text(), which reads the body as a string;
 * download streams the body into a file instead. Each public method catches Throwable, so bad
 * URLs, null arguments and I/O errors all come back as a failed result with empty headers, while a
 * non-2xx answer keeps the server's headers.
 */
package com.obnomex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Blocking HTTP calls of the app. No method throws: a failed call (no connection, or an answer
 * outside 2xx) gives a result whose isSuccess() is false, getData() null and getError() the cause.
 * Call these off the UI thread.
 */
public class Http {

    /**
     * Shared by all calls here, with 15 s to connect and 30 s between reads; createClient is also
     * public for callers that need other timeouts.
     */
    private static final OkHttpClient CLIENT = createClient(15000, 30000);

    /** Options of a request: basic-auth credentials or none. */
    public static class Params {
        /**
         * When both are null, no credentials are sent; see get(Params, String).
         */
        final String user;
        final String password;

        Params(String user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    /** Outcome of one call: body, answer headers, and the cause of a failure. */
    public static class HttpResult<T> {
        private final T data;
        private final Headers headers;
        private final Throwable error;

        HttpResult(T data, Headers headers, Throwable error) {
            this.data = data;
            this.headers = headers;
            this.error = error;
        }

        /** true for an answer with a 2xx status. */
        public boolean isSuccess() {
            // Success is defined only by the absence of an error; every constructor call here
            // pairs a non-null error with null data.
            return error == null;
        }

        /** The body (or the downloaded file); null when the call failed. */
        public T getData() {
            return data;
        }

        /** Answer headers, empty when no answer came. */
        public Headers getHeaders() {
            return headers;
        }

        /** Why the call failed; null on success. */
        public Throwable getError() {
            return error;
        }
    }

    public static Params defaultParams() {
        return new Params(null, null);
    }

    public static Params authParams(String user, String password) {
        return new Params(user, password);
    }

    /** A client with the given timeouts in milliseconds. */
    public static OkHttpClient createClient(int connectTimeoutMs, int readTimeoutMs) {
        return new OkHttpClient.Builder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }

    /** GET the url; the body as text. */
    public static HttpResult<String> get(String url) {
        return get(defaultParams(), url);
    }

    public static HttpResult<String> get(Params params, String url) {
        try {
            Request.Builder b = new Request.Builder().url(url);
            // Authorization is sent only when both user and password are set; a single one of them
            // is ignored.
            if (params.user != null && params.password != null) {
                b.header("Authorization", Credentials.basic(params.user, params.password));
            }
            return text(b.build());
        } catch (Throwable t) {
            // Also covers an invalid URL, which Request.Builder.url rejects with
            // IllegalArgumentException, and a null params.
            return new HttpResult<>(null, Headers.of(), t);
        }
    }

    /** POST the fields form-encoded. */
    public static HttpResult<String> post(String url, Map<String, String> fields) {
        try {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                // Fields go in the map's iteration order, so the caller's choice of map type
                // decides their order.
                form.add(e.getKey(), e.getValue());
            }
            return text(new Request.Builder().url(url).post(form.build()).build());
        } catch (Throwable t) {
            return new HttpResult<>(null, Headers.of(), t);
        }
    }

    /** POST the fields and the file as multipart/form-data; the file goes under fileKey. */
    public static HttpResult<String> postMultipart(String url, Map<String, String> fields, String fileKey, File file) {
        try {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, String> e : fields.entrySet()) {
                body.addFormDataPart(e.getKey(), e.getValue());
            }
            // The file part always goes last, after the plain fields, with the file's own name and
            // a generic binary type.
            body.addFormDataPart(fileKey, file.getName(),
                    RequestBody.create(file, MediaType.get("application/octet-stream")));
            return text(new Request.Builder().url(url).post(body.build()).build());
        } catch (Throwable t) {
            return new HttpResult<>(null, Headers.of(), t);
        }
    }

    /**
     * GET the url into target. A failed download leaves no file behind, so a half-written target
     * is never taken for a whole one.
     */
    public static HttpResult<File> download(String url, File target) {
        try (Response resp = CLIENT.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!resp.isSuccessful()) {
                // Deleting on a non-2xx answer too means that an earlier file at target is gone
                // after any failed call.
                target.delete();
                return new HttpResult<>(null, resp.headers(), failure(resp));
            }
            // The output is closed before the success result is built, so the file is complete
            // when callers see it.
            try (InputStream in = resp.body().byteStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            return new HttpResult<>(target, resp.headers(), null);
        } catch (Throwable t) {
            // Reached when the copy fails midway; this removes the partial file, and the headers
            // already received are dropped.
            target.delete();
            return new HttpResult<>(null, Headers.of(), t);
        }
    }

    private static HttpResult<String> text(Request request) throws IOException {
        // The body is read to a string while the response is still open, since try-with-resources
        // closes it on return.
        try (Response resp = CLIENT.newCall(request).execute()) {
            if (!resp.isSuccessful()) {
                return new HttpResult<>(null, resp.headers(), failure(resp));
            }
            return new HttpResult<>(resp.body().string(), resp.headers(), null);
        }
    }

    private static IOException failure(Response resp) {
        // Example message: "HTTP 404 Not Found"; the text after the code comes from the status
        // line and may be empty under HTTP/2.
        return new IOException("HTTP " + resp.code() + " " + resp.message());
    }
}
