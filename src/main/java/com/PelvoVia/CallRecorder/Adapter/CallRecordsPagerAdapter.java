/*
 * Supplies the call-record pager with one fragment per tab and an upper-cased title for each tab.
 * getItem reuses a cached fragment or creates one with newInstance and stores it through
 * setFragment, while getCRItem only reads that cache. The cache is filled with null slots up
 * front, one per page.
 */
package com.PelvoVia.CallRecorder.Adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.support.v13.app.FragmentStatePagerAdapter;

import com.PelvoVia.CallRecorder.Fragments.CallRecordsFragment;
import com.PelvoVia.General.Interface.ICVRFragment;
import com.PelvoVia.R;

import java.util.ArrayList;
import java.util.Locale;

public class CallRecordsPagerAdapter extends FragmentStatePagerAdapter {
    private Context mContext;
    /**
     * Indexed by page position; a null entry means no fragment is stored for that page yet.
     */
    private ArrayList<ICVRFragment> mFragments;

    public CallRecordsPagerAdapter(Context context, FragmentManager mgr) {
        super(mgr);
        this.mContext = context;
        this.mFragments = new ArrayList<ICVRFragment>();

        // one empty slot per page
        for (int i = 0; i < CallRecordsFragment.TypeFragment.SIZE; i++) {
            // setFragment uses set(), which needs an existing index, so each slot starts as null.
            this.mFragments.add(null);
        }
    }

    @Override
    public int getCount() {
        return CallRecordsFragment.TypeFragment.SIZE;
    }

    @Override
    public Fragment getItem(int pos) {
        ICVRFragment fragment = null;

        if (pos < mFragments.size()) {
            fragment = mFragments.get(pos);
        }

        if (fragment == null) {
            fragment = CallRecordsFragment.newInstance(pos);
            // Passing true keeps any stored entry; here the slot was null, so the new fragment is
            // stored.
            setFragment(pos, (CallRecordsFragment) fragment, true);
        }

        return (Fragment)fragment;
    }

    /**
     * Returns the cached fragment or null and never creates one.
     */
    public CallRecordsFragment getCRItem(int pos) {
        CallRecordsFragment crItem = null;
        if (pos < mFragments.size()) {
            crItem = (CallRecordsFragment)mFragments.get(pos);
        }

        return crItem;
    }

    public void setFragment(int pos, CallRecordsFragment fragment, boolean noSetIfExist) {
        // With noSetIfExist false an occupied slot is overwritten; a pos at or past the list size
        // makes set() throw.
        if (noSetIfExist && pos < mFragments.size() && mFragments.get(pos) != null) {
            return;
        }

        mFragments.set(pos, fragment);
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        // A position matching none of the four tab constants gets an empty title.
        String ret = "";
        Locale l = Locale.getDefault();
        switch (pos) {
            case CallRecordsFragment.TypeFragment.CR_All:
                ret = mContext.getString(R.string.cr_tab_title_All).toUpperCase(l);
                break;
            case CallRecordsFragment.TypeFragment.CR_Inc:
                ret = mContext.getString(R.string.cr_tab_title_Incoming).toUpperCase(l);
                break;
            case CallRecordsFragment.TypeFragment.CR_Out:
                ret = mContext.getString(R.string.cr_tab_title_Outgoing).toUpperCase(l);
                break;
            case CallRecordsFragment.TypeFragment.CR_Fav:
                ret = mContext.getString(R.string.cr_tab_title_Favorites).toUpperCase(l);
                break;
        }
        return ret;
    }
}
