/*
 * Stand-in for the SlidingLayer library (com.slidinglayer), which no registry serves:
 * a FrameLayout that shows its content when opened and hides it when closed.
 * Only the members the app calls are here.
 */
package com.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public boolean isOpened() {
        return getVisibility() == VISIBLE;
    }

    public void openLayer(boolean smoothAnim) {
        setVisibility(VISIBLE);
    }

    public void closeLayer(boolean smoothAnim) {
        setVisibility(GONE);
    }
}
