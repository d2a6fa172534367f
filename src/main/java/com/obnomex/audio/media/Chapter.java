/*
 * Holds one ID3 chapter's start and end times in milliseconds, as taken from a ChapterFrame.
 * Chapters sort by start time, and the end time can later be moved earlier but never later.
 */
package com.obnomex.audio.media;

import com.google.android.exoplayer2.metadata.id3.ChapterFrame;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;

public class Chapter implements Comparable {

    private long startTime;
    private long endTime;

    @Override
    public int compareTo (Object obj) {

        Chapter anotherChapter = (Chapter) obj;
        // Orders by start difference: a chapter starting at 1000 ms against one at 4000 ms gives
        // -3000, so it sorts first.
        return (int) (this.startTime - anotherChapter.startTime);
    }

    public Chapter (ChapterFrame chapterFrame) {

        startTime = chapterFrame.startTimeMs;
        endTime = chapterFrame.endTimeMs;

        // Look for the TIT2 (title) sub frame; its result is not used
        for (int i = 0; i < chapterFrame.getSubFrameCount(); i++) {

            Id3Frame frame = chapterFrame.getSubFrame(i);

            if (frame instanceof TextInformationFrame) {

                ((TextInformationFrame) frame).id.equals("TIT2");
            }
        }
    }

    public long getStartTime () {

        return startTime;
    }

    public void setEndTime (long endTime) {

        // The end can only shrink: with endTime 9000, setEndTime(7000) stores 7000, while
        // setEndTime(12000) leaves 9000.
        if (endTime < this.endTime) {

            this.endTime = endTime;
        }
    }
}
