/*
 * Settings screen for the free build. It refuses edits to eight paid options and shows a
 * buy-full-version dialog when one of them is clicked. The rating entry opens the free-version
 * activity, and every other preference falls through to CVRSettingsActivity.
 */
package com.PelvoVia.General.Activity;

import android.preference.Preference;

import com.PelvoVia.General.Utils.Utils;

public class CVRFreeSettingsActivity extends CVRSettingsActivity {

    /**
     * Returning false rejects the new value, so Android does not store it and the paid options
     * keep their current setting.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        boolean reval = false;

        // Each branch is skipped when its preference field is null, so a screen that lacks that
        // entry simply falls through to the next check.
        if ((prefCRAutoClearDay != null) && (preference.getKey().equals(prefCRAutoClearDay.getKey())))
            reval = false;
        else if ((prefVRAutoClearDay != null) && (preference.getKey().equals(prefVRAutoClearDay.getKey())))
            reval = false;
        else if ((prefCRActionInc != null) && (preference.getKey().equals(prefCRActionInc.getKey())))
            reval = false;
        else if ((prefCRActionOut != null) && (preference.getKey().equals(prefCRActionOut.getKey())))
            reval = false;
        else if ( (prefCRDurationRecordForDel != null) && (preference.getKey().equals(prefCRDurationRecordForDel.getKey())))
            reval = false;
        else if ( (prefCRShowDlgSaveRecord != null) && (preference.getKey().equals(prefCRShowDlgSaveRecord.getKey())))
            reval = false;
        else if ( (prefVRAlwaysNotification != null) && (preference.getKey().equals(prefVRAlwaysNotification.getKey())))
            reval = false;
        else if ( (prefCRShakeStartRec != null) && (preference.getKey().equals(prefCRShakeStartRec.getKey())))
            reval = false;
        else

            reval = super.onPreferenceChange(preference, newValue);

        return reval;
    }

    /**
     * Returns true for clicks handled here; clicks on other preferences use the parent's result.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean reval = true;

        if ( (prefRatingApp != null) && (preference.getKey().equals(prefRatingApp.getKey())) ){
            reval = true;
            Utils.openActivityFreeVersion(this);
        }
        else {
            // Set for the same eight paid options that onPreferenceChange blocks; clicking any of
            // them shows the purchase dialog instead of the parent's handling.
            boolean fShowDlgBuyFullApp = false;
            if ( (prefCRDurationRecordForDel != null) && (preference.getKey().equals(prefCRDurationRecordForDel.getKey())) )
                fShowDlgBuyFullApp = true;
            else if ( (prefCRActionInc != null) && (preference.getKey().equals(prefCRActionInc.getKey())) )
                fShowDlgBuyFullApp = true;
            else if ( (prefCRActionOut != null) && (preference.getKey().equals(prefCRActionOut.getKey())) )
                fShowDlgBuyFullApp = true;
            else if ( (prefCRAutoClearDay != null) && (preference.getKey().equals(prefCRAutoClearDay.getKey())) )
                fShowDlgBuyFullApp = true;
            else if ( (prefVRAutoClearDay != null) && (preference.getKey().equals(prefVRAutoClearDay.getKey())) )
                fShowDlgBuyFullApp = true;
            else if ( (prefCRShowDlgSaveRecord != null) && (preference.getKey().equals(prefCRShowDlgSaveRecord.getKey())) )
                fShowDlgBuyFullApp = true;
            else if ( (prefVRAlwaysNotification != null) && (preference.getKey().equals(prefVRAlwaysNotification.getKey())) )
                fShowDlgBuyFullApp = true;
            else if ( (prefCRShakeStartRec != null) && (preference.getKey().equals(prefCRShakeStartRec.getKey())) )
                fShowDlgBuyFullApp = true;

            // The parent's onPreferenceClick runs only when no paid option matched.
            if (fShowDlgBuyFullApp)
                Utils.showDialogBuyFullVersion(this);
            else
                reval = super.onPreferenceClick(preference);
        }

        return reval;
    }

}
