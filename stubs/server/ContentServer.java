/*
 * Stand-in for the app's remote servers: the content server (app info, catalog, products, issue
 * downloads, covers, text search, abos, coupons, trials, purchases, in-app messages, audio, share
 * links, cloud values and files), the SSO server (login page, user info, entitlements) and the
 * push server. A small local server for tests and for trying the app; it binds to 127.0.0.1 only.
 *
 * Start it by hand (after the build):
 *     java -cp target/classes server.ContentServer stubs/data 8765
 * Tests start it in-process: ContentServer s = ContentServer.start(dataDir, 0); ... s.stop();
 * The app reaches it through AppConstants.p4pServerUrl = s.getBaseUrl() ("http://127.0.0.1:<port>/").
 *
 * Every answer is computed from the data folder, read anew on each request; "{base}" in its files
 * stands for the server's base URL. What clients change (abos, sessions, push settings, values)
 * is kept in memory until the server stops. The data folder holds:
 *   apps/<appId>.json      the app info of an app (format: AppInfo.parse); the dates of the other
 *                          documents are added from the files' modification times
 *   publications.json      {"publications": [..], "assets": [..]} (RegionalSettings.parse, without
 *                          issues)
 *   issues/<id>/issue.json one issue: its catalog entry (publicationId, date, name, free, skus,
 *                          properties, ...), "color" of its cover, and "pages": [{"articles": [{id,
 *                          resort, title, teaser, body, audio: seconds}]}]; its PDF, media.json,
 *                          ZIP and cover are made from it (IssueFiles); "pageWise": true gives
 *                          the issue the page-wise form (pdfUrlTemplate, one PDF per page), an
 *                          article's "image" (caption) an image in the ZIP, its "link" (a URL) a
 *                          link on the page, its "html5": true the form of an HTML5 article,
 *                          "serverSearch": true a textsearch.json in the ZIP naming the server's
 *                          search of the issue
 *   products.json          the product info (ProductInfo.parse); probe abos carry "probeabo" in the
 *                          sku (their trial is refused, see allowTrials), products with "free":
 *                          true are given away by POST purchase
 *   coupons.json           [{code, publicationId, days, uses, issueId?}]
 *   server.json            {"maxDevices": n} devices one app id may register, {"appKeys": {app:
 *                          key}} the app keys its cloud file folders are derived with (CloudFiles)
 *   inappmessages.json     [{id, type, text, format, key?}]
 *   push.json              {"channels": [{id, name, subscribed}]}
 *   users.json             SSO accounts, fixed sessions and the login page's redirect (see Sso)
 *   pages/<name>.html      imprint, privacy and other pages
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ContentServer {

    static final TimeZone ZONE = TimeZone.getTimeZone("Europe/Berlin");
    private static final SecureRandom RANDOM = new SecureRandom();

    final File dataDir;
    private HttpServer http;
    private ExecutorService pool;
    private String baseUrl;
    private final Store store = new Store(this);
    private final Sso sso = new Sso(this);
    private final CloudFiles cloudFiles = new CloudFiles(this, store);

    /** Push state and tokens by app id; channel subscriptions by app id and udid. */
    private final Map<String, Boolean> pushState = new HashMap<>();
    private final Map<String, Set<String>> pushTokens = new HashMap<>();
    private final Map<String, Set<String>> channelSubscriptions = new HashMap<>();
    /** Cloud values by owner (app id, plus SSO id when given). */
    private final Map<String, Map<String, String>> cloudValues = new HashMap<>();
    /** Share tokens -> {issueId, articleId}. */
    private final Map<String, String[]> shareTokens = new HashMap<>();

    private ContentServer(File dataDir) {
        this.dataDir = dataDir;
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static ContentServer start(File dataDir, int port) throws IOException {
        if (!new File(dataDir, "publications.json").isFile()) {
            throw new IOException("no data folder: " + dataDir);
        }
        ContentServer s = new ContentServer(dataDir);
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.pool = Executors.newFixedThreadPool(4);
        s.http.setExecutor(s.pool);
        s.http.createContext("/", ex -> s.handle(new Exchange(ex)));
        s.http.start();
        s.baseUrl = "http://127.0.0.1:" + s.getPort() + "/";
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** "http://127.0.0.1:<port>/", the value for AppConstants.p4pServerUrl. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The server refuses every trial unless a test's own call allows them here. */
    public void allowTrials(boolean allow) {
        store.trialsAllowed = allow;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java -cp target/classes server.ContentServer <data dir> <port>");
            System.exit(2);
        }
        ContentServer s = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("content server at " + s.getBaseUrl() + " (data " + args[0] + ")");
    }

    private void handle(Exchange r) {
        try {
            if (!route(r)) {
                r.fail(404, "not found: " + r.path);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                r.fail(500, String.valueOf(t));
            } catch (IOException ignored) {
                r.ex.close();
            }
        }
    }

    private boolean route(Exchange r) throws IOException {
        String p = r.path;
        String[] seg = p.split("/");
        if (p.startsWith("sso/")) {
            return sso.handle(r, p.substring(4));
        }
        if (p.startsWith("push/")) {
            return push(r);
        }
        if (r.isGet()) {
            if (seg.length == 5 && seg[0].equals("app") && seg[4].equals("appinfo.json")) {
                appInfo(r, seg[1]);
                return true;
            }
            switch (p) {
                case "catalog.json":
                    withLastModified(r, catalogModified());
                    r.json(200, catalog());
                    return true;
                case "productinfo.json":
                    withLastModified(r, new File(dataDir, "products.json").lastModified());
                    r.json(200, read("products.json"));
                    return true;
                case "pdfplaces.json":
                    r.json(200, pdfPlaces());
                    return true;
                default:
            }
            if (seg.length == 2 && seg[0].equals("pages") && seg[1].endsWith(".html")) {
                File f = new File(new File(dataDir, "pages"), seg[1]);
                if (!f.isFile()) {
                    return false;
                }
                withLastModified(r, f.lastModified());
                r.html(200, text(f));
                return true;
            }
            if (seg.length == 2 && seg[0].equals("issues") && seg[1].endsWith(".zip")) {
                Map<String, Object> issue = issue(seg[1].substring(0, seg[1].length() - 4));
                if (issue == null) {
                    return false;
                }
                r.send(200, "application/zip", IssueFiles.zip(issue, baseUrl));
                return true;
            }
            if (seg.length == 3 && seg[0].equals("issues") && seg[2].equals("search")) {
                Map<String, Object> issue = issue(seg[1]);
                if (issue == null) {
                    return false;
                }
                r.json(200, Json.of("hits", IssueFiles.search(issue, r.param("q"))));
                return true;
            }
            if (seg.length == 4 && seg[0].equals("issues") && seg[2].equals("pages") && seg[3].matches("\\d{1,4}\\.pdf")) {
                Map<String, Object> issue = issue(seg[1]);
                byte[] pdf = issue == null || !IssueFiles.pageWise(issue) ? null
                        : IssueFiles.pagePdf(issue, Integer.parseInt(seg[3].substring(0, seg[3].length() - 4)));
                if (pdf == null) {
                    return false;
                }
                r.send(200, "application/pdf", pdf);
                return true;
            }
            if (seg.length == 3 && seg[0].equals("issues") && seg[2].equals("cover.png")) {
                Map<String, Object> issue = issue(seg[1]);
                if (issue == null) {
                    return false;
                }
                r.send(200, "image/png", IssueFiles.png(Json.str(issue.get("color"), "#808080"), 120, 170));
                return true;
            }
            if (seg.length == 5 && p.startsWith("audio/download/list_v2/")) {
                return audioList(r, seg[4]);
            }
            if (seg.length == 3 && seg[0].equals("audio") && seg[2].endsWith(".wav")) {
                return audioFile(r, seg[1], seg[2].substring(0, seg[2].length() - 4));
            }
            if (seg.length == 3 && seg[0].equals("share")) {
                return seg[1].equals("a") ? sharedArticle(r, seg[2]) : shareToken(r, seg[1], seg[2]);
            }
        }
        if (p.equals("cloud/kvstore")) {
            cloudValues(r);
            return true;
        }
        if (p.startsWith("cloud/")) {
            return cloudFiles.handle(r);
        }
        return store.handle(r, p);
    }

    // --- data ---

    /** A data file as text, "{base}" replaced by the base URL. */
    String text(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{base}", baseUrl);
    }

    Object read(String name) throws IOException {
        return Json.parse(text(new File(dataDir, name)));
    }

    /** The issue with this id (its issue.json plus "id"), or null. */
    Map<String, Object> issue(String id) throws IOException {
        if (!id.matches("\\d{1,9}")) {
            return null;
        }
        File f = new File(new File(new File(dataDir, "issues"), id), "issue.json");
        if (!f.isFile()) {
            return null;
        }
        Map<String, Object> issue = Json.obj(Json.parse(text(f)));
        issue.put("id", Long.parseLong(id));
        return issue;
    }

    /** All issues, by id. */
    List<Map<String, Object>> issues() throws IOException {
        List<Map<String, Object>> list = new ArrayList<>();
        String[] ids = new File(dataDir, "issues").list();
        if (ids != null) {
            Arrays.sort(ids);
            for (String id : ids) {
                Map<String, Object> issue = issue(id);
                if (issue != null) {
                    list.add(issue);
                }
            }
        }
        return list;
    }

    List<Object> publications() throws IOException {
        return Json.list(Json.obj(read("publications.json")).get("publications"));
    }

    Map<String, Object> publication(long id) throws IOException {
        for (Object o : publications()) {
            if (Json.num(Json.obj(o).get("id"), -1) == id) {
                return Json.obj(o);
            }
        }
        return null;
    }

    /** The product with this sku, or null. */
    Map<String, Object> product(String sku) throws IOException {
        for (Object o : Json.list(Json.obj(read("products.json")).get("products"))) {
            if (Json.str(Json.obj(o).get("sku"), "").equals(sku)) {
                return Json.obj(o);
            }
        }
        return null;
    }

    /** A product without "publications" is sold for all of them. */
    static boolean sells(Map<String, Object> product, long publicationId) {
        Object pubs = product.get("publications");
        return pubs == null || Json.list(pubs).contains(publicationId);
    }

    static String format(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(ZONE);
        return f.format(new Date(millis));
    }

    static String randomId(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    private static long newest(File f) {
        long t = f.lastModified();
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                t = Math.max(t, newest(c));
            }
        }
        return t;
    }

    private long catalogModified() {
        return Math.max(new File(dataDir, "publications.json").lastModified(), newest(new File(dataDir, "issues")));
    }

    private static void withLastModified(Exchange r, long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        r.header("Last-Modified", f.format(new Date(millis)));
    }

    // --- documents ---

    /** The app info of apps/<appId>.json with the modification dates of the documents it names. */
    private void appInfo(Exchange r, String appId) throws IOException {
        if (!appId.matches("[A-Za-z0-9._-]+") || !new File(dataDir, "apps/" + appId + ".json").isFile()) {
            r.fail(404, "unknown app: " + appId);
            return;
        }
        Map<String, Object> info = Json.obj(read("apps/" + appId + ".json"));
        String catalog = format(catalogModified());
        info.putIfAbsent("regionalModified", catalog);
        info.putIfAbsent("pdfPlacesModified", catalog);
        info.putIfAbsent("productInfoModified", format(new File(dataDir, "products.json").lastModified()));
        File pages = new File(dataDir, "pages");
        info.putIfAbsent("impressumDate", format(new File(pages, "impressum.html").lastModified()));
        info.putIfAbsent("privacyDate", format(new File(pages, "privacy.html").lastModified()));
        withLastModified(r, newest(dataDir));
        r.json(200, info);
    }

    /** The regional settings: the publications with their issues. */
    private Map<String, Object> catalog() throws IOException {
        Map<String, Object> root = Json.obj(read("publications.json"));
        List<Map<String, Object>> issues = issues();
        for (Object o : Json.list(root.get("publications"))) {
            Map<String, Object> pub = Json.obj(o);
            long pubId = Json.num(pub.get("id"), -1);
            pub.put("updateUrl", baseUrl + "catalog.json");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> issue : issues) {
                if (Json.num(issue.get("publicationId"), -2) != pubId) {
                    continue;
                }
                Map<String, Object> entry = new LinkedHashMap<>(issue);
                entry.remove("pages");
                entry.remove("color");
                entry.remove("publicationId");
                entry.remove("pageWise");
                entry.remove("serverSearch");
                if (IssueFiles.pageWise(issue)) {
                    // page URLs of the reader and of the fetch after the ZIP download; "{page}" = page number
                    String pages = baseUrl + "issues/" + issue.get("id") + "/pages/{page}.pdf";
                    entry.put("pdfUrlTemplate", pages);
                    entry.put("mirrorUrlFormat", pages);
                }
                entry.put("pageCount", (long) IssueFiles.pages(issue).size());
                entry.put("size", (long) IssueFiles.zip(issue, baseUrl).length);
                entry.put("coverUrl", baseUrl + "issues/" + issue.get("id") + "/cover.png");
                entry.put("zipUrl", baseUrl + "issues/" + issue.get("id") + ".zip");
                list.add(entry);
            }
            pub.put("issues", list);
        }
        return root;
    }

    /** Issue id -> publication ids, from the issues' "pdfPlaces" property. */
    private Map<String, Object> pdfPlaces() throws IOException {
        Map<String, Object> places = new LinkedHashMap<>();
        for (Map<String, Object> issue : issues()) {
            String list = Json.str(Json.obj(issue.get("properties")).get("pdfPlaces"), null);
            if (list != null) {
                List<Object> ids = new ArrayList<>();
                for (String id : list.split(",")) {
                    ids.add(Long.parseLong(id.trim()));
                }
                places.put(String.valueOf(issue.get("id")), ids);
            }
        }
        return places;
    }

    // --- audio and sharing ---

    /** The audio items of an issue: one per article that has "audio" (seconds). */
    private boolean audioList(Exchange r, String issueId) throws IOException {
        Map<String, Object> issue = issue(issueId);
        if (issue == null) {
            return false;
        }
        List<Object> items = new ArrayList<>();
        for (Object page : IssueFiles.pages(issue)) {
            for (Object o : IssueFiles.articles(page)) {
                Map<String, Object> a = Json.obj(o);
                long seconds = Json.num(a.get("audio"), 0);
                if (seconds > 0) {
                    items.add(Json.of("id", Long.parseLong(issueId) * 100 + items.size() + 1,
                            "url", baseUrl + "audio/" + issueId + "/" + a.get("id") + ".wav",
                            "title", "", "duration", seconds, "articleIds", List.of(a.get("id"))));
                }
            }
        }
        r.json(200, items);
        return true;
    }

    private boolean audioFile(Exchange r, String issueId, String articleId) throws IOException {
        Map<String, Object> issue = issue(issueId);
        Map<String, Object> article = issue == null ? null : IssueFiles.findArticle(issue, articleId);
        long seconds = article == null ? 0 : Json.num(article.get("audio"), 0);
        if (seconds <= 0) {
            return false;
        }
        r.sendRange("audio/wav", IssueFiles.wav((int) seconds));
        return true;
    }

    /** shareGenURL: a new token for an article of an issue. */
    private boolean shareToken(Exchange r, String issueId, String articleId) throws IOException {
        Map<String, Object> issue = issue(issueId);
        if (issue == null || IssueFiles.findArticle(issue, articleId) == null) {
            return false;
        }
        String token = randomId(8);
        synchronized (shareTokens) {
            shareTokens.put(token, new String[] {issueId, articleId});
        }
        r.json(200, Json.of("token", token));
        return true;
    }

    /** shareSendURL: the shared article as a page. */
    private boolean sharedArticle(Exchange r, String token) throws IOException {
        String[] ref;
        synchronized (shareTokens) {
            ref = shareTokens.get(token);
        }
        Map<String, Object> issue = ref == null ? null : issue(ref[0]);
        Map<String, Object> a = issue == null ? null : IssueFiles.findArticle(issue, ref[1]);
        if (a == null) {
            return false;
        }
        r.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"
                + IssueFiles.html(Json.str(a.get("title"), "")) + "</title></head><body><h1>"
                + IssueFiles.html(Json.str(a.get("title"), "")) + "</h1><p><b>"
                + IssueFiles.html(Json.str(a.get("teaser"), "")) + "</b></p><p>"
                + IssueFiles.html(Json.str(a.get("body"), "")) + "</p></body></html>");
        return true;
    }

    // --- push ---

    boolean knownApp(String appId) {
        return appId != null && appId.matches("[A-Za-z0-9._-]+") && new File(dataDir, "apps/" + appId + ".json").isFile();
    }

    /**
     * The push back end under "push/mobile" (the app info's baseUrl): the app appends
     * "<appid>&newsstand=n" (state), "setpushstateon|off&appid=..&newsstand=n" or
     * "<token>&appid=..&newsstand=n" straight to it. Channels are under "push/directpush/puchannel".
     */
    private boolean push(Exchange r) throws IOException {
        if (!r.isGet()) {
            return false;
        }
        if (r.path.equals("push/directpush/puchannel")) {
            channels(r);
            return true;
        }
        String raw = r.rawPath();
        if (!raw.startsWith("push/mobile")) {
            return false;
        }
        String[] parts = raw.substring("push/mobile".length()).split("&");
        String first = Exchange.decode(parts[0]);
        Map<String, String> f = Exchange.fields(String.join("&", Arrays.copyOfRange(parts, 1, parts.length)));
        String app = f.containsKey("appid") ? f.get("appid") : first;
        if (!knownApp(app)) {
            r.json(200, Json.of("errorCode", "unknown app"));
            return true;
        }
        synchronized (pushState) {
            if (!f.containsKey("appid")) {
                r.json(200, Json.of("errorCode", "", "state", String.valueOf(Boolean.TRUE.equals(pushState.get(app)))));
                return true;
            }
            if (first.equals("setpushstateon") || first.equals("setpushstateoff")) {
                pushState.put(app, first.equals("setpushstateon"));
            } else if (!first.isEmpty()) {
                pushTokens.computeIfAbsent(app, k -> new HashSet<>()).add(first);
            } else {
                r.json(200, Json.of("errorCode", "no token"));
                return true;
            }
        }
        r.json(200, Json.of("errorCode", ""));
        return true;
    }

    /**
     * The channel list of a device, or with opcode bulksubscribe / subscribe / unsubscribe a
     * change of its subscriptions. The channel id goes under the key the app reads it from.
     */
    private void channels(Exchange r) throws IOException {
        String app = r.query.get("appid");
        String udid = r.query.get("udid");
        if (!knownApp(app) || udid == null || udid.isEmpty()) {
            r.fail(403, "unknown app or device");
            return;
        }
        List<Object> channels = Json.list(Json.obj(read("push.json")).get("channels"));
        Set<String> known = new HashSet<>();
        Set<String> defaults = new HashSet<>();
        for (Object o : channels) {
            Map<String, Object> c = Json.obj(o);
            known.add(Json.str(c.get("id"), ""));
            if (Json.bool(c.get("subscribed"))) {
                defaults.add(Json.str(c.get("id"), ""));
            }
        }
        String op = r.query.get("opcode");
        String channel = r.query.get("channel");
        synchronized (channelSubscriptions) {
            Set<String> subscribed = channelSubscriptions.computeIfAbsent(app + "/" + udid, k -> new HashSet<>(defaults));
            if (op != null) {
                List<String> ids = channel == null || channel.isEmpty() ? List.of() : Arrays.asList(channel.split(","));
                if (!known.containsAll(ids) || !Set.of("bulksubscribe", "subscribe", "unsubscribe").contains(op)) {
                    r.fail(400, "unknown channel or opcode");
                    return;
                }
                if (op.equals("bulksubscribe")) {
                    subscribed.clear();
                    subscribed.addAll(ids);
                } else if (op.equals("subscribe")) {
                    subscribed.addAll(ids);
                } else {
                    subscribed.removeAll(ids);
                }
                r.json(200, Json.of("errorCode", ""));
                return;
            }
            List<Object> list = new ArrayList<>();
            for (Object o : channels) {
                String id = Json.str(Json.obj(o).get("id"), "");
                list.add(Json.of("", id, "name", Json.obj(o).get("name"), "subscribed", subscribed.contains(id)));
            }
            r.json(200, list);
        }
    }

    // --- cloud values ---

    /**
     * GET kvstore?appId=..: the owner's values as [{"key": "value"}]; POST appId, the SSO id under
     * the field name the app sends it with, and data=[{"key": "value"}] (empty value = delete)
     * answers the full state after the change.
     */
    private void cloudValues(Exchange r) throws IOException {
        String appId = r.param("appId");
        if (appId == null || appId.isEmpty()) {
            r.fail(400, "appId missing");
            return;
        }
        String user = r.isPost() ? r.param("") : null;
        String owner = appId + (user == null ? "" : user);
        synchronized (cloudValues) {
            Map<String, String> values = cloudValues.computeIfAbsent(owner, k -> new LinkedHashMap<>());
            String data = r.isPost() ? r.param("data") : null;
            if (data != null) {
                for (Object o : Json.list(Json.parse(data))) {
                    for (Map.Entry<String, Object> e : Json.obj(o).entrySet()) {
                        String v = Json.str(e.getValue(), "");
                        if (v.isEmpty()) {
                            values.remove(e.getKey());
                        } else {
                            values.put(e.getKey(), v);
                        }
                    }
                }
            }
            List<Object> list = new ArrayList<>();
            for (Map.Entry<String, String> e : values.entrySet()) {
                list.add(Json.of(e.getKey(), e.getValue()));
            }
            r.json(200, list);
        }
    }

    /** Copies the cloud values of one owner to another where that lacks the key (CloudFiles' merge). */
    void mergeCloudValues(String from, String to) {
        synchronized (cloudValues) {
            Map<String, String> target = cloudValues.computeIfAbsent(to, k -> new LinkedHashMap<>());
            for (Map.Entry<String, String> e : cloudValues.getOrDefault(from, Map.of()).entrySet()) {
                target.putIfAbsent(e.getKey(), e.getValue());
            }
        }
    }
}
