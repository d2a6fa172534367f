/*
 * Reports the start and stop of text-to-speech playback to the AnalyticsTracker singleton. It
 * takes the document id and access status from the item's parent when that parent is an Issue, and
 * the title, section and duration from the helpers in the base class.
 */
package com.obnomex.audio.content.tts;

import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.MediaItem;
import com.obnomex.p4p.model.Issue;

import analytics.core.tracking.AnalyticsTracker;

public class TtsAnalyticsTracker extends TtsPlaybackTracker {
   public TtsAnalyticsTracker(BaseMediaBrowserService service) {
      super(service);
   }

   /**
    * Returns -1 for a null item or for a parent that is not an Issue.
    */
   public int getDocId(MediaItem item) {
      int docId = -1;
      if (item != null) {
         Object parent = item.getParent();
         if (parent instanceof Issue) {
            docId = ((Issue)parent).getDocumentId();
         }
      }

      return docId;
   }

   /**
    * Returns 0 for free, 1 for paid and -1 when unknown; free is checked first, so an issue that
    * reports both gives 0.
    */
   protected int getAccessStatus(MediaItem item) {
      if (item != null) {
         Object parent = item.getParent();
         if (parent instanceof Issue) {
            Issue issue = (Issue)parent;
            if (issue.hasFreeAccess()) {
               return 0;
            }

            if (issue.hasPaidAccess()) {
               return 1;
            }
         }
      }

      return -1;
   }

   @Override
   protected void onStart(MediaItem item, long positionSeconds, int reason) {
      // When no tracker instance exists, the event is silently dropped.
      if (AnalyticsTracker.getInstance() != null) {
         // The playable flag is sent as 1 or 0, with 0 for a null item.
         AnalyticsTracker.getInstance().trackAudioEvent("start_tts", item != null ? item.getMediaId() : null, this.getDocId(item), this.getAccessStatus(item), this.getTitleText(item), this.getSectionName(item), item != null ? (item.isPlayable() ? 1 : 0) : 0, this.getDurationSeconds(item), positionSeconds, reason);
      }
   }

   @Override
   protected void onStop(MediaItem item, long positionSeconds, int reason) {
      if (AnalyticsTracker.getInstance() != null) {
         AnalyticsTracker.getInstance().trackAudioEvent("stop_tts", item != null ? item.getMediaId() : null, this.getDocId(item), this.getAccessStatus(item), this.getTitleText(item), this.getSectionName(item), item != null ? (item.isPlayable() ? 1 : 0) : 0, this.getDurationSeconds(item), positionSeconds, reason);
      }
   }
}
