package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the local content server (see ContentServer): the cloud file store the app syncs with
 * (app info params PITCService = "<base>cloud/", PITCContentUrl = "<base>cloud/files/"). Files
 * are kept in memory by owner: the SSO id (an account of users.json) where the app sends one,
 * else the app id (one the Store gave out or knows a device by); other ids are refused.
 *   POST cloud/add                multipart: appId, the SSO id (under the field name the app sends
 *                                 it with), metadata (a JSON object), the file under "package"
 *   GET  cloud/del?appId=..&package=<name>
 *   GET  cloud/merge<params>      copies the files of the app id to its SSO user, and its cloud
 *                                 values to those of the app id with the SSO id
 *   GET  cloud/files/<folder>/index.json   [{name, lastModified, metadata}]
 *   GET  cloud/files/<folder>/<name>       the file
 * In del and merge the app sends app id and SSO id run together ("appId=<app id><SSO id>"), for
 * merge straight after "merge"; they are told apart by the known app ids. An owner's folder is
 * the hex SHA-256 of the owner and the app's storage seed, itself the hex SHA-256 of
 * "storage:<app key>:<app>" (server.json "appKeys": {app: key}). add, del and merge answer
 * {"errorCode": ""} or {"errorCode": "ERROR", "error": why}.
 */
final class CloudFiles {

    private final ContentServer server;
    private final Store store;
    /** Files by owner and name. */
    private final Map<String, Map<String, Entry>> files = new HashMap<>();

    private static final class Entry {
        final byte[] data;
        final Object metadata;
        final long modified;

        Entry(byte[] data, Object metadata, long modified) {
            this.data = data;
            this.metadata = metadata;
            this.modified = modified;
        }
    }

    CloudFiles(ContentServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    synchronized boolean handle(Exchange r) throws IOException {
        String p = r.path;
        if (r.isPost() && p.equals("cloud/add")) {
            add(r);
            return true;
        }
        if (!r.isGet()) {
            return false;
        }
        if (p.equals("cloud/del")) {
            delete(r);
            return true;
        }
        if (p.startsWith("cloud/merge")) {
            String rest = r.rawPath().substring("cloud/merge".length());
            merge(r, rest.isEmpty() ? r.query : Exchange.fields(rest));
            return true;
        }
        String[] seg = p.split("/");
        return seg.length == 4 && seg[0].equals("cloud") && seg[1].equals("files") && file(r, seg[2], seg[3]);
    }

    private static Map<String, Object> error(String why) {
        return Json.of("errorCode", "ERROR", "error", why);
    }

    private List<String> users() throws IOException {
        List<String> refs = new ArrayList<>();
        for (Object o : Json.list(Json.obj(server.read("users.json")).get("accounts"))) {
            refs.add(Json.str(Json.obj(o).get("accountReference"), ""));
        }
        return refs;
    }

    /** {app id, SSO id or null} of app id and SSO id run together, or null when either is unknown. */
    private String[] split(String sent) throws IOException {
        if (sent == null) {
            return null;
        }
        List<String> users = users();
        for (String appId : store.appIds()) {
            if (sent.startsWith(appId)) {
                String user = sent.substring(appId.length());
                if (user.isEmpty() || users.contains(user)) {
                    return new String[] {appId, user.isEmpty() ? null : user};
                }
            }
        }
        return null;
    }

    private Map<String, Entry> filesOf(String owner) {
        return files.computeIfAbsent(owner, k -> new LinkedHashMap<>());
    }

    /** POST add: stores the "package" file under its file name for the app id or its SSO user. */
    private void add(Exchange r) throws IOException {
        Map<String, String> fields = new HashMap<>();
        Exchange.Part file = null;
        for (Exchange.Part part : r.parts()) {
            if (part.fileName != null && part.name.equals("package")) {
                file = part;
            } else if (part.fileName == null) {
                fields.put(part.name, new String(part.data, StandardCharsets.UTF_8));
            }
        }
        String appId = fields.get("appId");
        String user = fields.get("");
        String[] ids = appId == null || appId.isEmpty() ? null : split(appId + (user == null ? "" : user));
        if (ids == null || !ids[0].equals(appId)) {
            r.json(200, error("unknown app or user"));
            return;
        }
        String name = file == null ? "" : file.fileName.substring(file.fileName.lastIndexOf('/') + 1);
        if (name.isEmpty() || name.equals("index.json")) {
            r.json(200, error("no package"));
            return;
        }
        Object metadata;
        try {
            metadata = Json.parse(fields.getOrDefault("metadata", "{}"));
        } catch (RuntimeException e) {
            metadata = null;
        }
        if (!(metadata instanceof Map)) {
            r.json(200, error("metadata is no JSON object"));
            return;
        }
        filesOf(ids[1] != null ? ids[1] : ids[0]).put(name, new Entry(file.data, metadata, System.currentTimeMillis()));
        r.json(200, Json.of("errorCode", ""));
    }

    /** GET del: removes the file "package"; one already gone counts as removed. */
    private void delete(Exchange r) throws IOException {
        String[] ids = split(r.param("appId"));
        String name = r.param("package");
        if (ids == null) {
            r.json(200, error("unknown app or user"));
        } else if (name == null || name.isEmpty()) {
            r.json(200, error("no package"));
        } else {
            filesOf(ids[1] != null ? ids[1] : ids[0]).remove(name);
            r.json(200, Json.of("errorCode", ""));
        }
    }

    /**
     * GET merge: the app id's files go to its SSO user (the newer one where both have a file of a
     * name), its cloud values to the app id with the SSO id (where that lacks the key).
     */
    private void merge(Exchange r, Map<String, String> params) throws IOException {
        String[] ids = split(params.get("appId"));
        if (ids == null || ids[1] == null) {
            r.json(200, error(ids == null ? "unknown app or user" : "no SSO id"));
            return;
        }
        Map<String, Entry> to = filesOf(ids[1]);
        for (Map.Entry<String, Entry> e : filesOf(ids[0]).entrySet()) {
            Entry old = to.get(e.getKey());
            if (old == null || old.modified < e.getValue().modified) {
                to.put(e.getKey(), e.getValue());
            }
        }
        server.mergeCloudValues(ids[0], ids[0] + ids[1]);
        r.json(200, Json.of("errorCode", ""));
    }

    /** The owner whose folder this is, or null. */
    private String owner(String folder) throws IOException {
        List<String> owners = new ArrayList<>(store.appIds());
        owners.addAll(users());
        for (Map.Entry<String, Object> app : Json.obj(Json.obj(server.read("server.json")).get("appKeys")).entrySet()) {
            if (!server.knownApp(app.getKey())) {
                continue;
            }
            String seed = sha256("storage:" + Json.str(app.getValue(), "") + ":" + app.getKey());
            for (String owner : owners) {
                if (sha256(owner + seed).equals(folder)) {
                    return owner;
                }
            }
        }
        return null;
    }

    /** GET files/<folder>/index.json or a file of the folder. */
    private boolean file(Exchange r, String folder, String name) throws IOException {
        String owner = owner(folder);
        if (owner == null) {
            return false;
        }
        Map<String, Entry> own = filesOf(owner);
        if (name.equals("index.json")) {
            List<Object> index = new ArrayList<>();
            for (Map.Entry<String, Entry> e : own.entrySet()) {
                index.add(Json.of("name", e.getKey(), "lastModified", ContentServer.format(e.getValue().modified),
                        "metadata", e.getValue().metadata));
            }
            r.json(200, index);
            return true;
        }
        Entry e = own.get(name);
        if (e == null) {
            return false;
        }
        r.send(200, "application/octet-stream", e.data);
        return true;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
