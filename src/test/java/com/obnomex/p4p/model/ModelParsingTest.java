/*
 * Parses a small catalog, product list and pdf places from inline JSON and checks what the model
 * exposes. It then checks that app info takes its values from the platform's section, and that a
 * missing issue date or product type rejects the whole document with JSONException. REGIONAL,
 * PRODUCTS, day and catalog are visible within the package, so AboModelTest builds its model on
 * this same catalog.
 */
package com.obnomex.p4p.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The server documents (see json-formats.md) read into the model.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    /**
     * Publication 1 has three issues: 101 is paid and has a zip and a size, 102 is free, and 103
     * falls in the next month. Publication 2, coded "BLG", has one issue dated the same day as
     * 101.
     */
    static final String REGIONAL = "{\"publications\":["
            + "{\"id\":1,\"code\":\"DEFAULT\",\"name\":\"Main\",\"settings\":{\"previewPageCount\":3},"
            + " \"issues\":["
            + "  {\"id\":101,\"date\":\"2024-05-01\",\"name\":\"1 May\",\"zipUrl\":\"http://h/101.zip\",\"size\":1000},"
            + "  {\"id\":102,\"date\":\"2024-05-02\",\"name\":\"2 May\",\"free\":true},"
            + "  {\"id\":103,\"date\":\"2024-06-10\",\"name\":\"10 June\"}]},"
            + "{\"id\":2,\"code\":\"BLG\",\"name\":\"Supplements\",\"issues\":["
            + "  {\"id\":201,\"date\":\"2024-05-01\",\"name\":\"Supplement\"}]}],"
            + "\"assets\":[{\"key\":\"a\",\"url\":\"http://h/a.txt\",\"modified\":\"2024-01-01 00:00:00\"}]}";

    /**
     * "main.issue" sells single issues and "main.month" is the subscription of publication 1; the
     * bundle ties "bundle.a" to issue 101.
     */
    static final String PRODUCTS = "{\"products\":["
            + "{\"sku\":\"main.issue\",\"type\":1,\"publications\":[1],\"price\":\"1,99\"},"
            + "{\"sku\":\"main.month\",\"type\":4,\"publications\":[1]}],"
            + "\"bundles\":[{\"sku\":\"bundle.a\",\"publicationId\":1,\"issueId\":101}]}";

    static Date day(String s) throws Exception {
        // Locale.US keeps parsing independent of the machine's locale; the results are compared
        // with dates the model reads from the documents.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(s);
    }

    static RegionalSettings catalog() throws Exception {
        RegionalSettings regs = RegionalSettings.parse(REGIONAL, "de");
        regs.setProductInfo(ProductInfo.parse(PRODUCTS));
        // Maps issue 201 to the list 1, 3, which the model later exposes as that issue's property
        // string "1,3".
        regs.setPdfPlaces(PdfPlaces.parse("{\"201\":[1,3]}"));
        return regs;
    }

    @Test
    public void catalogComesFromRegionalSettingsProductInfoAndPdfPlaces() throws Exception {
        RegionalSettings regs = catalog();

        assertEquals(2, regs.getPdfGroups().size());
        Publication main = regs.getPublication(1);
        assertEquals("DEFAULT", main.getCode());
        assertEquals(3, main.getSettings().getPreviewPageCount());
        // newest first, whatever the document's order
        assertEquals(103, main.getLatestIssue().getId());
        // Issue 101 is the oldest, so it comes last after 103 and 102.
        assertEquals(101, main.getIssues().lastElement().getId());

        Issue issue = regs.findIssue(101);
        assertEquals(day("2024-05-01"), issue.getDate());
        assertEquals("http://h/101.zip", issue.getZipUrl());
        assertEquals(1000, issue.getSize());
        assertFalse(issue.isFree());
        assertTrue(regs.findIssue(102).isFree());

        // products: the single issue sells each issue, the month abo is a subscription
        assertEquals("main.issue", issue.getSinglePriceItem().getSku());
        PriceItem month = regs.findPriceItem("main.month");
        assertTrue(month.isAbo());
        assertEquals("1m", month.getPeriod());
        assertTrue(main.hasProduct("main.month"));
        assertFalse(regs.getPublication(2).hasProduct("main.month"));
        assertEquals(101, regs.getBundles().findBySku("bundle.a").getIssue().getId());

        // pdf places become the supplement's property
        assertEquals("1,3", regs.findIssue(201).getProperty("pdfPlaces"));
        // Two issues share that day: 101 in the main group and 201 in the supplement group.
        assertEquals(2, regs.getIssuesForDate(day("2024-05-01")).size());
        assertEquals(1, regs.getRegionalAssets().length);
    }

    @Test
    public void appInfoTakesTheVariantsValues() throws Exception {
        String json = "{\"urls\":{\"paymentUrl\":\"http://h/pay\",\"abosUrl\":\"http://h/abos\"},"
                + "\"regionalModified\":\"2024-05-01 06:00:00\","
                + "\"segments\":{\"de\":{\"regionalSettingsUrl\":\"http://h/regional.json\"}},"
                + "\"params\":{\"homeScreenIssues\":\"5\"},"
                + "\"settings\":{\"SSO\":{\"baseUrl\":\"http://sso\"}},"
                + "\"adverts\":[{\"type\":2,\"imageUrl\":\"http://h/ad.png\",\"width\":300}],"
                + "\"Android\":{\"urls\":{\"paymentUrl\":\"http://h/pay-android\"}}}";

        AppInfo info = AppInfo.parse(json, "Android");

        assertEquals("http://h/pay-android", info.getPaymentUrl());
        // abosUrl appears only in the top-level urls and still reads as null, so the platform
        // section's urls replace the top-level ones as a whole instead of being merged with them.
        assertNull(info.getAbosUrl());
        // The segment lookup ignores case, so "DE" finds the "de" segment, while "at" has none.
        assertEquals("http://h/regional.json", info.getSegmentInfo("DE").getRegionalSettingsUrl());
        assertNull(info.getSegmentInfo("at"));
        // The parameter "5" is stored as a string and read as an int; a missing parameter returns
        // the default given.
        assertEquals(5, info.getIntParameter("homeScreenIssues", 7));
        assertEquals(7, info.getIntParameter("missing", 7));
        assertEquals("http://sso", info.getSettings().getSetting("SSO", "baseUrl", null));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2024-05-01 06:00:00"),
                info.getRegionalModifiedDate());
        // an unknown date counts as never modified
        assertEquals(new Date(0), info.getProductInfoModifiedDate());
        assertEquals(300, info.getAdverts().getForType(2).getWidth());
        // Adverts are looked up by type, and only type 2 is present.
        assertNull(info.getAdverts().getForType(1));
    }

    @Test(expected = JSONException.class)
    public void issueWithoutDateRefusesTheDocument() throws Exception {
        // The only issue lacks a date, so parsing throws instead of skipping that issue.
        RegionalSettings.parse("{\"publications\":[{\"id\":1,\"issues\":[{\"id\":5}]}]}", "de");
    }

    @Test(expected = JSONException.class)
    public void productWithoutTypeRefusesTheDocument() throws Exception {
        // The only product lacks a type, so parsing throws for the whole document.
        ProductInfo.parse("{\"products\":[{\"sku\":\"x\"}]}");
    }
}
