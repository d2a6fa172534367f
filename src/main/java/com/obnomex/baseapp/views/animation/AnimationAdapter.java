/*
 * Wraps another RecyclerView adapter and plays entry animations on its item views. Item types,
 * view holder creation, binding and item count all go to the delegate, and after each bind the
 * subclass's createAnimators supplies the animators to start. A position higher than any bound
 * before is animated and recorded in lastPosition. A lower or equal position instead has its
 * view's transforms reset, so a recycled view does not keep a half-finished animation state.
 */
package com.obnomex.baseapp.views.animation;

import android.animation.Animator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;

public abstract class AnimationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private RecyclerView.Adapter<RecyclerView.ViewHolder> delegate;
    private int animationDuration = 300;
    private Interpolator interpolator = new LinearInterpolator();
    /**
     * Highest position animated so far; starting at -1 makes position 0 count as new on the first
     * bind.
     */
    private int lastPosition = -1;
    private boolean animationsEnabled = true;

    @Override
    public int getItemViewType(int position) {
        return delegate.getItemViewType(position);
    }

    public AnimationAdapter(RecyclerView.Adapter<RecyclerView.ViewHolder> delegate) {
        this.delegate = delegate;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return delegate.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        delegate.onBindViewHolder(holder, position);
        // With lastPosition at 4, binding position 5 animates and stores 5, while scrolling back
        // to position 3 takes the reset branch.
        if(!animationsEnabled || position > lastPosition) {
            for (Animator anim : createAnimators(holder.itemView)) {
                anim.setDuration(animationDuration).start();
                anim.setInterpolator(interpolator);
            }
            lastPosition = position;
        } else {
            // Already shown: reset the view to its default state
            View view = holder.itemView;
            view.setAlpha(1.0F);
            view.setScaleY(1.0F);
            view.setScaleX(1.0F);
            view.setTranslationY(0.0F);
            view.setTranslationX(0.0F);
            view.setRotation(0.0F);
            view.setRotationY(0.0F);
            view.setRotationX(0.0F);
            // The pivot goes back to the view's centre, for example 50 for a measured height of
            // 100.
            view.setPivotY(view.getMeasuredHeight() / 2);
            view.setPivotX(view.getMeasuredWidth() / 2);
            ViewCompat.animate(view).setInterpolator(null);
        }
    }

    @Override
    public int getItemCount() {
        return delegate.getItemCount();
    }

    protected abstract Animator [] createAnimators(View view);
}
