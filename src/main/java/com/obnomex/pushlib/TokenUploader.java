/*
 * Sends a push token to the configured base URL on the calling thread, returning early when the
 * app, its state or the base URL is not ready. The URL-encoded token is followed by the encoded
 * app id and the newsstand flag. Only a response with an empty errorCode stores the token in the
 * shared GcmPushManager and saves it, so pushToken holds the last token the server accepted.
 * Failures are only logged.
 */
package com.obnomex.pushlib;

import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.util.Http;

import java.net.URLEncoder;

import org.json.JSONObject;

class TokenUploader implements Runnable
{
    final GcmPushManager manager;
    final String token;
    TokenUploader(GcmPushManager manager, String token)
    {
        this.manager= manager;
        this.token= token;
    }

    @Override
    public void run()
    {
        try
        {
            if(App.get()==null || App.get().getState()==null
                    || App.get().getState().getConfig()==null
                    || App.get().getState().getConfig().getBaseUrl()==null
                    ||App.get().getState().getConfig().getBaseUrl().length()==0)
            {
                return;
            }
            AppConfig c= AppConfig.current;
            String newsstand= c.newsstand?"1":"0";
            String newsstandAppCode= URLEncoder.encode(c.getAppId(),"utf-8");
            String url= URLEncoder.encode(token)
                    +"&appid="+newsstandAppCode +"&newsstand="+newsstand;
            String body= Http.get(App.get().getState().getConfig().getBaseUrl()+url).getData();
            JSONObject json= new JSONObject(body);
            String err= json.getString("errorCode");
            if(err.equalsIgnoreCase(""))
            {
                manager.pushToken= token;
                manager.save();
            }
        }catch(Exception t){Log.e("TokenUploader", "token upload failed", t);};
    }
}
