/*
 * Turns incoming Firebase data messages into Android notifications and passes new tokens on for
 * upload. Subclasses supply the title, icon, target activity, foreground check and a post-handling
 * hook. A message's text comes from its data map with fallbacks, and the "sound" entry picks the
 * default or the silent channel. An optional action JSON decides both the notification id and
 * whether a tap opens a deep link. Nothing is shown while the app is in the foreground or when
 * auto-download handles the push. onCreate sets the static NotificationManager that the channel
 * helpers and notify calls share.
 */
package com.obnomex.pushlib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.App;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.push.BaseFirebaseMessagingService;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

public abstract class PushService extends BaseFirebaseMessagingService
{
    public static final int NOTIFICATION_ID= 0;

    protected static NotificationManager notificationManager;
    protected static NotificationChannel defaultChannel;
    protected static NotificationChannel silentChannel;

    private static Hashtable<String, Class<?>> registeredClasses= new Hashtable<>();

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Stored in a static field so the static channel helpers can create channels; until this
        // runs, they return ids without creating any channel.
        notificationManager= (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }
    @Override
    public void onNewToken(String token)
    {
        // Uploads the token on a new thread only when a GcmPushManager instance exists, but always
        // reports it to the app.
        if(GcmPushManager.getInstance()!=null)
            new Thread(new TokenUploader(GcmPushManager.getInstance(), token)).start();
        App.get().onPushTokenReceived(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        try {
            Class<?> activityFromRegisteredClasses= registeredClasses.get(message.getFrom());
            if (activityFromRegisteredClasses != null) {
                Bundle b = new Bundle();
                for (Map.Entry<String, String> entryData : message.getData().entrySet()) {
                    b.putString(entryData.getKey(), entryData.getValue());
                }
                b.putString("from", message.getFrom());
                Intent activityFromMsg = new Intent();
                activityFromMsg.putExtras(b);
                activityFromMsg.setAction("com.google.android.c2dm.intent.RECEIVE");
                activityFromMsg.setComponent(new ComponentName(App.get(), activityFromRegisteredClasses));
            }
        }catch(Throwable t){t.printStackTrace();};
        // The text is looked up in order: the "message" entry, then getFallbackMessage when that
        // entry is missing or empty, then the "alert" field of the JSON in the "apps" entry. For
        // example, message="" with no fallback and apps={"alert":"Hi"} gives "Hi".
        String msg= message.getData().get("message");
        // Defaults to 1 and stays 1 when "sound" is missing or not a number; only 0 selects the
        // silent channel and turns sound off.
        int sound= 1;
        try{sound= Integer.parseInt(message.getData().get("sound"));}catch(Throwable t){};
        String mediaUrl= null;
        try{
            mediaUrl= message.getData().get("media-url");
        }catch(Throwable t){}

        if(msg==null || msg.length()==0){
            msg= getFallbackMessage();
        }

        if(msg==null){
            String apps= message.getData().get("apps");
            try
            {
                JSONObject json= new JSONObject(apps);
                msg= json.optString("alert");
            }catch(Throwable t){}
        }
        JSONObject actionJson= parseActionJson(message.getData());

        // Called before the foreground check, so auto-download processing happens for every
        // message. A true result suppresses both the notification and onMessageHandled.
        boolean autoDownload= handleAutoDownload(message.getData());

        if(!isForeground() && !autoDownload)
        {
            if (msg != null) {
                try
                {
                    String title = getNotificationTitle(App.get());
                    String msgFull = title != null ? title + ": " + msg : msg;

                    // Every data entry is copied into the intent's extras along with three marker
                    // extras, so the target activity can tell it was launched from this push and
                    // what was displayed.
                    Intent i = createIntent(App.get(), message.getData());
                    for(Map.Entry<String,String> e:message.getData().entrySet())
                    {
                        i.putExtra(e.getKey(), e.getValue());
                    }
                    i.putExtra("extraIsPushOriginatedIntent", true);
                    i.putExtra("extraNotificationDisplayedTitle", title);
                    i.putExtra("extraNotificationDisplayedMessage", msg);
                    // Because the request code is a constant -1 and FLAG_UPDATE_CURRENT is set, a
                    // later push whose intent matches by component, action and data reuses the
                    // same PendingIntent with the newest extras.
                    PendingIntent contentIntent = PendingIntent.getActivity(App.get(), -1, i, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder notificationBuilder;
                    String channelId= sound==0?getSilentChannelId():getDefaultChannelId();
                    // Messages with a parseable action get id 123 and others get 124. A new
                    // notification with the same id replaces the previous one instead of stacking.
                    int notificationId= actionJson==null?124:123;
                    notificationBuilder= new NotificationCompat.Builder(App.get(), channelId);
                    notificationBuilder.setWhen(System.currentTimeMillis());
                    notificationBuilder.setAutoCancel(true);


                    // Silent messages keep lights only and clear the sound; on API 26 and above,
                    // the channel's own settings take precedence over these defaults.
                    if(sound==0)
                    {
                        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                        notificationBuilder.setSound(null);



                    }
                    else
                        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND|NotificationCompat.DEFAULT_VIBRATE|NotificationCompat.DEFAULT_LIGHTS);


                    notificationBuilder.setTicker(msgFull);
                    notificationBuilder.setContentTitle(title);
                    notificationBuilder.setContentText(msg);
                    NotificationCompat.BigTextStyle bigTextStyle= new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(msg);
                    notificationBuilder.setStyle(bigTextStyle);
                    notificationBuilder.setContentIntent(contentIntent);
                    notificationBuilder.setSmallIcon(getSmallIcon());
                    // When a media URL is present, the notification is posted from Glide's
                    // callbacks rather than here. It shows the image on success and falls back to
                    // the text-only layout when the load fails or is cleared.
                    if (mediaUrl != null && mediaUrl.length() > 0) {
                        Glide.with(App.get().getApplicationContext())
                                .asBitmap()
                                .load(mediaUrl)
                                .signature(new ObjectKey(mediaUrl))
                                .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                        NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
                                        bigPicStyle.bigPicture(resource);
                                        // Removes expanded view image
                                        bigPicStyle.bigLargeIcon((Bitmap) null);

                                        notificationBuilder.setStyle(bigPicStyle);
                                        // The image also becomes the large icon of the collapsed
                                        // view.
                                        notificationBuilder.setLargeIcon(resource);
                                        Notification notification = notificationBuilder.build();
                                        notificationManager.notify(notificationId, notification);
                                    }

                                    @Override
                                    public void onLoadCleared(Drawable placeholder) {
                                        Notification notification = notificationBuilder.build();
                                        notificationManager.notify(notificationId, notification);
                                    }

                                    @Override
                                    public void onLoadFailed(Drawable errorDrawable) {
                                        Notification notification = notificationBuilder.build();
                                        notificationManager.notify(notificationId, notification);
                                    }
                                });
                    } else {
                        Notification notification = notificationBuilder.build();
                        notificationManager.notify(notificationId, notification);
                    }
                }
                catch (Exception e)
                {
                    Log.e("PushService", "Error showing push notification!", e);
                }
            }

            // Runs whenever this branch is entered, even if msg is null or building the
            // notification failed.
            onMessageHandled(msg, message.getData());
        }
    }

    /**
     * Below API 26 this returns the "miscellaneous" id. From API 26 on, it creates the
     * high-importance channel once and caches it in a static field. If onCreate has not yet set
     * the manager, it returns the id without creating the channel.
     */
    public static String getDefaultChannelId() {
        String channelId;
        if (Build.VERSION.SDK_INT <Build.VERSION_CODES.O) {
            channelId = "miscellaneous";
        }
        else {
            if (PushService.defaultChannel != null) {
                channelId= PushService.defaultChannel.getId();
            }
            else {
                if (notificationManager == null) {
                    return "my_channel_01";
                }
                PushService.defaultChannel =
                        new NotificationChannel("my_channel_01", "General messages", NotificationManager.IMPORTANCE_HIGH);
                PushService.defaultChannel.setDescription("Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
                PushService.defaultChannel.enableLights(true);
                PushService.defaultChannel.enableVibration(true);
                notificationManager.createNotificationChannel(PushService.defaultChannel);
                channelId= PushService.defaultChannel.getId();
            }
        }
        return channelId;
    }

    /**
     * Uses the same lazy scheme as getDefaultChannelId, for a default-importance channel with no
     * sound, vibration or badge. Android keeps a channel's behaviour settings once created, so
     * these values apply only on first creation.
     */
    public static String getSilentChannelId()
    {
        String channelId;
        if(Build.VERSION.SDK_INT< Build.VERSION_CODES.O) {
            channelId = "miscellaneous";
        }
        else{
            if(PushService.silentChannel!=null)
                channelId= PushService.silentChannel.getId();
            else
            {
                if(notificationManager==null)
                    return "my_channel_02";
                PushService.silentChannel= new NotificationChannel("my_channel_02", "Silent messages", NotificationManager.IMPORTANCE_DEFAULT);
                PushService.silentChannel.setDescription("Various messages including but not limited to information about: New edition available, special offers, app maintenance and technical information about this application");
                PushService.silentChannel.enableLights(true);
                PushService.silentChannel.setSound(null, null);
                PushService.silentChannel.setShowBadge(false);
                PushService.silentChannel.enableVibration(false);
                notificationManager.createNotificationChannel(PushService.silentChannel);
                channelId= PushService.silentChannel.getId();
            }
        }
        return channelId;
    }


    /**
     * Hooks each concrete service implements: the title text, the activity opened on tap, the icon
     * resource, whether to skip notifications, and a callback after each handled message.
     */
    public abstract String getNotificationTitle(Context ctx);
    public abstract Class<?> getTargetActivity();
    public abstract int getSmallIcon();
    public abstract boolean isForeground();
    public abstract void onMessageHandled(String msg, Map<String,String> addData);

    //override this to provide a default msg if the received one is empty
    protected String getFallbackMessage() {return null;}

    /**
     * Opens the target activity. When the action JSON has a "deeplink" value, the intent becomes
     * ACTION_VIEW with that URI as its data; without one it stays a plain explicit intent.
     */
    public Intent createIntent(Context context, Map<String,String> data)
    {
        Intent i=new Intent(context,getTargetActivity());
        JSONObject action= parseActionJson(data);
        if(action!=null)
        {
            String deeplink= action.optString("deeplink",null);
            if(deeplink!=null)
            {
                i.setAction(Intent.ACTION_VIEW);
                Uri uriForDeeplink= Uri.parse(deeplink);
                i.setData(uriForDeeplink);
            }
        }
        return i;
    }

    /**
     * Reads the "acction" entry; a missing or invalid JSON value returns null rather than
     * throwing.
     */
    public static JSONObject parseActionJson(Map<String,String> data) {
        try {
            String action= data.get("acction");
            return new JSONObject(action);
        }
        catch (Throwable t){return null;}
    }

    /**
     * Overridable; it delegates to AutoDownloadService, and its result decides whether the
     * notification is skipped.
     */
    public boolean handleAutoDownload(Map<String,String> data) {
        return AutoDownloadService.processPush(data);
    }

}
