/*
 * Receives the result of the Firebase token request made in PushManager.init. A successful token
 * is uploaded on a new thread when a GcmPushManager exists and is always passed to the app; a
 * failed task is ignored.
 */
package com.obnomex.pushlib;

import com.obnomex.p4p.App;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class TokenListener implements OnCompleteListener<String>
{
    public static final TokenListener INSTANCE= new TokenListener();

    private TokenListener(){}

    @Override
    public final void onComplete(Task<String> task)
    {
        if(task.isSuccessful())
        {
            String token= task.getResult();
            if(GcmPushManager.getInstance()!=null)
                new Thread(new TokenUploader(GcmPushManager.getInstance(), token)).start();
            App.get().onPushTokenReceived(token);
        }
    }

}
