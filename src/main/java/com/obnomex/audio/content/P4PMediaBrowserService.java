/*
 * Media browser service that answers two intent actions from the app and sets up its own managers.
 * An UPDATE_DOCUMENT intent finds the issue for a document id and starts a content update on the
 * persistent content manager. That update can use a content resolver looked up by id in a static
 * registry that loadContentResolver and unloadContentResolver maintain. A GET_ITEMS intent
 * serializes the document's current audio items to JSON and broadcasts them within the app's own
 * package, where P4PAudioContentReceiver parses them. Subclasses supply the application id and
 * whether downloads are supported.
 */
package com.obnomex.audio.content;

import android.content.Context;
import android.content.Intent;
import android.support.v4.media.MediaMetadataCompat;

import com.obnomex.audio.content.tts.TtsAnalyticsTracker;
import com.obnomex.audio.content.tts.TtsPlaybackTracker;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.MediaItem;
import com.obnomex.p4p.DeviceIdentity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.model.Issue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public abstract class P4PMediaBrowserService extends BaseMediaBrowserService {
    public static final String EXTRA_CONTENT_RESOLVER_ID = "contentResolverId";
    public static final String EXTRA_DOCUMENT_ID = "documentId";
    public static final String METADATA_KEY_ARTICLE_ID = "android.media.metadata.ARTICLE_ID";

    public static final String P4P_MEDIA_BROWSER_UPDATE_DOCUMENT = ".p4pmediabrowser.action.UPDATE_DOCUMENT";
    public static final String P4P_MEDIA_BROWSER_GET_ITEMS = ".p4pmediabrowser.action.GET_ITEMS";

    /**
     * Shared by all instances of the service; entries compare by resolver id, so each id appears
     * once.
     */
    private static List<P4PAudioItemContentResolver> resolvers = new ArrayList<>();

    protected abstract String getApplicationId();

    protected abstract boolean supportsDownload();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions are matched by suffix, so the application id prefix does not need to be known
        // here.
        if (intent != null && intent.getAction() != null && intent.getAction().endsWith(P4P_MEDIA_BROWSER_UPDATE_DOCUMENT)) {
            String resolverId = intent.getExtras().getString(EXTRA_CONTENT_RESOLVER_ID);
            P4PAudioItemContentResolver resolver = null;

            // Resolver ids are compared ignoring case; with no match the update task gets a null
            // resolver.
            if (resolverId != null) {
                for (P4PAudioItemContentResolver r : resolvers) {
                    if (r.getResolverId().equalsIgnoreCase(resolverId)) {
                        resolver = r;
                        break;
                    }
                }
            }

            int documentId = intent.getExtras().getInt(EXTRA_DOCUMENT_ID, -1);
            // A missing document id reads as -1 and skips the update.
            if (documentId > -1) {
                // The cast holds because createContentManager below returns a
                // PersistentContentManager.
                PersistentContentManager cm = (PersistentContentManager) getContentManager();
                Issue issue = null;
                // The issue is looked up in the regional settings first and only then in the
                // archive; if neither knows it, no update starts.
                if (App.get().getState() != null && App.get().getState().getRegionalSettings() != null) {
                    issue = App.get().getState().getRegionalSettings().findIssue(documentId);
                }
                if (issue == null && App.get().archive() != null) {
                    issue = App.get().archive().findIssue(documentId);
                }
                if (issue != null) {
                    cm.new ContentUpdateTask(resolver).executeOnExecutor(App.getP4PTaskExecutor(), new Issue[] {issue});
                }
            }
        } else if (intent != null && intent.getAction() != null && intent.getAction().endsWith(P4P_MEDIA_BROWSER_GET_ITEMS)) {
            int documentId = intent.getExtras().getInt(EXTRA_DOCUMENT_ID, -1);
            if (documentId > -1) {
                // get content manager and send back the current items for the PDF
                PersistentContentManager cm = (PersistentContentManager) getContentManager();
                List<JsonAudioItem> items = cm.getItemsForCategory(documentId);
                if (items != null) {
                    try {
                        JSONArray audioArray = new JSONArray();
                        for (JsonAudioItem i : items) {
                            audioArray.put(i.toJson());
                        }

                        // The action suffix and extra key are the ones P4PAudioContentReceiver
                        // checks, and setPackage limits delivery to receivers in this app's own
                        // package.
                        Intent dataIntent = new Intent(getApplicationId() + ".p4paudio.CONTENT_RECEIVED");
                        dataIntent.putExtra("p4paudio.content", audioArray.toString());
                        dataIntent.setPackage(getPackageName());
                        sendBroadcast(dataIntent);
                    } catch (Throwable t) {
                    }
                }
            }
        }
        // The base class is called for every intent, including the two handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Adds the resolver unless one with the same id is already registered, and returns its id in
     * either case, the same value UPDATE_DOCUMENT compares against.
     */
    public static String loadContentResolver(P4PAudioItemContentResolver resolver) {
        if (!resolvers.contains(resolver)) {
            resolvers.add(resolver);
        }

        return resolver.getResolverId();
    }

    /**
     * Removes the registered resolver with the same id, if there is one.
     */
    public static void unloadContentResolver(P4PAudioItemContentResolver resolver) {
        resolvers.remove(resolver);
    }

    @Override
    public ContentDownloadManager createContentDownloadManager(Context ctx) {
        if (supportsDownload()) { // hook for apps without download functionality
            return new DownloadManager(ctx, getContentManager());
        } else {
            return new NoOpContentDownloadManager(ctx, getContentManager());
        }
    }

    @Override
    public PlaybackProgressManager createContentManager(Context ctx) {
        String ver = AppConfig.current.getVersion();
        String filename = DeviceIdentity.fileName("p4p_audio", "content_manager");
        File json = new File(ctx.getApplicationContext().getExternalFilesDir(null), filename);
        // The file lives in the app's external files directory, and the key passed on is derived
        // from a label that includes the app version.
        return new PersistentContentManager(ctx, getApplicationId(), json.getAbsolutePath(), AppConfig.keys.deriveFileKey("p4p_audio" + ver));
    }

    @Override
    public TtsPlaybackTracker createTimeTracker(BaseMediaBrowserService service) {
        return new TtsAnalyticsTracker(service);
    }

    @Override
    public void customizeMetadata(MediaMetadataCompat.Builder builder, MediaItem item) {
        super.customizeMetadata(builder, item);
        // Only JsonAudioItem metadata carries the article id, taken from the media id.
        if (item instanceof JsonAudioItem) {
            builder.putString(METADATA_KEY_ARTICLE_ID, item.getMediaId());
        }
    }
}
