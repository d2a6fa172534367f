/*
 * AutoDownloadService asks the factory for notification builders and, for each push, for an
 * action. Only a push accepted by isAutoDownloadTriggerPush yields a NewIssueDownloadAction; any
 * other push gets null. The action picks at most one issue: the first in the selected region
 * group's list that the user's abo grants access to. All notifications share one builder that
 * takes the app name as title and a string resource as text.
 */
package com.obnomex.baseapp;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.model.Issue;

import de.berlinerzeitung.areader.R;

import java.util.Map;

import org.json.JSONObject;

/**
 * The app's auto-download: a new-issue push (see AutoDownloadService.isAutoDownloadTriggerPush)
 * becomes a download of the newest issue of the selected region that the user has access to.
 */
public class NewIssueDownloadActionFactory implements AutoDownloadService.ActionFactory {

    @Override
    public int getChannelImportance() {
        // Low importance keeps the download notifications from making a sound.
        return NotificationManager.IMPORTANCE_LOW;
    }

    @Override
    public NotificationCompat.Builder buildFailedNotification() {
        return notification(R.string.autoDownloadNotificationFailed);
    }

    @Override
    public NotificationCompat.Builder buildInitNotification() {
        return notification(R.string.autoDownloadNotificationRunning);
    }

    @Override
    public AutoDownloadService.DownloadAction createAction(Map<String, String> pushValues, JSONObject jsonObject) {
        return AutoDownloadService.isAutoDownloadTriggerPush(pushValues) ? new NewIssueDownloadAction() : null;
    }

    /** The service sets the channel and the progress. */
    static NotificationCompat.Builder notification(int text) {
        // The cast to String selects the Builder(Context, String) constructor for the null channel
        // id; App.get() must already exist.
        return new NotificationCompat.Builder(App.get(), (String) null)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(App.get().getString(R.string.app_name))
                .setContentText(App.get().getString(text));
    }

    static class NewIssueDownloadAction extends AutoDownloadService.DownloadAction {

        /** The newest issue of the selected region that the user may open; none if there is none. */
        @Override
        public Issue[] getDocs(AppState appState) {
            // Returns on the first accessible issue, so the group's list order decides which issue
            // is taken.
            for (Issue issue : MMApp.get().getSelectedRegionPdfGroup().getIssues()) {
                if (App.get().abo().hasDocAccess(issue)) {
                    return new Issue[] {issue};
                }
            }
            // An empty array rather than null when no issue is accessible.
            return new Issue[0];
        }

        /** Nothing to download gives no notification. */
        @Override
        public NotificationCompat.Builder buildFinishedNotification(boolean success) {
            if (docs.length == 0) {
                return null;
            }
            // A failed download shows the same text as buildFailedNotification.
            return notification(success ? R.string.autoDownloadNotificationFinished : R.string.autoDownloadNotificationFailed);
        }

        @Override
        public NotificationCompat.Builder buildProgressNotification() {
            return notification(R.string.autoDownloadNotificationRunning);
        }

        /** The service keeps its running actions in a hash set; the base class gives no hash. */
        @Override
        public int hashCode() {
            // An identity hash makes every action instance a separate entry in the service's set,
            // even two built from equal pushes.
            return System.identityHashCode(this);
        }
    }
}
