/*
 * Decides whether to show a hint about mobile data usage, using two values in the "prefs" shared
 * preferences: an enabled flag that defaults to true and the time the hint was last shown. After
 * showing the hint, callers record the time with markHintShown, which keeps it hidden for one day.
 * setHintEnabled switches the hint on or off until it is changed again.
 */
package com.obnomex.audio.content.datahint;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.format.DateUtils;

public class MobileDataHint {
   protected Context context;

   public MobileDataHint(Context context) {
      this.context = context;
   }

   // Enabled, not shown within the last day, and the active network is mobile
   public boolean shouldShowDataHint() {
      boolean enabled = this.context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("prefs_mobile_data_usage_hint_enabled", true);
      boolean show = false;
      if (enabled) {
         long lastVisible = this.context.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("prefs_mobile_data_usage_hint_last_visible_date", 0L);
         boolean shownRecently;
         // The default of 0 means the hint has never been shown, so the hint is allowed; a hint
         // shown 23 hours ago is still within the day and stays hidden.
         if (System.currentTimeMillis() - lastVisible < DateUtils.DAY_IN_MILLIS) {
            shownRecently = true;
         } else {
            shownRecently = false;
         }

         if (!shownRecently) {
            ConnectivityManager connectivity = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean mobile;
            // With no active network the hint stays hidden.
            if (connectivity != null && connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
               mobile = true;
            } else {
               mobile = false;
            }

            if (mobile) {
               show = true;
            }
         }
      }

      return show;
   }

   public void setHintEnabled(boolean enabled) {
      // apply writes the preference in the background and does not report a failure.
      this.context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("prefs_mobile_data_usage_hint_enabled", enabled).apply();
   }

   public void markHintShown() {
      this.context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putLong("prefs_mobile_data_usage_hint_last_visible_date", System.currentTimeMillis()).apply();
   }
}
