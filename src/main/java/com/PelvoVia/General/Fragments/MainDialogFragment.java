/*
 * Builds the main screen's dialogs from an int type in the fragment arguments: rules, update news,
 * rating request and a directory write error. Button handlers write results into GeneralSettings
 * through the hosting MainActivity's data helper. Accepting the rules refreshes both fragment
 * groups, stores acceptance and then shows update news. For the rules dialog, any cancel or
 * dismiss without stored acceptance finishes the activity, so leaving the dialog by any route
 * other than accepting closes the app screen. The host must be a MainActivity.
 */
package com.PelvoVia.General.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;

public class MainDialogFragment extends DialogFragment {

    public static final String ARG_DIALOG_TYPE = "ARG_DIALOG_TYPE";
    /**
     * Holds -1 until onCreateDialog runs; onCancel and onDismiss switch on it to decide whether to
     * finish the activity.
     */
    int mDialogType = -1;

    public class DialogType {
        public static final int RULES = 1;              // Правила
        public static final int INFO_UPDATING = 2;      // Новости
        public static final int RATING = 3;             // Рейтинг
        public static final int ERR_WRITE_DIR = 4;      // Ошибка создания/записи директории
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Bundle.getInt returns 0 when the key is absent; 0 matches no case and gives an empty
        // dialog.
        mDialogType = getArguments().getInt(ARG_DIALOG_TYPE);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        switch (mDialogType) {
            case DialogType.RULES:
                buildDialogRules(dialog);
                break;
            case DialogType.INFO_UPDATING:
                buildDialogInfoUpdating(dialog);
                break;
            case DialogType.RATING:
                buildDialogRating(dialog);
                break;
            case DialogType.ERR_WRITE_DIR:
                buildDialogErrWriteDir(dialog);
                break;
        }
        return dialog.create();
    }

    private void buildDialogInfoUpdating(AlertDialog.Builder dialog) {
        String title = getString(R.string.msg_title_NewUpdates);
        final MainActivity mActivity = (MainActivity) getActivity();
        // Appends the installed versionName in parentheses to the title; if the package lookup
        // throws, the plain title is kept.
        try {
            PackageManager pm = mActivity.getApplicationContext().getPackageManager();
            String packName = mActivity.getApplicationContext().getPackageName();
            PackageInfo packInfo = pm.getPackageInfo(packName, 0);
            title += " (" + packInfo.versionName + ")";
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.setIcon(R.drawable.ic_app).setTitle(title);
        String msg = getString(R.string.msg_txt_NewUpdates);
        dialog.setMessage(msg);
        dialog.setPositiveButton(R.string.Close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // cancel() reaches onCancel, which does nothing for this type.
                dialog.cancel();
            }
        });
    }

    private void buildDialogRating(AlertDialog.Builder dialog) {
        final MainActivity mActivity = (MainActivity) getActivity();
        LayoutInflater li = mActivity.getLayoutInflater();
        dialog.setTitle(getString(R.string.dialog_title_Rating)).setIcon(R.drawable.ic_app);
        View dataRating = li.inflate(R.layout.layout_rating, null);
        dialog.setView(dataRating);
        // The message text colour is forced to the dark-theme primary colour only below Honeycomb;
        // the null check skips this when the layout has no such view.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            TextView tv = (TextView) dataRating.findViewById(R.id.rv_tvMessage);
            if (tv != null) {
                tv.setTextColor(getResources().getColor(android.R.color.primary_text_dark));
            }
        }
        dialog.setPositiveButton(R.string.btn_label_Accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the target through Utils and stores acceptance; Close below stores false
                // instead.
                Utils.openActivityThisVersion(mActivity);
                mActivity.getDataHelper().GeneralSettings().setRatingAccept(true);
                dialog.cancel();
            }
        });
        dialog.setNegativeButton(R.string.Close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mActivity.getDataHelper().GeneralSettings().setRatingAccept(false);
                dialog.cancel();
            }
        });
        dialog.setNeutralButton(R.string.btn_label_Later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Later stores false and the current time in milliseconds, which
                // getRatingDateLater returns afterwards.
                mActivity.getDataHelper().GeneralSettings().setRatingAccept(false);
                mActivity.getDataHelper().GeneralSettings().setRatingDateLater(System.currentTimeMillis());
                dialog.cancel();
            }
        });
    }

    private void buildDialogRules(AlertDialog.Builder dialog) {
        final MainActivity mActivity = (MainActivity) getActivity();
        dialog.setTitle(getString(R.string.dialog_title_Rules));
        // Joins the four rule strings with a blank line between each.
        String msg =
                String.format("%s\n\n%s\n\n%s\n\n%s",
                        getString(R.string.dialog_msg_Rule1),
                        getString(R.string.dialog_msg_Rule2),
                        getString(R.string.dialog_msg_Rule3),
                        getString(R.string.dialog_msg_Rule4));
        dialog.setMessage(msg);
        dialog.setPositiveButton(R.string.btn_label_AcceptRules, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mActivity.notifyCRFragmentsDataChanged(true);
                mActivity.notifyVRFragmentsDataChanged(true);
                // Acceptance must be stored before dialog.cancel(), because onCancel and onDismiss
                // read getRulesAccept and would finish the activity while it is still false.
                mActivity.getDataHelper().GeneralSettings().setRulesAccept(true);
                mActivity.showInfoUpdating();
                dialog.cancel();
            }
        });
        dialog.setNegativeButton(R.string.btn_label_CancelRules, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // With the flag false, the following cancel() already makes onCancel finish the
                // activity; the explicit finish() then runs as well.
                mActivity.getDataHelper().GeneralSettings().setRulesAccept(false);
                dialog.cancel();
                mActivity.finish();
            }
        });
    }

    private void buildDialogErrWriteDir(AlertDialog.Builder dialog) {
        String title = getString(R.string.dialog_title_ErrWriteDir);
        dialog.setIcon(R.drawable.ic_app).setTitle(title);
        String msg = getString(R.string.dialog_msg_ErrWriteDir);
        dialog.setMessage(msg);
        dialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            // The OK handler is empty, so pressing it only dismisses the dialog; neither hook acts
            // for this type.
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * For RULES, a back press or outside tap cancels without a choice; the flag is still false, so
     * the activity finishes. The isFinishing() check stops a second finish when onDismiss follows.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        switch (mDialogType) {
            case DialogType.RULES: {
                MainActivity mainActivity = (MainActivity) getActivity();
                if ((!mainActivity.isFinishing()) && (!mainActivity.getDataHelper().GeneralSettings().getRulesAccept())) {
                    try{
                        mainActivity.finish();
                    } catch (Exception e){
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        switch (mDialogType) {
            case DialogType.RULES: {
                MainActivity mainActivity = (MainActivity) getActivity();
                if ((!mainActivity.isFinishing()) && (!mainActivity.getDataHelper().GeneralSettings().getRulesAccept())) {
                    try{
                        mainActivity.finish();
                    } catch (Exception e){
                    }
                }
            }
            break;
        }
    }
}
