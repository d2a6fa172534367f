package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Part of the local content server (see ContentServer, which describes issue.json): makes the
 * files of an issue from its issue.json: a text-only PDF with one page per entry of "pages", the
 * media.json of its articles, the issue ZIP holding both, a solid-colour cover PNG, and a short
 * WAV tone standing for the spoken version of an article. A "pageWise" issue's ZIP holds
 * PagesMap.json instead of the PDF; the app fetches each page as a one-page PDF (pagePdf). An
 * article with an "image" (its caption) gets a PNG in the ZIP, "images/<article id>.png", one with
 * "html5": true an HTML page, "html5/<article id>.html"; a "serverSearch" issue a textsearch.json
 * naming the server's search of its article texts (search).
 */
final class IssueFiles {

    private static final int PAGE_W = 420;
    private static final int PAGE_H = 595;
    /** The text's left margin, first baseline from the top, font size and line height, in points. */
    private static final int MARGIN = 36;
    private static final int TOP = 48;
    private static final int FONT = 10;
    private static final int LEADING = 13;
    private static final int LINE_CHARS = 64;
    /** Words of a search hit's text on each side of the query. */
    private static final int SNIPPET_WORDS = 5;

    private IssueFiles() {
    }

    static List<Object> pages(Map<String, Object> issue) {
        return Json.list(issue.get("pages"));
    }

    static List<Object> articles(Object page) {
        return Json.list(Json.obj(page).get("articles"));
    }

    /** The article with this id, or null. */
    static Map<String, Object> findArticle(Map<String, Object> issue, String articleId) {
        for (Object page : pages(issue)) {
            for (Object a : articles(page)) {
                if (Json.str(Json.obj(a).get("id"), "").equalsIgnoreCase(articleId)) {
                    return Json.obj(a);
                }
            }
        }
        return null;
    }

    static boolean pageWise(Map<String, Object> issue) {
        return Json.bool(issue.get("pageWise"));
    }

    /**
     * The ZIP the app downloads: "<id>.pdf" (page-wise: "PagesMap.json", the pages' files
     * "page<n>.pdf" are fetched one by one), "media.json", the article images and, for a
     * "serverSearch" issue, "textsearch.json" {"url": "<base>issues/<id>/search?q={query}"}.
     */
    static byte[] zip(Map<String, Object> issue, String baseUrl) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            if (pageWise(issue)) {
                List<Object> list = new ArrayList<>();
                for (int n = 1; n <= pages(issue).size(); n++) {
                    list.add(Json.of("file", "page" + n + ".pdf", "number", (long) n));
                }
                add(zip, "PagesMap.json", Json.write(Json.of("pages", list)).getBytes(StandardCharsets.UTF_8));
            } else {
                add(zip, issue.get("id") + ".pdf", pdf(issue));
            }
            add(zip, "media.json", Json.write(media(issue)).getBytes(StandardCharsets.UTF_8));
            if (Json.bool(issue.get("serverSearch"))) {
                String url = baseUrl + "issues/" + issue.get("id") + "/search?q={query}";
                add(zip, "textsearch.json", Json.write(Json.of("url", url)).getBytes(StandardCharsets.UTF_8));
            }
            for (Object page : pages(issue)) {
                for (Object a : articles(page)) {
                    if (Json.obj(a).get("image") != null) {
                        add(zip, "images/" + Json.obj(a).get("id") + ".png",
                                png(Json.str(issue.get("color"), "#808080"), 160, 100));
                    }
                    if (Json.bool(Json.obj(a).get("html5"))) {
                        add(zip, html5File(a), html5(Json.obj(a)).getBytes(StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return out.toByteArray();
    }

    private static void add(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(0L);
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }

    /**
     * One array per page with an "article" item per article ("html5" for an article with "html5":
     * true, its "file" an HTML page in the ZIP); "content" is the article as JSON text, its ressort
     * under each key the app reads it by; "area" the article's lines on the page as fractions of
     * the page: [left, top, right, bottom].
     */
    static List<Object> media(Map<String, Object> issue) {
        List<Object> result = new ArrayList<>();
        int pageNo = 1;
        for (Object page : pages(issue)) {
            List<Object> items = new ArrayList<>();
            int line = 1;
            for (Object o : articles(page)) {
                Map<String, Object> a = Json.obj(o);
                String resort = Json.str(a.get("resort"), "");
                Map<String, Object> content = Json.of(
                        "title", Json.str(a.get("title"), ""),
                        "subtitle", Json.str(a.get("subtitle"), ""),
                        "teaser", Json.str(a.get("teaser"), ""),
                        "body", "<p>" + html(Json.str(a.get("body"), "")) + "</p>",
                        "resort", resort, "ressort", resort, "category", resort);
                if (a.get("image") != null) {
                    content.put("image", "images/" + a.get("id") + ".png");
                    content.put("image_description", Json.str(a.get("image"), ""));
                }
                int first = line + 1;
                line = first + articleLines(a).size();
                Map<String, Object> item = Json.of("type", Json.bool(a.get("html5")) ? "html5" : "article",
                        "id", a.get("id"), "page", (long) pageNo, "content", Json.write(content),
                        "area", Arrays.asList((double) MARGIN / PAGE_W, (double) (TOP + LEADING * first - FONT) / PAGE_H,
                                (double) (PAGE_W - MARGIN) / PAGE_W, (double) (TOP + LEADING * (line - 1) + 3) / PAGE_H));
                if (Json.bool(a.get("html5"))) {
                    item.put("file", html5File(a));
                }
                items.add(item);
            }
            result.add(items);
            pageNo++;
        }
        return result;
    }

    /**
     * Each place of the query (case and runs of white space not counting) in the ressort, title,
     * teaser and body of the articles: {"page": raw page index, "text": the words around it}.
     */
    static List<Object> search(Map<String, Object> issue, String query) {
        List<Object> hits = new ArrayList<>();
        String q = query == null ? "" : query.trim().replaceAll("\\s+", " ").toLowerCase(Locale.GERMAN);
        if (q.isEmpty()) {
            return hits;
        }
        long pageIdx = 0;
        for (Object page : pages(issue)) {
            for (Object o : articles(page)) {
                for (String key : new String[] {"resort", "title", "teaser", "body"}) {
                    String[] words = Json.str(Json.obj(o).get(key), "").trim().split("\\s+");
                    String text = String.join(" ", words).toLowerCase(Locale.GERMAN);
                    for (int at = text.indexOf(q); at >= 0; at = text.indexOf(q, at + q.length())) {
                        int first = wordAt(text, at);
                        int last = wordAt(text, at + q.length() - 1);
                        String around = String.join(" ", Arrays.copyOfRange(words,
                                Math.max(0, first - SNIPPET_WORDS), Math.min(words.length, last + SNIPPET_WORDS + 1)));
                        hits.add(Json.of("page", pageIdx, "text", around));
                    }
                }
            }
            pageIdx++;
        }
        return hits;
    }

    /** Index of the word holding the character at offset of words joined by single spaces. */
    private static int wordAt(String joined, int offset) {
        int n = 0;
        for (int k = 0; k < offset; k++) {
            if (joined.charAt(k) == ' ') {
                n++;
            }
        }
        return n;
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String html5File(Object article) {
        return "html5/" + Json.obj(article).get("id") + ".html";
    }

    /** The HTML5 page of an article: its title and body. */
    private static String html5(Map<String, Object> a) {
        String title = html(Json.str(a.get("title"), ""));
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>" + html(Json.str(a.get("body"), "")) + "</p></body></html>";
    }

    /** The text lines of each page: the issue name, then after an empty line each article's lines. */
    static List<List<String>> pageLines(Map<String, Object> issue) {
        List<List<String>> result = new ArrayList<>();
        int pageNo = 1;
        for (Object page : pages(issue)) {
            List<String> lines = new ArrayList<>();
            lines.add(Json.str(issue.get("name"), "") + " - Seite " + pageNo++);
            for (Object o : articles(page)) {
                lines.add("");
                lines.addAll(articleLines(Json.obj(o)));
            }
            result.add(lines);
        }
        return result;
    }

    /** An article's ressort, title, teaser, body and "link" (a URL, linked in the PDF) in lines. */
    private static List<String> articleLines(Map<String, Object> a) {
        List<String> lines = new ArrayList<>();
        for (String key : new String[] {"resort", "title", "teaser", "body", "link"}) {
            String text = Json.str(a.get(key), "");
            if (!text.isEmpty()) {
                wrap(text, lines);
            }
        }
        return lines;
    }

    private static void wrap(String text, List<String> lines) {
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            if (line.length() > 0 && line.length() + 1 + word.length() > LINE_CHARS) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        if (line.length() > 0) {
            lines.add(line.toString());
        }
    }

    /**
     * A PDF 1.4 file with Helvetica text (WinAnsi), one page per issue page; a line that is a URL
     * gets a link annotation to it.
     */
    static byte[] pdf(Map<String, Object> issue) {
        return pdf(pageLines(issue));
    }

    /** Page number (from 1) of the issue as a one-page PDF, or null when there is no such page. */
    static byte[] pagePdf(Map<String, Object> issue, int number) {
        List<List<String>> pages = pageLines(issue);
        return number < 1 || number > pages.size() ? null : pdf(pages.subList(number - 1, number));
    }

    private static byte[] pdf(List<List<String>> pages) {
        int n = pages.size();
        List<byte[]> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < n; p++) {
            kids.append(4 + 2 * p).append(" 0 R ");
        }
        objects.add(latin1("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(latin1("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + n + " >>"));
        objects.add(latin1("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"));
        for (int p = 0; p < n; p++) {
            StringBuilder links = new StringBuilder();
            List<String> lines = pages.get(p);
            for (int k = 0; k < lines.size(); k++) {
                if (lines.get(k).startsWith("http")) {
                    int y = PAGE_H - TOP - LEADING * k;
                    links.append(" << /Type /Annot /Subtype /Link /Border [0 0 0] /Rect [").append(MARGIN).append(' ')
                            .append(y - 3).append(' ').append(PAGE_W - MARGIN).append(' ').append(y + FONT)
                            .append("] /A << /S /URI /URI (").append(lines.get(k)).append(") >> >>");
                }
            }
            objects.add(latin1("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_W + " " + PAGE_H + "]"
                    + " /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * p) + " 0 R"
                    + (links.length() > 0 ? " /Annots [" + links + " ]" : "") + " >>"));
            StringBuilder text = new StringBuilder("BT /F1 " + FONT + " Tf " + LEADING + " TL " + MARGIN + " "
                    + (PAGE_H - TOP) + " Td");
            for (String line : lines) {
                text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                        .append(") Tj T*");
            }
            text.append(" ET");
            byte[] stream = latin1(text.toString());
            ByteArrayOutputStream obj = new ByteArrayOutputStream();
            obj.writeBytes(latin1("<< /Length " + stream.length + " >>\nstream\n"));
            obj.writeBytes(stream);
            obj.writeBytes(latin1("\nendstream"));
            objects.add(obj.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(latin1("%PDF-1.4\n"));
        long[] offsets = new long[objects.size()];
        for (int k = 0; k < objects.size(); k++) {
            offsets[k] = out.size();
            out.writeBytes(latin1((k + 1) + " 0 obj\n"));
            out.writeBytes(objects.get(k));
            out.writeBytes(latin1("\nendobj\n"));
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (long off : offsets) {
            tail.append(String.format("%010d 00000 n \n", off));
        }
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.writeBytes(latin1(tail.toString()));
        return out.toByteArray();
    }

    /** WinAnsi covers Latin-1 letters such as the umlauts; other characters become '?'. */
    private static byte[] latin1(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A solid-colour PNG; colour is "#rrggbb". */
    static byte[] png(String colour, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** 8 kHz, 8 bit, mono PCM WAV of a 440 Hz tone lasting the given seconds. */
    static byte[] wav(int seconds) {
        int rate = 8000;
        int n = rate * seconds;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
        out.writeBytes(latin1("RIFF"));
        le(out, 36 + n, 4);
        out.writeBytes(latin1("WAVEfmt "));
        le(out, 16, 4);
        le(out, 1, 2);      // PCM
        le(out, 1, 2);      // mono
        le(out, rate, 4);
        le(out, rate, 4);   // bytes per second
        le(out, 1, 2);      // block align
        le(out, 8, 2);      // bits per sample
        out.writeBytes(latin1("data"));
        le(out, n, 4);
        for (int k = 0; k < n; k++) {
            out.write(128 + (int) Math.round(40 * Math.sin(2 * Math.PI * 440 * k / rate)));
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int k = 0; k < bytes; k++) {
            out.write((v >> (8 * k)) & 0xff);
        }
    }
}
