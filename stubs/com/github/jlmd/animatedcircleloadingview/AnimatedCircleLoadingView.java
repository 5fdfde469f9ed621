/*
 * Stand-in for the circle loading view of com.github.jlmd (AnimatedCircleLoadingView), which no
 * registry here serves. It draws nothing and has no animation: stopFailure ends it at once and
 * tells the listener that it ended without success.
 */
package com.github.jlmd.animatedcircleloadingview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AnimatedCircleLoadingView extends View {
    private AnimationListener animationListener;

    public AnimatedCircleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationListener(AnimationListener animationListener) {
        this.animationListener = animationListener;
    }

    public void stopFailure() {
        if (animationListener != null) animationListener.onAnimationEnd(false);
    }

    public interface AnimationListener {
        void onAnimationEnd(boolean success);
    }
}
