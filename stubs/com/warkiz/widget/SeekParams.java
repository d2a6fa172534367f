// Stand-in for com.github.warkiz.widget:indicatorseekbar (no registry serves it): where an
// IndicatorSeekBar stands after a move.
package com.warkiz.widget;

/**
 * This stub lacks the library's progressFloat and tickText fields.
 */
public class SeekParams {

    public final IndicatorSeekBar seekBar;
    public final int progress;
    /** Index of the tick the thumb is on. */
    public final int thumbPosition;
    public final boolean fromUser;

    SeekParams(IndicatorSeekBar seekBar, int progress, int thumbPosition, boolean fromUser) {
        this.seekBar = seekBar;
        this.progress = progress;
        this.thumbPosition = thumbPosition;
        this.fromUser = fromUser;
    }
}
