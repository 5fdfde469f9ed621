/*
 * Stand-in for the loading indicator view of com.wang.avi (AVLoadingIndicatorView), which no
 * registry here serves. It draws nothing; show and hide only switch its visibility.
 */
package com.wang.avi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
