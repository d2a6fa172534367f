/*
 * Tracks which media item is playing and turns changes of that item into onStart and onStop calls
 * for subclasses. setCurrentItem compares media ids ignoring case: it stops the previous item and
 * starts the new one only when the id changes, and stopItem ends playback and clears the current
 * item. Positions reach the callbacks in whole seconds, taken from the caller's milliseconds or,
 * when those are missing, from the service's content manager.
 */
package com.obnomex.audio.content.tts;

import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.audio.media.MediaItem;

public abstract class TtsPlaybackTracker {
   protected MediaItem currentItem = null;
   protected BaseMediaBrowserService service;

   public TtsPlaybackTracker(BaseMediaBrowserService service) {
      this.service = service;
   }

   protected String getSectionName(MediaItem item) {
      return item != null && item.getSection() != null ? item.getSection().toString() : "";
   }

   protected String getTitleText(MediaItem item) {
      return item != null && item.getTitle() != null ? item.getTitle().toString() : "";
   }

   /**
    * A positive item length is passed on unchanged, while the content manager's duration is
    * divided by 1000, so 90500 gives 90; -1 means the duration is unknown.
    */
   protected long getDurationSeconds(MediaItem item) {
      long seconds = -1L;
      if (item == null) {
         return seconds;
      } else {
         long length = item.getLength();
         if (length > 0L) {
            seconds = item.getLength();
         } else {
            if (service != null && service.getContentManager() != null) {
               length = this.service.getContentManager().getDuration(item);
               if (length > 0L) {
                  seconds = length / 1000L;
               } else {
                  seconds = -1L;
               }
            } else {
               seconds = -1L;
            }
         }

         return seconds;
      }
   }

   protected long getPositionSeconds(MediaItem item) {
      long seconds = 0L;
      if (item == null) {
         return seconds;
      } else {
         if (service != null && service.getContentManager() != null) {
            // The duration is fetched first because getProgress takes it as an argument; a
            // progress of 0 or less gives 0 seconds.
            long position = this.service.getContentManager().getDuration(item);
            position = this.service.getContentManager().getProgress(item, position);
            if (position > 0L) {
               seconds = position / 1000L;
            }
         }

         return seconds;
      }
   }

   public void setCurrentItem(MediaItem item, long positionMs, int reason) {
      // With current item A and new item B, A is stopped with reason 0 and a position from the
      // content manager; a null item also stops A.
      if (this.currentItem != null && (item == null || !this.currentItem.getMediaId().equalsIgnoreCase(item.getMediaId()))) {
         this.onStop(this.currentItem, this.getPositionSeconds(this.currentItem), 0);
      }

      // When the id is the same, nothing happens and the original item object is kept; a null item
      // simply clears the current item.
      if (this.currentItem == null || item == null || !this.currentItem.getMediaId().equalsIgnoreCase(item.getMediaId())) {
         this.currentItem = item;
         if (this.currentItem != null) {
            // Integer division drops the fraction, so 1999 ms becomes 1 second.
            this.onStart(this.currentItem, positionMs / 1000L, reason);
            return;
         }
      }

   }

   protected abstract void onStart(MediaItem item, long positionSeconds, int reason);

   protected abstract void onStop(MediaItem item, long positionSeconds, int reason);

   public void stopItem(MediaItem item, long positionMs, int reason) {
      if (item == null) {
         item = this.currentItem;
      }

      long positionSeconds = positionMs / 1000L;
      // Only values of -1000 ms or less turn negative after the division; -500 becomes 0 and is
      // reported as is.
      if (positionSeconds < 0L) {
         positionSeconds = this.getPositionSeconds(item);
      }

      this.onStop(item, positionSeconds, reason);
      // The current item is cleared even when a different item was passed in.
      this.currentItem = null;
   }
}
