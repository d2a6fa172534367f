/*
 * Builds a complete HTML document for one article and loads it into a WebView with the template
 * dir as base URL, so the relative links to the style sheet and script resolve there. The body is
 * one script. It passes each non-empty content field and each existing image to WebViewApp, then
 * calls WebViewApp.run(). The font scale is picked from the scale table by index and set on the
 * html element.
 */
package com.obnomex.p4p.media;

import android.net.Uri;
import android.webkit.WebView;

import com.obnomex.p4p.content.ContentResolver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;

/**
 * Makes the page of an article from the article template. The template dir holds the script
 * {@link #SCRIPT}, which defines WebViewApp, and the style sheet {@link #STYLE}; the default
 * template ships in the assets under pdfav_templates/default. The page loads both relative to
 * that dir and hands the article's fields to WebViewApp, with the font scale of the font index on
 * the root element. Images are given as file URLs of existing files in the media dir.
 */
public class ArticleHtmlRenderer {

    public static final String SCRIPT = "article.js";
    public static final String STYLE = "article.css";

    private final File templateDir;
    private final File mediaDir;
    private final String[] fontScales;
    private final int fontIdx;

    public ArticleHtmlRenderer(File templateDir, File mediaDir, String[] fontScales, int fontIdx) {
        this.templateDir = templateDir;
        this.mediaDir = mediaDir;
        this.fontScales = fontScales;
        this.fontIdx = fontIdx;
    }

    /** Loads the page of the article at the scale of the given font index. */
    public void render(ContentResolver.HtmlArticle article, WebView webView, int fontIdx) {
        // Uses the font index passed here, not the one given to the constructor; build(article)
        // uses the stored one.
        webView.loadDataWithBaseURL(getTemplateUrl(), build(article, fontIdx), "text/html", "UTF-8", null);
    }

    /**
     * The URL of the template dir. A dir without the script, such as the default template, which
     * is not unpacked, is read from the app's assets: under the names of the dir and its parent.
     */
    protected String getTemplateUrl() {
        // No template dir gives a null base URL.
        if (templateDir == null)
            return null;
        if (new File(templateDir, SCRIPT).isFile())
            return Uri.fromFile(templateDir).toString() + "/";
        File parent = templateDir.getParentFile();
        return "file:///android_asset/" + (parent != null ? parent.getName() + "/" : "") + templateDir.getName() + "/";
    }

    /** The page of the article at the font index this renderer was made with. */
    public String build(ContentResolver.HtmlArticle article) {
        return build(article, fontIdx);
    }

    protected String build(ContentResolver.HtmlArticle article, int fontIdx) {
        // A missing table or an index out of range falls back to "100%": with {"90%", "100%",
        // "120%"}, index 2 gives 120% and index 5 gives 100%.
        String scale = fontScales != null && fontIdx >= 0 && fontIdx < fontScales.length ? fontScales[fontIdx] : "100%";
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html style=\"font-size:").append(scale).append("\">\n<head>\n")
                .append("<meta charset=\"utf-8\">\n")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
                .append("<link rel=\"stylesheet\" href=\"").append(STYLE).append("\">\n")
                .append("<script src=\"").append(SCRIPT).append("\"></script>\n")
                .append("</head>\n<body>\n<script>\n");

        JSONObject content;
        try {
            // Missing or malformed content renders an empty article that still runs the script.
            content = new JSONObject(article.getMediaJson().getString("content"));
        } catch (Throwable t) {
            content = new JSONObject();
        }

        Iterator<String> keys = content.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns numbers and booleans into text. Image fields are skipped here
            // because they are passed on as gallery images below.
            String value = content.optString(key, "");
            if (value.isEmpty() || key.equals("image") || key.equals("images"))
                continue;
            // quote turns the key and the value into JavaScript string literals.
            sb.append("WebViewApp.setAVDataField(").append(JSONObject.quote(key)).append(", ")
                    .append(JSONObject.quote(value)).append(");\n");
        }

        JSONArray images = null;
        try {
            // "images" must be a JSON array string; when it parses, the single "image" field is
            // ignored, even if the array is empty.
            images = new JSONArray(content.optString("images", ""));
        } catch (Throwable t) {
        }
        if (images != null) {
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                if (image != null)
                    appendImage(sb, image.optString("src", ""), image.optString("desc", ""));
            }
        } else if (content.optString("image", "").length() > 0) {
            appendImage(sb, content.optString("image"), content.optString("image_description", ""));
        }

        sb.append("WebViewApp.run();\n</script>\n</body>\n</html>\n");
        return sb.toString();
    }

    private void appendImage(StringBuilder sb, String src, String desc) {
        File f = new File(mediaDir, src);
        // An empty src, or a file not present in the media dir, adds no image.
        if (src.length() > 0 && f.exists()) {
            sb.append("WebViewApp.addGalleryImage(").append(JSONObject.quote("file://" + f.getAbsolutePath()))
                    .append(", ").append(JSONObject.quote(desc)).append(");\n");
        }
    }
}
