/*
 * Stand-in for the flip animation library, which no registry serves: a small working flip that
 * folds the shown child away and unfolds the next one.
 */
package com.tekle.oss.android.animation;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ViewAnimator;

public class AnimationFactory {

    public enum FlipDirection {
        LEFT_RIGHT
    }

    private static final long HALF_FLIP_MILLIS = 300;

    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction) {
        Animation out = half(1f, 0f);
        Animation in = half(0f, 1f);
        in.setStartOffset(HALF_FLIP_MILLIS);
        viewAnimator.setOutAnimation(out);
        viewAnimator.setInAnimation(in);
        viewAnimator.showNext();
    }

    private static Animation half(float fromX, float toX) {
        Animation animation = new ScaleAnimation(fromX, toX, 1f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(HALF_FLIP_MILLIS);
        return animation;
    }
}
