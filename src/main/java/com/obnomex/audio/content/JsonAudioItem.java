/*
 * Builds a media item for an audio clip from a JSON object, linking it to a document (an issue)
 * and a list of article ids. The three constructors differ in where the document details come from
 * and in how a missing title is filled in: each copies the texts of a matching entry from a
 * content resolver. The getters serve the stored values to the media layer. toBaseJson and toJson
 * write the fields back under the keys the first two constructors read, so their output can
 * rebuild an equal item.
 */
package com.obnomex.audio.content;

import android.net.Uri;

import com.obnomex.audio.media.MediaItem;
import com.obnomex.p4p.App;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.content.ContentResolver;
import com.obnomex.p4p.content.ContentResolverFactory;
import com.obnomex.p4p.model.Issue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonAudioItem implements MediaItem {
   protected long duration;
   private Issue document;
   private Date documentDate;
   private int documentId;
   private String documentName;
   private Uri uri;
   protected String teaser;
   protected String artworkUrl;
   private List<String> articleIds;
   protected String title;
   protected String subtitle;
   private int remoteId;
   protected String ressort;
   private String uuid;
   private String url;

   public JsonAudioItem(JSONObject json) {
      // -1 marks a missing id; toBaseJson leaves the key out in that case.
      this.remoteId = json.optInt("id", -1);
      // A null fallback keeps uuid null when the key is absent, which getMediaId, matchesId and
      // toBaseJson all check.
      this.uuid = json.optString("uuid", null);
      this.url = json.optString("url");
      this.uri = Uri.parse(this.url);
      this.document = null;
      // "docId" wins; "documentId" is read only when "docId" is absent, and -1 remains when
      // neither is present.
      this.documentId = json.optInt("docId", -1);
      if (this.documentId == -1) {
         this.documentId = json.optInt("documentId", -1);
      }

      this.documentName = json.optString("docName");
      long docDate = json.optLong("docDate", 0L);
      Date date;
      // A date of 0 or a missing key both mean no date, so getDate returns null and toBaseJson
      // omits "docDate".
      if (docDate != 0L) {
         date = new Date(docDate);
      } else {
         date = null;
      }

      this.documentDate = date;
      this.articleIds = new ArrayList<>();
      JSONArray ids = json.optJSONArray("articleIds");
      if (ids != null && ids.length() > 0) {
         // Article ids keep their array order, which matters because getMediaId takes the first
         // non-empty one.
         for (int index = 0; index < ids.length(); ++index) {
            String articleId = ids.optString(index);
            if (articleId != null) {
               this.articleIds.add(articleId);
            }
         }
      }

      this.title = json.optString("title");
      this.subtitle = json.optString("subtitle");
      this.teaser = json.optString("teaser");
      this.ressort = json.optString("ressort");
      this.artworkUrl = json.optString("artworkUrl");
      this.duration = json.optLong("duration", 0L);
      // Without a title, look up the issue and take the texts from its article contents
      if (this.title == null || this.title.length() == 0) {
         if (App.get().getState() != null && App.get().getState().getRegionalSettings() != null) {
            // Regional settings are searched first; the archive is tried only when they yield no
            // issue.
            this.document = App.get().getState().getRegionalSettings().findIssue(this.documentId);
         }

         if (this.document == null && App.get().archive() != null) {
            this.document = App.get().archive().findIssue(this.documentId);
         }

         if (this.document != null) {
            ContentResolver resolver = ContentResolverFactory.getInstance().createResolver(this.document);
            P4PAudioItemContentResolver contentsRes = new P4PAudioItemContentResolver(resolver, this.document.getDocumentId());
            // getMediaId here returns the first non-empty article id, or else the uuid, or else a
            // value derived from the url, so the texts come from the entry with that id.
            this.resolveArticle(contentsRes, this.getMediaId());
         }
      }

   }

   /**
    * Takes the resolver from the caller and sets no document, so getParent returns null for items
    * built this way.
    */
   public JsonAudioItem(JSONObject json, P4PAudioItemContentResolver contentsRes) {
      this.remoteId = json.optInt("id", -1);
      this.uuid = json.optString("uuid", null);
      this.url = json.optString("url");
      this.uri = Uri.parse(this.url);
      this.document = null;
      this.documentId = json.optInt("docId", -1);
      if (this.documentId == -1) {
         this.documentId = json.optInt("documentId", -1);
      }

      this.documentName = json.optString("docName");
      long docDate = json.optLong("docDate", 0L);
      Date date;
      if (docDate != 0L) {
         date = new Date(docDate);
      } else {
         date = null;
      }

      this.documentDate = date;
      this.title = json.optString("title");
      this.subtitle = json.optString("subtitle");
      this.teaser = json.optString("teaser");
      this.ressort = json.optString("ressort");
      this.artworkUrl = json.optString("artworkUrl");
      this.duration = json.optLong("duration", 0L);
      this.articleIds = new ArrayList<>();
      boolean resolved;
      // A non-empty JSON title counts as already resolved, so the resolver is never consulted.
      if (this.title != null && this.title.length() != 0) {
         resolved = true;
      } else {
         resolved = false;
      }

      JSONArray ids = json.optJSONArray("articleIds");
      if (ids != null && ids.length() > 0) {
         for (int index = 0; index < ids.length(); ++index) {
            String articleId = ids.optString(index);
            if (articleId != null) {
               this.articleIds.add(articleId);
               if (!resolved && contentsRes != null) {
                  // Lookups stop after the first hit, but every id is still collected; with ids
                  // "a" and "b" and an entry only for "b", "a" fails and "b" supplies the texts.
                  resolved = this.resolveArticle(contentsRes, articleId);
               }
            }
         }
      }

   }

   /**
    * The issue must not be null, because its id, name and date replace the JSON document fields.
    */
   public JsonAudioItem(JSONObject json, Issue issue, P4PAudioItemContentResolver contentsRes) {
      this.remoteId = json.optInt("id", -1);
      this.uuid = json.optString("uuid", null);
      this.url = json.optString("url");
      this.uri = Uri.parse(this.url);
      this.document = issue;
      this.documentId = issue.getDocumentId();
      this.documentName = issue.getDocumentName();
      this.documentDate = issue.getDocumentDate();
      this.title = json.optString("title");
      this.subtitle = json.optString("subtitle");
      this.teaser = json.optString("teaser");
      this.ressort = json.optString("ressort");
      this.artworkUrl = json.optString("artworkUrl");
      this.duration = json.optLong("duration", 0L);
      this.articleIds = new ArrayList<>();
      boolean resolved;
      if (this.title != null && this.title.length() != 0) {
         resolved = true;
      } else {
         resolved = false;
      }

      JSONArray identities = json.optJSONArray("identityCollection");
      JSONArray ids = json.optJSONArray("articleIds");
      // Article ids come from one source only, in this order: objects in "identityCollection",
      // then the "articleIds" array, then a single "articleId" string.
      if (identities != null) {
         for (int index = 0; index < identities.length(); ++index) {
            JSONObject identity = identities.optJSONObject(index);
            if (identity != null) {
               String articleId = identity.optString("articleId", null);
               // Unlike the plain array branch, empty ids from identity objects are skipped.
               if (articleId != null && articleId.length() > 0) {
                  this.articleIds.add(articleId);
                  if (!resolved && contentsRes != null) {
                     resolved = this.resolveArticle(contentsRes, articleId);
                  }
               }
            }
         }
      } else if (ids != null && ids.length() > 0) {
         for (int index = 0; index < ids.length(); ++index) {
            String articleId = ids.optString(index);
            if (articleId != null) {
               this.articleIds.add(articleId);
               if (!resolved && contentsRes != null) {
                  resolved = this.resolveArticle(contentsRes, articleId);
               }
            }
         }
      } else {
         String articleId = json.optString("articleId", null);
         if (articleId != null) {
            this.articleIds.add(articleId);
            if (!resolved && contentsRes != null) {
               // With only one candidate id, the result does not matter and is not stored.
               this.resolveArticle(contentsRes, articleId);
            }
         }
      }

   }

   // Copies the texts of the content entry with the given article id, if there is one
   private boolean resolveArticle(P4PAudioItemContentResolver contentsRes, String articleId) {
      for (P4PAudioItemContentResolver.ContentEntry entry : contentsRes.getItems()) {
         // Ids are compared ignoring case, and all five text fields are overwritten from the first
         // matching entry.
         if (entry.getId().equalsIgnoreCase(articleId)) {
            this.title = entry.getTitle();
            this.subtitle = entry.getSubtitle();
            this.teaser = entry.getTeaser();
            this.ressort = entry.getSection();
            this.artworkUrl = entry.getImagePath();
            return true;
         }
      }

      return false;
   }

   @Override
   public boolean isPlayable() {
      return false;
   }

   @Override
   public long getId() {
      // Returns a fixed -1 for every item; callers identify items by getMediaId instead.
      return -1L;
   }

   @Override
   public Uri getUri() {
      return this.uri;
   }

   @Override
   public Object getParent() {
      return this.document;
   }

   @Override
   public CharSequence getParentName() {
      return this.documentName;
   }

   @Override
   public boolean isFolder() {
      return false;
   }

   @Override
   public Uri getIconUri() {
      return null;
   }

   @Override
   public long getLength() {
      return this.duration;
   }

   @Override
   public CharSequence getTitle() {
      return this.title;
   }

   @Override
   public CharSequence getSubtitle() {
      return this.subtitle;
   }

   @Override
   public CharSequence getDescription() {
      return this.teaser;
   }

   @Override
   public CharSequence getSection() {
      return this.ressort;
   }

   @Override
   public Date getDate() {
      return this.documentDate;
   }

   @Override
   public String getImageUrl() {
      return this.artworkUrl;
   }

   // First non-empty article id, else the uuid, else a value derived from the url
   @Override
   public String getMediaId() {
      for (String articleId : this.articleIds) {
         if (articleId.length() > 0) {
            return articleId;
         }
      }

      if (this.uuid != null) {
         return this.uuid;
      }

      return DeviceIdentity.hash(this.url);
   }

   /**
    * Compares case-insensitively with the uuid first, then with each article id; a null id never
    * matches.
    */
   public boolean matchesId(String id) {
      if (id == null) {
         return false;
      } else if (id.equalsIgnoreCase(this.uuid)) {
         return true;
      }

      for (String articleId : this.articleIds) {
         if (articleId.equalsIgnoreCase(id)) {
            return true;
         }
      }

      return false;
   }

   @Override
   public String getStreamUrl() {
      // Returns only the last path segment of the url, so a url ending in "/audio/clip.mp3" gives
      // "clip.mp3".
      return this.uri.getLastPathSegment();
   }

   @Override
   public JSONObject toJson() throws JSONException {
      // Text fields are added to the base object only when they are not null.
      JSONObject json = this.toBaseJson();
      if (this.title != null) {
         json.put("title", this.title);
      }

      if (this.subtitle != null) {
         json.put("subtitle", this.subtitle);
      }

      if (this.teaser != null) {
         json.put("teaser", this.teaser);
      }

      if (this.ressort != null) {
         json.put("ressort", this.ressort);
      }

      if (this.artworkUrl != null) {
         json.put("artworkUrl", this.artworkUrl);
      }

      return json;
   }

   public JSONObject toBaseJson() throws JSONException {
      JSONObject json = new JSONObject();
      if (this.remoteId != -1) {
         json.put("id", this.remoteId);
      }

      if (this.uuid != null) {
         json.put("uuid", this.uuid);
      }

      json.put("url", this.url);
      // docId and duration are always written, even when they are -1 or 0; article ids are written
      // only when the list is non-empty.
      json.put("docId", this.documentId);
      if (this.documentName != null) {
         json.put("docName", this.documentName);
      }

      if (this.documentDate != null) {
         // The date is stored as epoch milliseconds, the form the constructors read back.
         json.put("docDate", this.documentDate.getTime());
      }

      json.put("duration", this.duration);
      JSONArray ids = new JSONArray();
      for (String articleId : this.articleIds) {
         ids.put(articleId);
      }

      if (ids.length() > 0) {
         json.put("articleIds", ids);
      }

      return json;
   }
}
