package server;

import java.io.IOException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the local content server (see ContentServer): the requests that name a device (appid,
 * udid): its abos, coupons, trial, free purchases, app id and devices, and in-app messages. Store
 * payments are refused: this stand-in cannot check a store receipt.
 */
final class Store {

    private final ContentServer server;
    /** Devices by app id (the udid where the app has no app id of its own). */
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Integer> couponUses = new HashMap<>();
    /** Off unless a test's own call (ContentServer.allowTrials) turns it on. */
    volatile boolean trialsAllowed;

    private static final class Device {
        final Set<String> udids = new LinkedHashSet<>();
        final List<Object> abos = new ArrayList<>();
        boolean hadTrial;
        final Set<Long> confirmedMessages = new HashSet<>();
    }

    Store(ContentServer server) {
        this.server = server;
    }

    synchronized boolean handle(Exchange r, String p) throws IOException {
        boolean get = r.isGet();
        boolean post = r.isPost();
        if (!(get && (p.equals("abos") || p.equals("registerdevice") || p.equals("appid") || p.equals("inappmessages"))
                || post && (p.equals("payment") || p.equals("probeabo") || p.equals("coupon") || p.equals("purchase")
                || p.startsWith("appid/") || p.equals("inappmessages/confirm")))) {
            return false;
        }
        if (p.equals("appid")) {
            appId(r);
            return true;
        }
        String appid = r.param("appid");
        String udid = r.param("udid");
        if (appid == null || appid.isEmpty() || udid == null || udid.isEmpty()) {
            r.fail(400, "appid and udid needed");
            return true;
        }
        Device device = devices.get(appid);
        switch (p) {
            case "abos":
                r.json(200, device == null ? List.of() : device.abos);
                return true;
            case "registerdevice":
                registerDevice(r, appid, udid);
                return true;
            case "payment":
                // the store's receipt cannot be checked here, so no purchase is accepted
                r.json(200, Json.of("accepted", false, "abos", device == null ? List.of() : device.abos,
                        "environment", 1L, "issueId", number(r.param("issueId")),
                        "publicationId", number(r.param("publicationId")), "temporaryError", false, "finalized", false));
                return true;
            case "probeabo":
                probeAbo(r, device(appid, udid));
                return true;
            case "coupon":
                coupon(r, device(appid, udid));
                return true;
            case "purchase":
                purchase(r, device(appid, udid));
                return true;
            case "appid/register":
            case "appid/unregister":
            case "appid/unregisterall":
                appIdChange(r, p.substring(6), device, appid, udid);
                return true;
            case "inappmessages":
                messages(r, device);
                return true;
            default:
                confirm(r, device(appid, udid));
                return true;
        }
    }

    /** The app ids the server gave out or devices registered under, and the udids of the devices. */
    synchronized Set<String> appIds() {
        Set<String> ids = new HashSet<>(devices.keySet());
        for (Device d : devices.values()) {
            ids.addAll(d.udids);
        }
        return ids;
    }

    private Device device(String appid, String udid) {
        Device d = devices.computeIfAbsent(appid, k -> new Device());
        d.udids.add(udid);
        return d;
    }

    private static long number(String s) {
        try {
            return s == null ? -1 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static Map<String, Object> abo(long publicationId, String sku, long type, long issueId, long days,
            String transactionId) {
        Map<String, Object> period = Json.of("startDate", ContentServer.format(System.currentTimeMillis()), "days", days);
        if (transactionId != null) {
            period.put("transactionId", transactionId);
        }
        return Json.of("publicationId", publicationId, "sku", sku, "type", type, "issueId", issueId,
                "periods", List.of(period));
    }

    /** Days from today of "<n>d|w|m|y", or of the default length of the subscription types 3-7. */
    private static long days(Map<String, Object> product) {
        String[] defaults = {null, null, null, "1w", "1m", "3m", "6m", "1y"};
        long type = Json.num(product.get("type"), 0);
        String period = Json.str(product.get("period"), type >= 3 && type <= 7 ? defaults[(int) type] : null);
        if (period == null || !period.matches("\\d+[dwmy]")) {
            return 0;
        }
        int n = Integer.parseInt(period.substring(0, period.length() - 1));
        LocalDate today = LocalDate.now(ContentServer.ZONE.toZoneId());
        ChronoUnit unit = period.endsWith("d") ? ChronoUnit.DAYS : period.endsWith("w") ? ChronoUnit.WEEKS
                : period.endsWith("m") ? ChronoUnit.MONTHS : ChronoUnit.YEARS;
        return ChronoUnit.DAYS.between(today, today.plus(n, unit));
    }

    /** GET appid?push_enabled=..[&old_udid=..]: the app id of the old device, else a new one. */
    private void appId(Exchange r) throws IOException {
        String old = r.param("old_udid");
        if (old != null && !old.isEmpty()) {
            for (Map.Entry<String, Device> e : devices.entrySet()) {
                if (e.getKey().equals(old) || e.getValue().udids.contains(old)) {
                    r.json(200, Json.of("success", true, "valid", true, "restored", true, "appId", e.getKey()));
                    return;
                }
            }
        }
        String id = ContentServer.randomId(8);
        devices.put(id, new Device());
        r.json(200, Json.of("success", true, "valid", true, "appId", id));
    }

    private int maxDevices() throws IOException {
        return (int) Json.num(Json.obj(server.read("server.json")).get("maxDevices"), 1);
    }

    /** GET registerdevice: adds the device to the app id and takes over the abos of old_udid. */
    private void registerDevice(Exchange r, String appid, String udid) throws IOException {
        Device d = devices.computeIfAbsent(appid, k -> new Device());
        if (!d.udids.contains(udid) && d.udids.size() >= maxDevices()) {
            r.json(200, Json.of("success", false, "message", "max devices!", "abos", d.abos));
            return;
        }
        d.udids.add(udid);
        String old = r.param("old_udid");
        if (old != null && !old.isEmpty()) {
            for (Map.Entry<String, Device> e : devices.entrySet()) {
                Device o = e.getValue();
                if (o != d && (e.getKey().equals(old) || o.udids.contains(old))) {
                    d.abos.addAll(o.abos);
                    o.abos.clear();
                    o.udids.remove(old);
                }
            }
        }
        r.json(200, Json.of("success", true, "message", "", "abos", d.abos));
    }

    /** POST appid/register|unregister|unregisterall; "appid" is the app id concerned. */
    private void appIdChange(Exchange r, String op, Device target, String appid, String udid) throws IOException {
        boolean ok = target != null;
        if (ok && op.equals("register")) {
            ok = target.udids.contains(udid) || target.udids.size() < maxDevices();
            if (ok) {
                target.udids.add(udid);
            }
        } else if (ok && op.equals("unregister")) {
            ok = target.udids.remove(udid);
        } else if (ok) {
            target.udids.clear();
        }
        r.json(200, ok && op.equals("register") ? Json.of("success", true, "appId", appid) : Json.of("success", ok));
    }

    /** POST probeabo: the trial of a probe-abo product of the region, once per device, if allowed. */
    private void probeAbo(Exchange r, Device device) throws IOException {
        long regionId = number(r.param("regionId"));
        String sku = r.param("productId");
        Map<String, Object> product = sku == null ? null : server.product(sku);
        boolean ok = trialsAllowed && product != null && sku.toLowerCase().contains("probeabo")
                && ContentServer.sells(product, regionId) && server.publication(regionId) != null && !device.hadTrial;
        if (!ok) {
            r.json(200, Json.of("success", false));
            return;
        }
        device.hadTrial = true;
        Map<String, Object> abo = abo(regionId, sku, Json.num(product.get("type"), 8), -1, days(product), null);
        device.abos.add(abo);
        r.json(200, Json.of("success", true, "sku", sku, "startDate", Json.obj(Json.list(abo.get("periods")).get(0)).get("startDate")));
    }

    /** POST coupon: a known code with uses left gives its abo "COUPON-<code>"; else []. */
    private void coupon(Exchange r, Device device) throws IOException {
        String code = r.param("code");
        for (Object o : Json.list(server.read("coupons.json"))) {
            Map<String, Object> c = Json.obj(o);
            String known = Json.str(c.get("code"), "");
            if (code == null || !known.equalsIgnoreCase(code.trim())) {
                continue;
            }
            int used = couponUses.getOrDefault(known, 0);
            if (used >= Json.num(c.get("uses"), 1)) {
                break;
            }
            couponUses.put(known, used + 1);
            long issueId = Json.num(c.get("issueId"), -1);
            device.abos.add(abo(Json.num(c.get("publicationId"), -1), "COUPON-" + known, issueId >= 0 ? 1 : 8,
                    issueId, Json.num(c.get("days"), 0), null));
            r.json(200, List.of(Json.of("code", known)));
            return;
        }
        r.json(200, List.of());
    }

    /** POST purchase: only products marked "free", for an issue of a publication they are sold for. */
    private void purchase(Exchange r, Device device) throws IOException {
        String sku = r.param("productId");
        long pubId = number(r.param("titleId"));
        long issueId = number(r.param("issueId"));
        long quantity = Math.max(1, number(r.param("quantity")));
        Map<String, Object> product = sku == null ? null : server.product(sku);
        Map<String, Object> issue = server.issue(String.valueOf(issueId));
        boolean ok = product != null && Json.bool(product.get("free")) && ContentServer.sells(product, pubId)
                && issue != null && Json.num(issue.get("publicationId"), -2) == pubId;
        if (!ok) {
            r.json(200, Json.of("success", false));
            return;
        }
        String tx = "free." + ContentServer.randomId(6);
        device.abos.add(abo(pubId, sku, Json.num(product.get("type"), 1), issueId, 0, tx));
        r.json(200, Json.of("success", true, "trackingData", "free:" + sku + ":" + issueId, "price", "0,00",
                "currency", "EUR", "transactionId", tx, "quantity", quantity));
    }

    /** GET inappmessages: the messages for the key that the device has not confirmed. */
    private void messages(Exchange r, Device device) throws IOException {
        String key = r.param("key") == null ? "" : r.param("key");
        List<Object> list = new ArrayList<>();
        for (Object o : Json.list(server.read("inappmessages.json"))) {
            Map<String, Object> m = Json.obj(o);
            long id = Json.num(m.get("id"), -1);
            if (!Json.str(m.get("key"), key).equals(key) || device != null && device.confirmedMessages.contains(id)) {
                continue;
            }
            Object text = m.get("text");
            list.add(Json.of("id", id, "text", text instanceof Map ? Json.write(text) : Json.str(text, ""),
                    "format", Json.str(m.get("format"), ""), "type", Json.str(m.get("type"), "PLAIN")));
        }
        r.json(200, list);
    }

    /** POST inappmessages/confirm: the device has seen message "id". */
    private void confirm(Exchange r, Device device) throws IOException {
        long id = number(r.param("id"));
        for (Object o : Json.list(server.read("inappmessages.json"))) {
            if (Json.num(Json.obj(o).get("id"), -2) == id) {
                device.confirmedMessages.add(id);
                r.json(200, Json.of("success", true));
                return;
            }
        }
        r.fail(404, "unknown message " + id);
    }
}
