/*
 * Builds a FrameLayout that stacks a centred progress bar, a content container and an empty-text
 * view, and shows only one of them at a time. Two flags, mContentShown and mContentEmpty, choose
 * which view is visible, and updateViews applies them after every change. A subclass calls
 * setContentView once onCreateView has run. It then calls setContentShown when loading ends and
 * setContentEmpty when there is nothing to show. onDestroyView resets the flags and drops the view
 * references, so calls made between views only change the flags.
 */
package com.PelvoVia.General.Fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A fragment that shows a progress view while its content loads, then the content, or the empty
 * text ({@code android.R.id.empty}) in its place.
 */
public class ProgressFragment extends Fragment {
    private View mProgressView;
    private FrameLayout mContentContainer;
    private TextView mEmptyView;
    private View mContentView;
    /**
     * onCreateView sets this to false, so each new view starts in the loading state; onDestroyView
     * puts the starting value back.
     */
    private boolean mContentShown = true;
    private boolean mContentEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());
        mProgressView = new ProgressBar(getActivity());
        root.addView(mProgressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mContentContainer = new FrameLayout(getActivity());
        root.addView(mContentContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mEmptyView = new TextView(getActivity());
        // The framework id lets code that looks for android.R.id.empty find this view.
        mEmptyView.setId(android.R.id.empty);
        mEmptyView.setGravity(Gravity.CENTER);
        root.addView(mEmptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // A fresh view shows only the progress bar, with no fade.
        mContentShown = false;
        updateViews(false);
        return root;
    }

    @Override
    public void onDestroyView() {
        mContentShown = true;
        mContentEmpty = false;
        mProgressView = null;
        mContentContainer = null;
        mEmptyView = null;
        mContentView = null;
        super.onDestroyView();
    }

    public void setContentView(View view) {
        // With no container, before onCreateView or after onDestroyView, the call does nothing.
        if (mContentContainer == null) return;
        // The container holds one content view, so the previous one is taken out first.
        if (mContentView != null) mContentContainer.removeView(mContentView);
        // addView throws if the view still has a parent, so it is detached from any earlier
        // parent.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        mContentView = view;
        mContentContainer.addView(view);
        // The new content follows the current flags, so it stays hidden while loading.
        updateViews(false);
    }

    public void setEmptyText(int resId) {
        if (mEmptyView != null) mEmptyView.setText(resId);
    }

    public void setContentShown(boolean shown) {
        setContentShown(shown, true);
    }

    public void setContentShownNoAnimation(boolean shown) {
        setContentShown(shown, false);
    }

    private void setContentShown(boolean shown, boolean animate) {
        // An unchanged state returns early, so no fade replays.
        if (mContentShown == shown) return;
        mContentShown = shown;
        updateViews(animate);
    }

    public void setContentEmpty(boolean isEmpty) {
        // Unlike setContentShown this has no early return, so it re-applies the views on every
        // call.
        mContentEmpty = isEmpty;
        updateViews(false);
    }

    private void updateViews(boolean animate) {
        // All three views are created and cleared together, so a null progress view means there is
        // no view. The flags are kept and take effect at the next updateViews.
        if (mProgressView == null) return;
        show(mProgressView, !mContentShown, animate);
        // Not shown gives progress only; shown and not empty gives the content; shown and empty
        // gives the empty text.
        show(mContentContainer, mContentShown && !mContentEmpty, animate);
        show(mEmptyView, mContentShown && mContentEmpty, animate);
    }

    private void show(View view, boolean visible, boolean animate) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        // A view already in the wanted state is left alone, so it does not fade again.
        if (view.getVisibility() == visibility) return;
        if (animate) {
            // The fade runs together with the visibility change, fading in when shown and out when
            // hidden.
            view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                    visible ? android.R.anim.fade_in : android.R.anim.fade_out));
        }
        view.setVisibility(visibility);
    }
}
