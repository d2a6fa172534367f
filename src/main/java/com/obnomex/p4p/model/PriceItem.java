/*
 * Holds one sellable product read from a product-info JSON object and derives from its type code
 * whether it is a single issue or a subscription, along with its period length and a display name.
 * getName feeds the period through Period.Length and picks one of the DescriptionTexts held in
 * AppConfig, filling in counts. Static helpers test skus for the probe mark, ask the running App's
 * abo about external products and map item lists to store product ids.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product of a publication, as the product info lists it. The type codes are those of
 * ProductTypes: 1 a single (consumable) issue, 2 a single issue bought once, 3 to 8 subscription
 * periods (week, month, quarter, half year, year, free length). The period is "<n><unit>" with unit
 * d, w, m or y, e.g. "14d" or "1m"; without one, types 3 to 7 take their own length.
 */
public class PriceItem {

    /** Probe (trial) abos carry this in their sku, e.g. "probeabo.14d". */
    private static final String PROBE_MARK = "probeabo";

    private final Publication publication;
    private final String sku;
    private final int type;
    private String name;
    private String price;
    private String period;
    private boolean consumable;
    private boolean free;

    public PriceItem(Publication publication, String sku, int type) {
        this.publication = publication;
        this.sku = sku;
        this.type = type;
        // Type 1 is consumable by default; parse may override this with the document's flag.
        this.consumable = type == 1;
    }

    /** A product of the product info document for the given publication. */
    static PriceItem parse(Publication publication, JSONObject json) throws JSONException {
        PriceItem item = new PriceItem(publication, json.getString("sku"), json.getInt("type"));
        // optString with a null fallback leaves name, price and period null when they are absent,
        // so getName and getPeriod fall back to generated values.
        item.name = json.optString("name", null);
        item.price = json.optString("price", null);
        item.period = json.optString("period", null);
        item.consumable = json.optBoolean("consumable", item.type == 1);
        item.free = json.optBoolean("free", false);
        return item;
    }

    /**
     * Texts for product names, in the order of the constructor: single issue, probe abo of one
     * day, probe abo of n days, abo of n days, abo of one month, abo of n months, abo of a year.
     * Texts with a format specifier get the count.
     */
    public static class DescriptionTexts {
        final CharSequence single, probeDay, probeDays, xDays, month, xMonths, year;

        public DescriptionTexts(CharSequence single, CharSequence probeDay, CharSequence probeDays,
                                CharSequence xDays, CharSequence month, CharSequence xMonths,
                                CharSequence year) {
            this.single = single;
            this.probeDay = probeDay;
            this.probeDays = probeDays;
            this.xDays = xDays;
            this.month = month;
            this.xMonths = xMonths;
            this.year = year;
        }
    }

    public static class AboTexts extends DescriptionTexts {
        public AboTexts(CharSequence single, CharSequence probeDay, CharSequence probeDays,
                        CharSequence xDays, CharSequence month, CharSequence xMonths,
                        CharSequence year) {
            super(single, probeDay, probeDays, xDays, month, xMonths, year);
        }
    }

    public static boolean isProbeAbo(String sku) {
        // A case-insensitive substring match, so both "ProbeAbo.14d" and "x.probeabo" count.
        return sku != null && sku.toLowerCase(Locale.ROOT).contains(PROBE_MARK);
    }

    /** Whether the product id names what an external (SSO) abo opens; see ExternalAbo. */
    public static boolean isExtAboProduct(String productId) {
        App app = App.get();
        // Gives false whenever there is no running app or no abo object, rather than failing.
        return productId != null && app != null && app.abo() != null && app.abo().isExternalProduct(productId);
    }

    /** The store product ids of the items, in order. */
    public static List<String> collectProductIds(List<PriceItem> items) {
        List<String> ids = new ArrayList<>();
        // Keeps the items' order and any duplicates, with one id per item.
        for (PriceItem item : items) {
            ids.add(item.getProductId());
        }
        return ids;
    }

    public static List<String> toProductIds(List<PriceItem> items) {
        return collectProductIds(items);
    }

    public Publication getPublication() {
        return publication;
    }

    public String getSku() {
        return sku;
    }

    /** The store's product id, which is the sku. */
    public String getProductId() {
        return sku;
    }

    public int getType() {
        return type;
    }

    /** The type code as digits, as ProductTypes.typeOf reads it. */
    public String getTypeName() {
        return Integer.toString(type);
    }

    public boolean isConsumed() {
        return consumable;
    }

    public boolean isFree() {
        return free;
    }

    /**
     * Types 1 and 2 are single purchases and types 3 to 8 are abos; any other code is neither.
     */
    public boolean isSinglePurchase() {
        return type == 1 || type == 2;
    }

    public boolean isAbo() {
        return type >= 3 && type <= 8;
    }

    /** The period length, "<n><unit>"; null for single issues. */
    public String getPeriod() {
        if (period != null) {
            return period;
        }
        // An explicit period wins; types 1, 2 and 8 have no default, so a type 8 without a period
        // gives null.
        switch (type) {
            case 3: return "1w";
            case 4: return "1m";
            case 5: return "3m";
            case 6: return "6m";
            case 7: return "1y";
            default: return null;
        }
    }

    /** The store price once known (see setPrice), else the catalog's price text. */
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /** The catalog's name, else one built from AppConfig.aboDescriptionTexts. */
    public String getName() {
        if (name != null) {
            return name;
        }
        // Without configured texts, the sku serves as the name.
        DescriptionTexts texts = AppConfig.aboDescriptionTexts;
        if (texts == null) {
            return sku;
        }
        if (isSinglePurchase()) {
            return text(texts.single, 1);
        }
        Period.Length length = Period.Length.parse(getPeriod());
        // A type 8 with no period, or a period that does not parse, lands here and shows the sku.
        if (length == null) {
            return sku;
        }
        // Probe texts apply only to day lengths; a probe of "1w" falls through to the day text
        // with 7.
        if (isProbeAbo(sku) && length.unit == 'd') {
            return text(length.count == 1 ? texts.probeDay : texts.probeDays, length.count);
        }
        // Weeks become days and multi-year lengths become months: "2w" formats xDays with 14 and
        // "2y" formats xMonths with 24, while "1m" and "1y" use the singular texts.
        switch (length.unit) {
            case 'd': return text(texts.xDays, length.count);
            case 'w': return text(texts.xDays, length.count * 7);
            case 'm': return text(length.count == 1 ? texts.month : texts.xMonths, length.count);
            default: return length.count == 1 ? text(texts.year, 1) : text(texts.xMonths, length.count * 12);
        }
    }

    private static String text(CharSequence text, int count) {
        String s = String.valueOf(text);
        // The count is formatted in only when the text contains a percent sign; a null text
        // becomes "null" through String.valueOf.
        return s.contains("%") ? String.format(s, count) : s;
    }

    @Override
    public String toString() {
        return "PriceItem{" + sku + ", type " + type + "}";
    }
}
