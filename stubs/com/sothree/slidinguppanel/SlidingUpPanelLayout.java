/*
 * Stand-in for the 1.x API of the SlidingUpPanel library (com.sothree.slidinguppanel), which no
 * registry serves at that API. A ViewGroup whose first child is the body and second the panel:
 * collapsed, the panel shows only its drag view at the bottom under the body; expanded, the panel
 * covers the body. A tap on the drag view toggles it, and the listener is told. Only the members
 * the app calls are here; there is no animation.
 */
package com.sothree.slidinguppanel;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SlidingUpPanelLayout extends ViewGroup {

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelCollapsed(View panel);

        void onPanelExpanded(View panel);

        void onPanelAnchored(View panel);
    }

    private View mDragView;
    private boolean mExpanded;
    private boolean mDragViewTouchEvents;
    private PanelSlideListener mPanelSlideListener;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragView(View dragView) {
        mDragView = dragView;
        requestLayout();
    }

    public void setEnableDragViewTouchEvents(boolean enabled) {
        mDragViewTouchEvents = enabled;
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        mPanelSlideListener = listener;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public boolean expandPane() {
        return setExpanded(true);
    }

    public boolean collapsePane() {
        return setExpanded(false);
    }

    private boolean setExpanded(boolean expanded) {
        if (mExpanded == expanded || getChildCount() < 2) return false;
        mExpanded = expanded;
        requestLayout();
        View panel = getChildAt(1);
        if (mPanelSlideListener != null) {
            mPanelSlideListener.onPanelSlide(panel, expanded ? 0f : 1f);
            if (expanded) mPanelSlideListener.onPanelExpanded(panel);
            else mPanelSlideListener.onPanelCollapsed(panel);
        }
        return true;
    }

    /** Height of the panel that stays visible when collapsed: down to the drag view's bottom. */
    private int getCollapsedHeight(View panel) {
        if (mDragView == null || mDragView.getVisibility() == GONE) return 0;
        int bottom = mDragView.getMeasuredHeight();
        for (View v = mDragView; v != panel && v.getParent() instanceof View; v = (View) v.getParent()) {
            bottom += v.getTop();
        }
        return Math.min(bottom, panel.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        if (getChildCount() < 2) {
            measureChildren(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        View panel = getChildAt(1);
        int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        panel.measure(exactWidth, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        int bodyHeight = height - (mExpanded ? 0 : getCollapsedHeight(panel));
        getChildAt(0).measure(exactWidth, MeasureSpec.makeMeasureSpec(Math.max(bodyHeight, 0), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (getChildCount() < 2) {
            if (getChildCount() == 1) getChildAt(0).layout(0, 0, width, height);
            return;
        }
        View body = getChildAt(0);
        View panel = getChildAt(1);
        body.layout(0, 0, width, body.getMeasuredHeight());
        int panelTop = mExpanded ? 0 : height - getCollapsedHeight(panel);
        panel.layout(0, panelTop, width, panelTop + panel.getMeasuredHeight());
    }

    private boolean isOnDragView(MotionEvent ev) {
        if (mDragView == null || !mDragView.isShown()) return false;
        int[] loc = new int[2];
        mDragView.getLocationOnScreen(loc);
        float x = ev.getRawX(), y = ev.getRawY();
        return x >= loc[0] && x < loc[0] + mDragView.getWidth() && y >= loc[1] && y < loc[1] + mDragView.getHeight();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without drag-view touch events the drag view's children get no touches.
        return !mDragViewTouchEvents && isOnDragView(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isOnDragView(ev)) return false;
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            setExpanded(!mExpanded);
        }
        return true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        state.putBoolean("expanded", mExpanded);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("superState"));
        mExpanded = bundle.getBoolean("expanded");
        requestLayout();
    }
}
