package com.obnomex.p4p.content;

import android.graphics.RectF;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The media of one issue: for each raw page, the items placed on it (articles, audio articles, web
 * and HTML5 articles). They come from the media file {@link #MEDIA_FILE}, a JSON array with
 * one array of item objects per raw page. Item keys:
 * <ul>
 * <li>"type": "article", "audio", "web", "html5" or "html"; other types give a plain MediaItem;</li>
 * <li>"id": the article id; "page": the page number shown (default raw index + 1);</li>
 * <li>"area": the item's place on its page, [left, top, right, bottom] as fractions of the page's
 * width and height from its top left;</li>
 * <li>"content": the article fields (title, subtitle, topline, teaser, body, resort, image,
 * images...) as a JSON string;</li>
 * <li>"small", "medium", "large": the page URLs of a web article; "file": the HTML file of an HTML5
 * article, relative to the media dir.</li>
 * </ul>
 */
public class ContentResolver {

    public static final String MEDIA_FILE = "media.json";

    private final File mediaDir;
    private final JSONArray pages;
    private final SparseArray<List<MediaItem>> itemsByPage = new SparseArray<>();

    public ContentResolver(File mediaDir, JSONArray pages) {
        this.mediaDir = mediaDir;
        this.pages = pages != null ? pages : new JSONArray();
    }

    /** The folder the item files and images are relative to. */
    public File getMediaDir() {
        return mediaDir;
    }

    /** The number of raw pages with a media entry. */
    public int size() {
        return pages.length();
    }

    /** The item objects of a raw page; an empty array for a page without media. */
    public JSONArray getPageMediaJson(int rawPageIdx) {
        JSONArray a = pages.optJSONArray(rawPageIdx);
        return a != null ? a : new JSONArray();
    }

    /** The items of a raw page, parsed once and then kept. */
    public synchronized List<MediaItem> itemsAt(int rawPageIdx) {
        List<MediaItem> items = itemsByPage.get(rawPageIdx);
        if (items == null) {
            items = parseItems(getPageMediaJson(rawPageIdx), rawPageIdx);
            itemsByPage.put(rawPageIdx, items);
        }
        return items;
    }

    /**
     * Builds a new list of items from the item objects of a raw page. An item's media index is its
     * position in the array; entries that are not objects are skipped.
     */
    public List<MediaItem> parseItems(JSONArray json, int rawPageIdx) {
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; json != null && i < json.length(); i++) {
            JSONObject o = json.optJSONObject(i);
            if (o != null) {
                items.add(createItem(o, rawPageIdx, i));
            }
        }
        return items;
    }

    protected MediaItem createItem(JSONObject json, int pageIdx, int mediaIdx) {
        switch (json.optString("type")) {
            case "article":
                return new ResortItem(json, pageIdx, mediaIdx);
            case "audio":
                return new AudioItem(json, pageIdx, mediaIdx);
            case "web":
                return new WebArticle(json, pageIdx, mediaIdx);
            case "html5":
                return new Html5Article(json, pageIdx, mediaIdx, new File(mediaDir, json.optString("file")));
            case "html":
                return new HtmlArticle(json, pageIdx, mediaIdx);
            default:
                return new MediaItem(json, pageIdx, mediaIdx);
        }
    }

    /** One item on a page. */
    public static class MediaItem {
        protected final JSONObject json;
        protected final int pageIdx;
        protected final int mediaIdx;

        public MediaItem(JSONObject json, int pageIdx, int mediaIdx) {
            this.json = json;
            this.pageIdx = pageIdx;
            this.mediaIdx = mediaIdx;
        }

        /** The raw page index. */
        public int getPageIdx() {
            return pageIdx;
        }

        /** The position in the page's item array. */
        public int getMediaIdx() {
            return mediaIdx;
        }

        public JSONObject getMediaJson() {
            return json;
        }

        /** The page number shown to the user. */
        public int getPageNo() {
            return json.optInt("page", pageIdx + 1);
        }

        /** The item's "area" on its page, in fractions of the page; null when it has none. */
        public RectF getArea() {
            JSONArray a = json.optJSONArray("area");
            return a == null || a.length() < 4 ? null : new RectF((float) a.optDouble(0), (float) a.optDouble(1),
                    (float) a.optDouble(2), (float) a.optDouble(3));
        }
    }

    /** An article shown from its page URLs, one per font size. */
    public static class WebArticle extends MediaItem {
        public WebArticle(JSONObject json, int pageIdx, int mediaIdx) {
            super(json, pageIdx, mediaIdx);
        }

        public String getSmallUrl() {
            return json.optString("small", null);
        }

        public String getMediumUrl() {
            return json.optString("medium", null);
        }

        public String getLargeUrl() {
            return json.optString("large", null);
        }
    }

    /** An article rendered from its "content" into the article template. */
    public static class HtmlArticle extends MediaItem {
        public HtmlArticle(JSONObject json, int pageIdx, int mediaIdx) {
            super(json, pageIdx, mediaIdx);
        }
    }

    /** A local HTML5 page, shown as it is. */
    public static class Html5Article extends MediaItem {
        private final File htmlFile;

        public Html5Article(JSONObject json, int pageIdx, int mediaIdx, File htmlFile) {
            super(json, pageIdx, mediaIdx);
            this.htmlFile = htmlFile;
        }

        public File getHtmlFile() {
            return htmlFile;
        }
    }

    /** An article of a ressort, with its id and fields. */
    public static class ResortItem extends HtmlArticle {
        private JSONObject article;

        public ResortItem(JSONObject json, int pageIdx, int mediaIdx) {
            super(json, pageIdx, mediaIdx);
        }

        public String getArticleId() {
            return json.optString("id", null);
        }

        /** The parsed "content"; an empty object when it is missing or malformed. */
        public synchronized JSONObject getArticleJson() {
            if (article == null) {
                try {
                    article = new JSONObject(json.getString("content"));
                } catch (Throwable t) {
                    article = new JSONObject();
                }
            }
            return article;
        }

        /** A field of the content, or null. */
        public String getField(String name) {
            return getArticleJson().optString(name, null);
        }

        /** The ressort named in the content under "resort". */
        public String getRessort() {
            return getField("resort");
        }
    }

    /** The audio spot of an article; it carries the article like a ResortItem. */
    public static class AudioItem extends ResortItem {
        public AudioItem(JSONObject json, int pageIdx, int mediaIdx) {
            super(json, pageIdx, mediaIdx);
        }
    }
}
