/*
 * Runs Http against a local JDK HttpServer on a free port, which answers 404 with "not here" for
 * /missing and 200 with "hello" for any other path, and records the last request's body,
 * Authorization and Content-Type headers. The tests check results rather than exceptions: a
 * non-2xx answer or an unreachable host gives a failed HttpResult carrying an error, and a failed
 * download leaves no file.
 */
package com.obnomex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;
    /**
     * Set by the handler on the server's thread and read by the test after Http returns; each
     * request overwrites all three.
     */
    private String lastBody;
    private String lastAuth;
    private String lastContentType;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Read for every request, so after a GET lastBody holds an empty string.
            lastBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            lastAuth = exchange.getRequestHeaders().getFirst("Authorization");
            lastContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String path = exchange.getRequestURI().getPath();
            int status = path.equals("/missing") ? 404 : 200;
            byte[] body = (path.equals("/missing") ? "not here" : "hello").getBytes(StandardCharsets.UTF_8);
            // Every answer carries Last-Modified, so getGivesBodyAndHeaders can check that headers
            // are exposed and parse as dates.
            exchange.getResponseHeaders().add("Last-Modified", "Wed, 21 Oct 2015 07:28:00 GMT");
            // The length is set from the body, so the client gets a fixed-length response, for the
            // 404 as well.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void getGivesBodyAndHeaders() {
        Http.HttpResult<String> r = Http.get(base + "/page");
        assertTrue(r.isSuccess());
        assertEquals("hello", r.getData());
        assertNotNull(r.getHeaders().getDate("Last-Modified"));
        assertNull(r.getError());
    }

    @Test
    public void non2xxAnswerIsAFailureWithoutData() {
        Http.HttpResult<String> r = Http.get(base + "/missing");
        assertFalse(r.isSuccess());
        assertNull(r.getData());
        // The error message carries the status code, so "404" is found in it.
        assertTrue(r.getError().getMessage().contains("404"));
    }

    @Test
    public void unreachableServerIsAFailureNotAnException() throws Exception {
        int port;
        // Opens and closes a socket to get a port that was free a moment ago and has no listener
        // now, so the connection fails.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Http.HttpResult<String> r = Http.get("http://127.0.0.1:" + port + "/");
        assertFalse(r.isSuccess());
        assertNotNull(r.getError());
    }

    @Test
    public void authParamsSendBasicCredentials() {
        Http.get(Http.authParams("user", "secret"), base + "/share");
        // The expected header is the Basic form built from the given user and password; with
        // defaultParams no header is sent and lastAuth reads null.
        assertEquals("Basic dXNlcjpzZWNyZXQ=", lastAuth);
        Http.get(Http.defaultParams(), base + "/share");
        assertNull(lastAuth);
    }

    @Test
    public void postSendsTheFieldsFormEncoded() {
        Map<String, String> fields = new LinkedHashMap<>();
        // A space and an ampersand show the encoding: the space becomes %20 rather than +, &
        // becomes %26; LinkedHashMap keeps the field order fixed for the string compare.
        fields.put("ssoId", "a b");
        fields.put("token", "x&y");
        assertTrue(Http.post(base + "/kv", fields).isSuccess());
        assertEquals("ssoId=a%20b&token=x%26y", lastBody);
    }

    @Test
    public void postMultipartSendsFieldsAndFile() throws Exception {
        File f = tmp.newFile("pkg.bin");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("FILEDATA".getBytes(StandardCharsets.UTF_8));
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("appId", "7");
        // The file goes as the part named "package" and carries its file name, next to the plain
        // appId field.
        assertTrue(Http.postMultipart(base + "/add", fields, "package", f).isSuccess());
        assertTrue(lastContentType.startsWith("multipart/form-data"));
        assertTrue(lastBody.contains("name=\"appId\"") && lastBody.contains("7"));
        assertTrue(lastBody.contains("name=\"package\"; filename=\"pkg.bin\"") && lastBody.contains("FILEDATA"));
    }

    @Test
    public void downloadWritesTheFile() throws Exception {
        File target = new File(tmp.getRoot(), "icons.zip");
        Http.HttpResult<File> r = Http.download(base + "/icons", target);
        assertTrue(r.isSuccess());
        // The target file holds the response body.
        assertEquals("hello", FormatUtil.readFileText(target));
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        // The target exists before the call, so this passes only if the download removes it on a
        // 404, not merely skips creating it.
        File target = tmp.newFile("icons.zip");
        assertFalse(Http.download(base + "/missing", target).isSuccess());
        assertFalse(target.exists());
    }
}
