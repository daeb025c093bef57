/*
 * Shows an AlertDialog chosen by an int type passed in the fragment arguments; only ERR_WRITE_DIR
 * is built, with a title, message and an OK button whose handler does nothing. When that dialog is
 * cancelled or dismissed, the host MainActivity is finished if it is not already finishing and the
 * rules have not been accepted. The host must be a MainActivity, and ARG_DIALOG_TYPE must be set
 * before the dialog is shown.
 */
package com.PelvoVia.General.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.R;

public class AppDialogFragment extends DialogFragment {
    public static final String ARG_DIALOG_TYPE = "ARG_DIALOG_TYPE";
    /**
     * Holds -1 until onCreateDialog reads the argument; a missing key makes Bundle.getInt return
     * 0, which matches no case and yields an empty dialog.
     */
    int mDialogType = -1;

    public class DialogType {
        public static final int ERR_WRITE_DIR = 4;      // Ошибка создания/записи директории
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getArguments() must be non-null, so arguments have to be attached before showing.
        mDialogType = getArguments().getInt(ARG_DIALOG_TYPE);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        switch (mDialogType) {
            case DialogType.ERR_WRITE_DIR:
                buildDialogErrWriteDir(dialog);
                break;
        }
        return dialog.create();
    }

    private void buildDialogErrWriteDir(AlertDialog.Builder dialog) {
        String title = getString(R.string.dialog_title_ErrWriteDir);
        dialog.setIcon(R.drawable.ic_app).setTitle(title);
        String msg = getString(R.string.dialog_msg_ErrWriteDir);
        dialog.setMessage(msg);
        dialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    /**
     * Cancelling is followed by dismissal, so both hooks can run; after the first finish()
     * isFinishing() is true and the second call is skipped. The cast fails unless the host is a
     * MainActivity.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        switch (mDialogType) {
            case DialogType.ERR_WRITE_DIR: {
                MainActivity mainActivity = (MainActivity) getActivity();
                if ((!mainActivity.isFinishing()) && (!mainActivity.getDataHelper().GeneralSettings().getRulesAccept())) {
                    try {
                        mainActivity.finish();
                    } catch (Exception e) {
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
            case DialogType.ERR_WRITE_DIR: {
                MainActivity mainActivity = (MainActivity) getActivity();
                if ((!mainActivity.isFinishing()) && (!mainActivity.getDataHelper().GeneralSettings().getRulesAccept())) {
                    try {
                        mainActivity.finish();
                    } catch (Exception e) {
                    }
                }
            }
            break;
        }
    }
}
