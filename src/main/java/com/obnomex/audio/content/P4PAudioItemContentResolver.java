/*
 * Builds a list of display entries from the resort items of a p4p content resolver and uses it to
 * filter and order audio items. The public constructor walks every position of the resolver and
 * keeps only ResortItem entries. It makes a ContentEntry from each one, stripping HTML from the
 * text fields and resolving the image to an existing local file. Entries keep resolver order, and
 * sortItems uses that order as the sort key for JsonAudioItem lists. The object is Parcelable,
 * writing its id and entries in one fixed layout that the Parcel constructor reads back, and
 * equality rests only on the resolver id.
 */
package com.obnomex.audio.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;

import com.obnomex.p4p.content.ContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Resolves p4p resort items to audio items' title, subtitle etc, removing HTML and replacing image paths with local absolute path.
 *
 */
public class P4PAudioItemContentResolver implements Parcelable {
    /**
     * Entries in resolver order; an entry's index is the sort key used by sortItems.
     */
    private List<ContentEntry> items;
    private String resolverId;

    /**
     * Restores the resolverId and the entries written by writeToParcel.
     */
    P4PAudioItemContentResolver(Parcel in) {
        items = new ArrayList<>();
        resolverId = in.readString();

        items.clear();
        // The count written by writeToParcel tells how many entries follow the id.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            items.add(new ContentEntry(in));
        }
    }

    public P4PAudioItemContentResolver(ContentResolver resolver, int itemId) {
        items = new ArrayList<>();
        // The id is "pdf_" plus the item id, e.g. item 42 gives "pdf_42"; equals and hashCode use
        // only this string, so two resolvers for the same item count as equal.
        resolverId = "pdf_" + itemId;

        // Positions with a null or empty list are skipped, and items that are not ResortItem are
        // ignored.
        for (int i = 0; i < resolver.size(); i++) {
            List<ContentResolver.MediaItem> resortItems = resolver.itemsAt(i);
            if (resortItems != null && resortItems.size() > 0) {
                for (ContentResolver.MediaItem item : resortItems) {
                    if (item instanceof ContentResolver.ResortItem) {
                        ContentResolver.ResortItem resortItem = (ContentResolver.ResortItem) item;
                        // create audio item
                        items.add(new ContentEntry(resortItem, resolver));
                    }
                }
            }
        }
    }

    /**
     * Returns the position of the first entry whose id the audio item matches, or -1 when none
     * does; the match itself is decided by JsonAudioItem.matchesId.
     */
    private int indexOfItem(JsonAudioItem item) {
        for (ContentEntry entry : items) {
            if (item.matchesId(entry.getId())) {
                return items.indexOf(entry);
            }
        }
        return -1;
    }

    public String getResolverId() {
        return resolverId;
    }

    public List<ContentEntry> getItems() {
        return items;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        P4PAudioItemContentResolver that = (P4PAudioItemContentResolver) o;

        // Only the id is compared, so the registry in P4PMediaBrowserService treats a new resolver
        // with an already loaded id as present.
        return resolverId.equals(that.resolverId);

    }

    @Override
    public int hashCode() {
        return resolverId.hashCode();
    }

    /**
     * Removes from the given list every audio item that matches no entry, then sorts the rest by
     * the position of their matching entry. For entries [a, b, c] and a list [c, x, a], x is
     * removed and the result is [a, c], since a compares as 0 and c as 2. The list is changed in
     * place, so it must be modifiable.
     */
    public void sortItems(List<JsonAudioItem> itemsList) {
        List<JsonAudioItem> remList = new ArrayList<>();
        for (JsonAudioItem i : itemsList) {
            if (indexOfItem(i) == -1) {
                remList.add(i);
            }
        }

        if (remList.size() > 0) {
            // remove items that do not match pdf
            itemsList.removeAll(remList);
        }

        // sort the list
        Collections.sort(itemsList, new Comparator<JsonAudioItem>() {
            @Override
            public int compare(JsonAudioItem lhs, JsonAudioItem rhs) {
                // Subtracting the two indexes cannot overflow, because after the removal above
                // both lie between 0 and the entry count.
                return indexOfItem(lhs) - indexOfItem(rhs);
            }
        });
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The resolverId is written first, then the count, then each entry. The Parcel
        // constructor reads the same layout.
        dest.writeString(resolverId);
        dest.writeInt(items.size());
        for (ContentEntry i : items) {
            i.writeFields(dest);
        }
    }

    public static final Parcelable.Creator<P4PAudioItemContentResolver> CREATOR = new Parcelable.Creator<P4PAudioItemContentResolver>() {
        @Override
        public P4PAudioItemContentResolver createFromParcel(Parcel in) {
            return new P4PAudioItemContentResolver(in);
        }

        @Override
        public P4PAudioItemContentResolver[] newArray(int size) {
            return new P4PAudioItemContentResolver[size];
        }
    };

    public static class ContentEntry {
        private String id;
        private String section;
        private String title;
        private String subtitle;
        private String teaser;
        private String imagePath;

        /**
         * Fields are read in the same order writeFields writes them: id, title, subtitle, teaser,
         * section, image path. Changing one side alone would shift every later field.
         */
        ContentEntry(Parcel in) {
            id = in.readString();
            title = in.readString();
            subtitle = in.readString();
            teaser = in.readString();
            section = in.readString();
            imagePath = in.readString();
        }

        public ContentEntry(ContentResolver.ResortItem resortItem, ContentResolver resolver) {
            id = resortItem.getArticleId();
            String str = resortItem.getField("title");
            if (str != null && str.length() > 0) {
                // Html.fromHtml drops tags and decodes entities, so a title of "<b>News</b> "
                // becomes "News".
                title = Html.fromHtml(str).toString().trim();
            }

            str = resortItem.getField("subtitle");
            if (str != null && str.length() > 0) {
                subtitle = Html.fromHtml(str).toString().trim();
            }
            // A subtitle that is empty after HTML stripping also falls back to the topline field.
            if (subtitle == null || subtitle.length() == 0) {
                str = resortItem.getField("topline");
                if (str != null && str.length() > 0) {
                    subtitle = Html.fromHtml(str).toString().trim();
                }
            }

            str = resortItem.getField("teaser");
            if (str != null && str.length() > 0) {
                teaser = Html.fromHtml(str).toString().trim();
            }
            // Likewise the teaser falls back to the body text when the teaser field is missing or
            // strips to nothing.
            if (teaser == null || teaser.length() == 0) {
                str = resortItem.getField("body");
                if (str != null && str.length() > 0) {
                    teaser = Html.fromHtml(str).toString().trim();
                }
            }

            // The section is kept as given, without HTML stripping.
            section = resortItem.getField("resort");

            str = resortItem.getField("image");
            if (str != null) {
                File imgRoot = resolver.getMediaDir();
                File img = new File(imgRoot, str);

                // The path is kept only if the file exists under the resolver's media directory;
                // otherwise imagePath stays null.
                if (img.exists()) {
                    imagePath = img.getAbsolutePath();
                }
            }
        }

        public String getImagePath() {
            return imagePath;
        }

        public String getId() {
            return id;
        }

        public String getSection() {
            return section;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public String getTeaser() {
            return teaser;
        }

        public String getTitle() {
            return title;
        }

        public void writeFields(Parcel dest) {
            dest.writeString(id);
            dest.writeString(title);
            dest.writeString(subtitle);
            dest.writeString(teaser);
            dest.writeString(section);
            dest.writeString(imagePath);
        }
    }
}
