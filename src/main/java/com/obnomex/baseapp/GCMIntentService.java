/*
 * Push service for this app. It supplies the notification title, fallback text, icon and target
 * activity, and decides in handleAutoDownload what happens to each push. A push first goes to
 * AutoDownloadService. If that does not take it, a push whose action carries externalId is shown
 * here as a newsticker notification, and other pushes may be dropped when new-issue pushes are
 * off. A static flag set from outside reports whether the app is in the foreground.
 */
package com.obnomex.baseapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.App;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.pushlib.PushService;

import de.berlinerzeitung.areader.R;

import java.util.Map;

import org.json.JSONObject;

/**
 * Handling of gcm messages
 */
public class GCMIntentService extends PushService {

	@Override
	public String getNotificationTitle(Context context) {
		return context.getString(R.string.app_name);
	}

	@Override
	protected String getFallbackMessage() {
		return getString(R.string.push_default_msg_new_issue_available);
	}

	@Override
	public Class<?> getTargetActivity() {
		return App.get().getStartActivityClass();
	}

	@Override
	public int getSmallIcon() {
		return R.drawable.icon_notification;
	}

	@Override
	public void onMessageHandled(String action, Map<String, String> data) {
	}

    @Override
    public boolean handleAutoDownload(Map<String, String> data) {

        // Returning true from here, from the newsticker branch, or from either disabled-setting
        // check means the push was handled in this method. False is returned when there is no
        // action, or for a new-issue push that passes the check.
        if (AutoDownloadService.processPush(data)) {
            return true;
        } else {

            // Obtain push action and extra data
            JSONObject action = PushService.parseActionJson(data);

            // No action?
            // Ignore!
            if (action == null) {
                return false;
            }

            // Defaults to 1. A missing or non-numeric sound value throws inside the try and leaves
            // it unchanged, so only an explicit 0 makes the notification silent with lights only.
            int sound = 1;
            try {
                sound = Integer.parseInt(data.get("sound"));
            } catch (Throwable t) {
            }

            // If this is a newsticker push..
            // Proceed with std notification
            // & No other checks necessary..

            String externalId = action.optString("externalId", null);

            if (externalId != null) {

                // Check if push enabled
                if (!MMApp.get().getPushEnabledForNewsticker()) {
                    return true;
                }

                try {

                    // Generate pending intent
                    String msg = data.get("message");
                    String title = App.get().getString(R.string.app_name);

                    NotificationManager mgr = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);
                    String notificationTitle = title;

                    if (notificationTitle != null) {
                        notificationTitle += ": " + msg;
                    } else {
                        notificationTitle = msg;
                    }

                    Intent intent = createIntent(App.get(), data);
                    // Every push field is copied into the intent, so the opened activity gets the
                    // full payload plus the markers below.
                    for (Map.Entry<String, String> p : data.entrySet()) {
                        intent.putExtra(p.getKey(), p.getValue());
                    }

                    intent.putExtra("extraIsPushOriginatedIntent", true);
                    intent.putExtra("extraNotificationDisplayedTitle", title);
                    intent.putExtra("extraNotificationDisplayedMessage", msg);
                    // The id is the current time in milliseconds shifted right by 10 bits, which
                    // gives units of 1024 ms, then masked to a non-negative int; for example,
                    // 5,120,000 ms gives 5000.
                    PendingIntent pi = PendingIntent.getActivity(App.get(), (int) (System.currentTimeMillis() >> 10 & 0x7FFFFFFF), intent, PendingIntent.FLAG_IMMUTABLE);

                    // Create notification

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(App.get(), (String) null);

                    builder.setWhen(System.currentTimeMillis());
                    builder.setAutoCancel(true);
                    if (sound == 0) {
                        builder.setDefaults(Notification.DEFAULT_LIGHTS);
                    } else {
                        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                    }
                    builder.setTicker(notificationTitle);
                    builder.setContentTitle(title);
                    builder.setContentText(msg);
                    builder.setContentIntent(pi);
                    builder.setSmallIcon(R.drawable.icon_notification);
                    Notification notification = builder.build();

                    mgr.notify((int) (System.currentTimeMillis() >> 10 & 0x7FFFFFFF), notification);

                } catch (Throwable t) {
                    t.printStackTrace();
                }

                return true;

            } else {

                // Check if push enabled
                if (!MMApp.get().getPushEnabledForNewIssue() && (data.containsKey("apps") || !data.containsKey("message"))) {
                    return true;
                }

                return false;
            }
        }
    }

	/**
	 * Static, so the value set through setInForeground is seen by every instance of the service.
	 */
	private static boolean inForeground = false;

	@Override
	public boolean isForeground() {
		return inForeground;
	}

	public static void setInForeground(boolean bInForeground) {
		GCMIntentService.inForeground = bInForeground;
	}

}
