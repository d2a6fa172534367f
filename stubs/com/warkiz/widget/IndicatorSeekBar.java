// Stand-in for com.github.warkiz.widget:indicatorseekbar (no registry serves it): a SeekBar whose
// thumb stops only on ticks. Progress runs from 0 to getMax() (android:max); the ticks share that
// range evenly, tick i at progress round(i * max / (count - 1)), and any progress set, by touch or
// setProgress, moves to the nearest tick. Without a tick count every whole step is a tick.
package com.warkiz.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {

    private int mTickCount;
    private OnSeekChangeListener mListener;
    private boolean mSnapping;
    private int mLastReported = -1;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (mSnapping) {
                    return;
                }
                int snapped = tickProgress(thumbPosition(progress));
                if (snapped != progress) {
                    mSnapping = true;
                    setProgress(snapped);
                    mSnapping = false;
                }
                if (mListener != null && snapped != mLastReported) {
                    mLastReported = snapped;
                    mListener.onSeeking(new SeekParams(IndicatorSeekBar.this, snapped,
                            thumbPosition(snapped), fromUser));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                if (mListener != null) {
                    mListener.onStartTrackingTouch(IndicatorSeekBar.this);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (mListener != null) {
                    mListener.onStopTrackingTouch(IndicatorSeekBar.this);
                }
            }
        });
    }

    public int getTickCount() {
        return mTickCount > 0 ? mTickCount : getMax() + 1;
    }

    /** Sets the number of ticks (at least 2) and moves the thumb onto the nearest one. */
    public void setTickCount(int tickCount) {
        mTickCount = tickCount;
        setProgress(tickProgress(thumbPosition(getProgress())));
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        mListener = listener;
        mLastReported = -1;
    }

    /** Index of the tick nearest to a progress. */
    private int thumbPosition(int progress) {
        int max = getMax();
        if (max <= 0) {
            return 0;
        }
        return Math.round(progress * (getTickCount() - 1) / (float) max);
    }

    /** Progress of a tick. */
    private int tickProgress(int tick) {
        int count = getTickCount();
        return count < 2 ? 0 : Math.round(tick * getMax() / (float) (count - 1));
    }
}
