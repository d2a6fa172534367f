package com.obnomex.audio.content.datahint;

import android.content.Context;
import android.net.ConnectivityManager;

public class MobileDataHint {
   protected Context context;

   public MobileDataHint(Context context) {
      this.context = context;
   }

   // Enabled, not shown within the last day, and the active network is mobile
   public boolean shouldShowDataHint() {
      boolean enabled = this.context.getSharedPreferences("prefs", 0).getBoolean("prefs_mobile_data_usage_hint_enabled", true);
      boolean show = false;
      if (enabled) {
         long lastVisible = this.context.getSharedPreferences("prefs", 0).getLong("prefs_mobile_data_usage_hint_last_visible_date", 0L);
         boolean shownRecently;
         // 86400000 ms is 24 hours; the default of 0 lets a hint that was never marked shown pass.
         if (System.currentTimeMillis() - lastVisible < 86400000L) {
            shownRecently = true;
         } else {
            shownRecently = false;
         }

         if (!shownRecently) {
            ConnectivityManager connectivity = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean mobile;
            // Type 0 is ConnectivityManager.TYPE_MOBILE; with no active network the hint stays
            // hidden.
            if (connectivity != null && connectivity.getActiveNetworkInfo() != null && connectivity.getActiveNetworkInfo().getType() == 0) {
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
      this.context.getSharedPreferences("prefs", 0).edit().putBoolean("prefs_mobile_data_usage_hint_enabled", enabled).apply();
   }

   public void markHintShown() {
      // Starts a new one-day quiet period for shouldShowDataHint.
      this.context.getSharedPreferences("prefs", 0).edit().putLong("prefs_mobile_data_usage_hint_last_visible_date", System.currentTimeMillis()).apply();
   }
}
