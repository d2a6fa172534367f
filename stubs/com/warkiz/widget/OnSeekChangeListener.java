// Stand-in for com.github.warkiz.widget:indicatorseekbar (no registry serves it): the listener of
// IndicatorSeekBar.
package com.warkiz.widget;

public interface OnSeekChangeListener {

    /** The bar moved to another tick, by the user (fromUser) or by setProgress. */
    void onSeeking(SeekParams seekParams);

    /**
     * Empty default here, as is onStopTrackingTouch; the library's interface declares both without
     * bodies.
     */
    default void onStartTrackingTouch(IndicatorSeekBar seekBar) {
    }

    default void onStopTrackingTouch(IndicatorSeekBar seekBar) {
    }
}
