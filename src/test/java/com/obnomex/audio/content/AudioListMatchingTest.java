/*
 * Checks that P4PAudioItemContentResolver links an audio list to the articles of an issue loaded
 * from a media folder, and that the resolver survives a Parcel round trip. Each test writes the
 * pages JSON into a temporary folder under ContentResolver.MEDIA_FILE, loads it with
 * PdfMediaLoader, and builds the resolver. The first test then builds JsonAudioItems from a JSON
 * list and sorts them. The second writes the resolver to a Parcel and reads it back.
 */
package com.obnomex.audio.content;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import com.obnomex.p4p.content.ContentResolver;
import com.obnomex.p4p.media.PdfMediaLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric provides a working Parcel and other Android classes in a plain JVM test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioListMatchingTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The article content is stored as a JSON string nested inside the item, not as an object.
     */
    private static JSONObject article(String id, JSONObject content) throws Exception {
        return new JSONObject().put("type", "article").put("id", id).put("content", content.toString());
    }

    @Test
    public void audioListIsMatchedToTheIssueArticles() throws Exception {
        File mediaDir = tmp.newFolder();
        File image = new File(mediaDir, "img/a1.jpg");
        image.getParentFile().mkdirs();
        // The image file is created on disk, and the test expects its absolute path as the item's
        // image URL.
        Files.write(image.toPath(), new byte[] {1});
        // Pages is an array of pages, each an array of items. Page two starts with a web item, so
        // articles are not simply every item.
        JSONArray pages = new JSONArray()
                .put(new JSONArray().put(article("A1", new JSONObject()
                        .put("title", "Erster <b>Artikel</b>").put("topline", "Politik heute")
                        .put("body", "<p>Text eins</p>").put("resort", "Politik").put("image", "img/a1.jpg"))))
                .put(new JSONArray()
                        .put(new JSONObject().put("type", "web").put("id", "W1"))
                        .put(article("A2", new JSONObject()
                                .put("title", "Zweiter Artikel").put("subtitle", "Unterzeile")
                                .put("teaser", "Anriss").put("resort", "Kultur"))));
        Files.write(new File(mediaDir, ContentResolver.MEDIA_FILE).toPath(), pages.toString().getBytes(StandardCharsets.UTF_8));
        // Builds the resolver from the media that PdfMediaLoader read from the folder, together
        // with the id argument 42.
        P4PAudioItemContentResolver articles = new P4PAudioItemContentResolver(PdfMediaLoader.load(mediaDir), 42);

        // in list order: the second article, one of no article of the issue, the first article
        JSONArray list = new JSONArray("[{\"id\":7,\"url\":\"https://audio.example/a2.mp3\",\"duration\":95,\"articleIds\":[\"A2\"]},"
                + "{\"id\":8,\"url\":\"https://audio.example/x.mp3\",\"articleIds\":[\"X9\"]},"
                + "{\"id\":9,\"url\":\"https://audio.example/a1.mp3\",\"articleIds\":[\"a1\"]}]");
        List<JsonAudioItem> items = new ArrayList<>();
        for (int i = 0; i < list.length(); i++)
            items.add(new JsonAudioItem(list.getJSONObject(i), articles));
        // sortItems has to drop the X9 entry and put A1 before A2, following the order of the
        // issue, not of the list.
        articles.sortItems(items);

        // Three list entries become two, because X9 matches no article of the issue.
        assertEquals(2, items.size());
        JsonAudioItem first = items.get(0);
        // The media id keeps the list's spelling "a1", even though it was matched to article "A1".
        assertEquals("a1", first.getMediaId());
        // The markup is stripped from the title.
        assertEquals("Erster Artikel", first.getTitle().toString());
        assertEquals("Politik heute", first.getSubtitle().toString());
        // With no teaser, the description comes from the body, with its markup removed.
        assertEquals("Text eins", first.getDescription().toString());
        assertEquals("Politik", first.getSection().toString());
        // The relative image path is resolved against the media folder.
        assertEquals(image.getAbsolutePath(), first.getImageUrl());
        JsonAudioItem second = items.get(1);
        assertEquals("A2", second.getMediaId());
        assertEquals("Zweiter Artikel", second.getTitle().toString());
        assertEquals("Unterzeile", second.getSubtitle().toString());
        // Here the teaser becomes the description, and the subtitle field fills getSubtitle.
        assertEquals("Anriss", second.getDescription().toString());
        // The length comes from the list's duration field.
        assertEquals(95, second.getLength());
    }

    @Test
    public void resolverKeepsItsIdThroughAParcel() throws Exception {
        File mediaDir = tmp.newFolder();
        JSONArray pages = new JSONArray().put(new JSONArray().put(article("A1", new JSONObject().put("title", "Erster Artikel"))));
        Files.write(new File(mediaDir, ContentResolver.MEDIA_FILE).toPath(), pages.toString().getBytes(StandardCharsets.UTF_8));
        P4PAudioItemContentResolver articles = new P4PAudioItemContentResolver(PdfMediaLoader.load(mediaDir), 42);

        Parcel parcel = Parcel.obtain();
        articles.writeToParcel(parcel, 0);
        // The read position must go back to the start before the parcel can be read back.
        parcel.setDataPosition(0);
        P4PAudioItemContentResolver restored = P4PAudioItemContentResolver.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // Equality and the hash code must survive the round trip, so a restored resolver matches
        // the original.
        assertEquals(articles, restored);
        assertEquals(articles.hashCode(), restored.hashCode());
        // The items are available again from the restored resolver, with the article's title.
        assertEquals("Erster Artikel", restored.getItems().get(0).getTitle());
    }
}
