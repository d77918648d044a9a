/*
 * An Animation that collapses a view inside a LinearLayout by shrinking its layout height from its
 * current value to zero over the given duration, then sets it to GONE once the final frame is
 * applied.
 */
package com.garbenia.onlinechat.core.face.chat.main.searchtempls.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class HideSearchResult extends Animation {

    private int start, end;
    private View animatedView;
    private LinearLayout.LayoutParams layoutParams;
    private boolean completed = false;

    public HideSearchResult(View view, int duration) {
        setDuration(duration);
        animatedView = view;
        layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        start = layoutParams.height;
        end = 0;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        if (interpolatedTime < 1.0f) {
            // Linear step from start to end; e.g. start 200 at interpolatedTime 0.25 gives 200 +
            // (int)(-200 * 0.25) = 150.
            layoutParams.height = start + (int) ((end - start) * interpolatedTime);
            animatedView.requestLayout();
        } else if(!completed) {
            layoutParams.height = end;
            animatedView.requestLayout();
            // The flag keeps the final layout request and the GONE change from repeating if a
            // frame at 1.0 is applied again.
            completed = true;
            animatedView.setVisibility(View.GONE);
        }
    }
}
