/*
 * Looks up this process's ActivityManager entry, falling back to one built from the process name,
 * and builds the app's launcher intent from the context that App.get() returns.
 */
package com.obnomex.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;

import com.obnomex.p4p.App;

import java.util.List;

/**
 * Facts about the running app: its process and how it is launched.
 */
public class AppUtils {

    /** The launcher intent of the app, if it has one. */
    public static class LaunchInfo {
        /**
         * null when the package has no launcher activity, since getLaunchIntentForPackage returns
         * null then.
         */
        private final Intent intent;

        LaunchInfo(Intent intent) {
            this.intent = intent;
        }

        public boolean hasIntent() {
            return intent != null;
        }

        public Intent getIntent() {
            return intent;
        }
    }

    /**
     * The entry of this process. When the system lists none (it may list only some processes),
     * one is made from the process name.
     */
    public static ActivityManager.RunningAppProcessInfo getProcessInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager and a null list both lead to the fallback below.
        List<ActivityManager.RunningAppProcessInfo> list = am == null ? null : am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                // Matched by pid, so the entry of this very process is picked among the app's
                // processes.
                if (info.pid == Process.myPid()) {
                    return info;
                }
            }
        }
        // Application.getProcessName exists only from API 28; older systems fall back to the
        // process name in ApplicationInfo.
        String name = android.os.Build.VERSION.SDK_INT >= 28
                ? android.app.Application.getProcessName() : context.getApplicationInfo().processName;
        return new ActivityManager.RunningAppProcessInfo(name, Process.myPid(), null);
    }

    /** A fresh launcher intent of the app (the caller may change it). */
    public static LaunchInfo getLaunchInfo() {
        Context ctx = App.get();
        // The package manager is asked again on each call, so every caller gets its own Intent to
        // change.
        return new LaunchInfo(ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName()));
    }
}
