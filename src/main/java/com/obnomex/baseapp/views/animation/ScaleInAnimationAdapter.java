/*
 * Entry animation that grows each newly shown item from half size to full size on both axes, on
 * top of the base adapter's forwarding and position tracking.
 */
package com.obnomex.baseapp.views.animation;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ScaleInAnimationAdapter extends AnimationAdapter {
    private final float startScale = 0.5f;

    @SuppressWarnings("unchecked")
    public ScaleInAnimationAdapter(RecyclerView.Adapter delegate) {
        super(delegate);
    }

    @Override
    protected Animator[] createAnimators(View view) {
        // Both animators start together, so X and Y scale stay equal throughout as they go from
        // startScale 0.5 to 1.
        return new ObjectAnimator[] {
                ObjectAnimator.ofFloat(view, "scaleX", startScale, 1f),
                ObjectAnimator.ofFloat(view, "scaleY", startScale, 1f)
        };
    }
}
