/*
 * An Animation that expands a view inside a LinearLayout from its current layout height to a
 * caller-given end height, over the given duration. The view becomes VISIBLE as soon as the
 * animation object is built, and isCompleted reports whether the exact end height has been
 * applied.
 */
package com.garbenia.onlinechat.core.face.chat.main.searchtempls.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class ShowSearchResult extends Animation {

    private int start, end;
    private View animatedView;
    private LinearLayout.LayoutParams layoutParams;
    private boolean completed = false;

    public ShowSearchResult(View view, int duration, int end) {
        setDuration(duration);
        animatedView = view;
        layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        start = layoutParams.height;
        this.end = end;
        // The view is made visible in the constructor, before any frame runs, so the growing
        // height is on screen from the first frame.
        animatedView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        if (interpolatedTime < 1.0f) {
            layoutParams.height = start + (int) ((end - start) * interpolatedTime);
            animatedView.requestLayout();
        } else if(!completed) {
            layoutParams.height = end;
            animatedView.requestLayout();
            // Set only after the exact end height is applied, which is the state isCompleted
            // reports.
            completed = true;
        }
    }

    public boolean isCompleted(){
        return completed;
    }
}
