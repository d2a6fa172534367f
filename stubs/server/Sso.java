package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the local content server (see ContentServer): the SSO server under "sso/". Its data,
 * users.json: {"loginRedirect": address the login page sends a signed-in user to (with
 * ?session_id=&ssoId=&token=), "sessionMinutes": n, "accounts": [{accountReference, login,
 * password, firstName, lastName, email, entitlements: [{name, identifier, startDate, endDate}]}],
 * "sessions": [{id, accountReference, expires}]}. The e-paper entitlement the app checks has the
 * identifier "EPAPER_DIGITAL". Dates are "yyyy-MM-dd'T'HH:mm:ss". Sessions of
 * the login page live in memory. The app's client credentials are not looked at: the session
 * alone decides. Provider tokens (social sign-in) cannot be checked here and are refused.
 */
final class Sso {

    private final ContentServer server;
    /** Session id -> {accountReference, expiry millis}. */
    private final Map<String, Object[]> sessions = new HashMap<>();
    private final List<Object> payments = new ArrayList<>();

    Sso(ContentServer server) {
        this.server = server;
    }

    private Map<String, Object> users() throws IOException {
        return Json.obj(server.read("users.json"));
    }

    private static long parse(String date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        f.setTimeZone(ContentServer.ZONE);
        try {
            return f.parse(date).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    private Map<String, Object> account(String ref) throws IOException {
        for (Object o : Json.list(users().get("accounts"))) {
            if (Json.str(Json.obj(o).get("accountReference"), "").equals(ref)) {
                return Json.obj(o);
            }
        }
        return null;
    }

    /** The account reference of a live session, or null for an unknown or expired one. */
    private String sessionAccount(String session) throws IOException {
        if (session == null || session.isEmpty()) {
            return null;
        }
        Object[] s;
        synchronized (sessions) {
            s = sessions.get(session);
        }
        if (s == null) {
            for (Object o : Json.list(users().get("sessions"))) {
                Map<String, Object> m = Json.obj(o);
                if (session.equals(m.get("id"))) {
                    s = new Object[] {Json.str(m.get("accountReference"), ""), parse(Json.str(m.get("expires"), null))};
                }
            }
        }
        return s != null && (Long) s[1] > System.currentTimeMillis() ? (String) s[0] : null;
    }

    boolean handle(Exchange r, String p) throws IOException {
        String[] seg = p.split("/");
        if (p.equals("login")) {
            login(r);
            return true;
        }
        if (p.equals("userinfo") && r.isGet()) {
            String auth = r.header("x-authorization");
            String ref = auth != null && auth.startsWith("Bearer ") ? sessionAccount(auth.substring(7).trim()) : null;
            Map<String, Object> a = ref == null ? null : account(ref);
            if (a == null) {
                r.fail(401, "unknown or expired session");
                return true;
            }
            r.json(200, Json.of("accountReference", ref, "firstName", a.get("firstName"), "lastName", a.get("lastName"),
                    "email", a.get("email")));
            return true;
        }
        if (p.equals("email") && r.isPost()) {
            String ref = sessionAccount(r.param("token"));
            Map<String, Object> a = ref == null || !ref.equals(r.param("ssoId")) ? null : account(ref);
            if (a == null) {
                r.fail(401, "unknown ssoId or token");
                return true;
            }
            r.json(200, List.of(Json.of("email", a.get("email"))));
            return true;
        }
        if (seg.length == 3 && seg[0].equals("subscribers")) {
            String ref = sessionAccount(r.header("X-SessionId"));
            if (ref == null) {
                r.fail(401, "unknown or expired session");
            } else if (!ref.equals(seg[1])) {
                r.fail(403, "session of another subscriber");
            } else if (seg[2].equals("entitlements") && r.isGet()) {
                Map<String, Object> a = account(ref);
                if (a == null) {
                    r.fail(404, "unknown subscriber");
                } else {
                    r.json(200, Json.list(a.get("entitlements")));
                }
            } else if (seg[2].equals("payments") && r.isPost()) {
                Object body;
                try {
                    body = Json.parse(new String(r.body(), StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    r.fail(400, "not JSON");
                    return true;
                }
                synchronized (payments) {
                    payments.add(Json.of("accountReference", ref, "payment", body));
                }
                r.json(202, Json.of("status", "recorded"));
            } else {
                return false;
            }
            return true;
        }
        if ((p.equals("social/authorization") || p.equals("social/accounts")) && r.isPost()) {
            r.fail(401, "provider sign-in cannot be verified by this server");
            return true;
        }
        return false;
    }

    /** GET: the login form; POST login, password: a new session and the redirect, else the form again. */
    private void login(Exchange r) throws IOException {
        String error = "";
        if (r.isPost()) {
            String login = r.param("login");
            String password = r.param("password");
            Map<String, Object> users = users();
            for (Object o : Json.list(users.get("accounts"))) {
                Map<String, Object> a = Json.obj(o);
                if (login != null && login.trim().equalsIgnoreCase(Json.str(a.get("login"), null))
                        && Json.str(a.get("password"), "").equals(password)) {
                    String session = ContentServer.randomId(16);
                    String ref = Json.str(a.get("accountReference"), "");
                    synchronized (sessions) {
                        sessions.put(session, new Object[] {ref,
                                System.currentTimeMillis() + Json.num(users.get("sessionMinutes"), 60) * 60_000L});
                    }
                    String target = Json.str(users.get("loginRedirect"), "") + "?session_id=" + session
                            + "&ssoId=" + ref + "&token=" + session;
                    r.header("Location", target);
                    r.html(302, "<a href=\"" + IssueFiles.html(target) + "\">weiter</a>");
                    return;
                }
            }
            error = "<p>Anmeldung fehlgeschlagen.</p>";
        } else if (!r.isGet()) {
            r.fail(405, "GET or POST");
            return;
        }
        r.html(r.isPost() ? 401 : 200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>Anmelden</title></head><body>"
                + "<h1>Anmelden</h1>" + error + "<form method=\"post\" action=\"login\">"
                + "<p><label>E-Mail <input name=\"login\" type=\"email\"></label></p>"
                + "<p><label>Passwort <input name=\"password\" type=\"password\"></label></p>"
                + "<p><button type=\"submit\">Anmelden</button></p></form></body></html>");
    }
}
