/*
 * Shows one of four alert dialogs over MainActivity: choose a sort column and direction, choose a
 * grouping column, confirm deletion of recordings, or add or edit a text mark on a recording. The
 * static show methods pack the dialog type and ids into the fragment's arguments, which the
 * fragment keeps if it is recreated. onCreateDialog reads them back, caches the activity and hands
 * the builder to the method for that type. Each builder reads or writes settings and rows through
 * the activity's data helper, and on confirmation tells the activity to refresh its recorder
 * fragments.
 */
package com.PelvoVia.VoiceRecorder.Fragmens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.PelvoVia.General.Activity.MainActivity;
import com.PelvoVia.General.Utils.Utils;
import com.PelvoVia.R;
import com.PelvoVia.VoiceRecorder.DataModel.VRCCHelper;
import com.PelvoVia.VoiceRecorder.DataModel.VRCHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Create instances only through the static show methods, since onCreateDialog reads its arguments
 * without a null check.
 */
public class VRDialogFragment extends DialogFragment {

    /**
     * Argument keys. showDialog writes all five every time, using null or -1 for the ones a dialog
     * type does not use.
     */
    public static final String ARG_DIALOG_TYPE = "ARG_DIALOG_TYPE";
    public static final String ARG_ID = "ARG_ID";
    public static final String ARG_IDS = "ARG_IDS";
    public static final String ARG_ID_MARK = "ARG_ID_MARK";
    public static final String ARG_TIME_MARK = "ARG_TIME_MARK";
    /**
     * Set in onCreateDialog before any builder runs. The builders and their click listeners reach
     * settings and the database through it.
     */
    MainActivity mActivity;
    /**
     * Selected row of the sort list, shared by the list listener and both sort buttons. It is a
     * field because anonymous listeners cannot assign a local variable.
     */
    int mIndxSort = 0;
    /**
     * Stays -1 until onCreateDialog reads the type argument.
     */
    int mDialogType = -1;

    /**
     * Values stored under ARG_DIALOG_TYPE and matched in the switch of onCreateDialog.
     */
    public class DialogType {
        public final static int DELETE = 1;
        public final static int SORT = 3;
        public final static int GROUP = 4;
        public final static int EDIT_MARK = 5;

    }

    /**
     * Each public show method ends here. The fragment is shown on the activity's fragment manager
     * under the tag "dialog".
     */
    private static void showDialog(MainActivity activity, int dialogType, ArrayList<Integer> ids,
                                   int idRecord, int idMark, int timeMark) {
        // Create an instance of the dialog fragment and show it
        VRDialogFragment dlgFragment = new VRDialogFragment();
        // Supply the dialog parameters as arguments.
        Bundle args = new Bundle();
        args.putInt(ARG_DIALOG_TYPE, dialogType);
        args.putIntegerArrayList(ARG_IDS, ids);
        args.putInt(ARG_ID, idRecord);
        args.putInt(ARG_ID_MARK, idMark);
        args.putInt(ARG_TIME_MARK, timeMark);
        dlgFragment.setArguments(args);
        dlgFragment.show(activity.getFragmentManager(), "dialog");
    }

    public static void showDialogSort(MainActivity activity) {
        showDialog(activity, DialogType.SORT, null, -1, -1, -1);
    }

    public static void showDialogGroup(MainActivity activity) {
        showDialog(activity, DialogType.GROUP, null, -1, -1, -1);
    }

    public static void showDialogEditMark(MainActivity activity, int idRecord, int idMark, int timeMark) {
        showDialog(activity, DialogType.EDIT_MARK, null, idRecord, idMark, timeMark);
    }

    public static void showDialogDelete(MainActivity activity, ArrayList<Integer> ids) {
        showDialog(activity, DialogType.DELETE, ids, -1, -1, -1);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        mDialogType = getArguments().getInt(ARG_DIALOG_TYPE);
        ArrayList<Integer> ids = getArguments().getIntegerArrayList(ARG_IDS);
        int id = getArguments().getInt(ARG_ID);
        int idMark = getArguments().getInt(ARG_ID_MARK);
        int timeMark = getArguments().getInt(ARG_TIME_MARK);
        mActivity = (MainActivity)getActivity();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        // There is no default branch, so a type other than these four constants produces a dialog
        // with no title, message or buttons.
        switch (mDialogType) {
            case DialogType.SORT:
                buildDialogSort(dialog);
                break;
            case DialogType.GROUP:
                buildDialogGroup(dialog);
                break;
            case DialogType.DELETE:
                buildDialogDelete(dialog, ids);
                break;
            // This is the last case, so it needs no break.
            case DialogType.EDIT_MARK:
                buildDialogEditMark(dialog, id, idMark, timeMark);
        }

        // Create the AlertDialog object and return it
        return dialog.create();
    }

    private void buildDialogGroup(AlertDialog.Builder dialog){
        dialog.setIcon(R.drawable.ic_menu_group)
                .setTitle(getString(R.string.dialog_title_Group));
        CharSequence[] itemsGroup = {getString(R.string.pref_GroupDate)};

        int indxGroup = 0;
        String groupColName = mActivity.getDataHelper().VoiceRecSettings()
                .getGroupCol();
        // Only one grouping choice exists, so the index is 0 whether or not the stored column
        // equals "DateTimeRec".
        indxGroup = groupColName.trim().equals("DateTimeRec")
                ? 0 : indxGroup;

        dialog.setSingleChoiceItems(itemsGroup, indxGroup, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Indexed by which, so it must keep the same order as itemsGroup.
                                String[] groupKey = {"DateTimeRec"};
                                mActivity.getDataHelper().VoiceRecSettings()
                                        .setGroupCol(groupKey[which]);
                                // The setting is saved and the lists refreshed on the tap itself,
                                // because this dialog has no confirm button.
                                dialog.cancel();
                                mActivity.notifyVRFragmentsDataChanged(true);
                            }
                        }
        );
    }

    private void buildDialogSort(AlertDialog.Builder dialog){
        dialog.setIcon(R.drawable.ic_menu_sorting)
                .setTitle(getString(R.string.dialog_title_Sort));
        final CharSequence[] items = {getString(R.string.pref_SortDate),
                getString(R.string.pref_SortName), getString(R.string.pref_SortDuration),
                getString(R.string.pref_SortFileSize)};

        String colSortName = mActivity.getDataHelper().VoiceRecSettings().getSortCol();
        // Each line replaces the index only on a match. For example, a stored "Label " trims to
        // "Label" and gives 1, while an unknown name keeps the previous value, which is 0 on a new
        // fragment.
        mIndxSort = colSortName.trim().equals("DateTimeRec") ? 0 : mIndxSort;
        mIndxSort = colSortName.trim().equals("Label") ? 1 : mIndxSort;
        mIndxSort = colSortName.trim().equals("DurationRec") ? 2 : mIndxSort;
        mIndxSort = colSortName.trim().equals("FileSize") ? 3 : mIndxSort;

        dialog.setSingleChoiceItems(items, mIndxSort,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only remembers the row. Nothing is saved until one of the two buttons is
                        // pressed.
                        mIndxSort = which;
                    }
                }
        );
        // The positive button stores ascending order and the neutral button below stores
        // descending. Both take the column from the row last chosen in the list.
        dialog.setPositiveButton(getString(R.string.pref_SortAsc_t), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Same order as items, so mIndxSort maps straight to a column name; for example,
                // row 2 gives "DurationRec".
                String[] columns = {"DateTimeRec",
                        "Label", "DurationRec",
                        "FileSize"};
                mActivity.getDataHelper().VoiceRecSettings().setSortCol(columns[mIndxSort]);
                mActivity.getDataHelper().VoiceRecSettings().setSortType(getString(R.string.pref_SortAsc_k));
                dialog.cancel();
                mActivity.notifyVRFragmentsDataChanged(true);
            }
        });
        dialog.setNeutralButton(getString(R.string.pref_SortDesc_t), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String[] columns = {"DateTimeRec",
                        "Label", "DurationRec",
                        "FileSize"};
                mActivity.getDataHelper().VoiceRecSettings().setSortCol(columns[mIndxSort]);
                mActivity.getDataHelper().VoiceRecSettings().setSortType(getString(R.string.pref_SortDesc_k));
                dialog.cancel();
                mActivity.notifyVRFragmentsDataChanged(true);
            }
        });
    }

    private void buildDialogDelete(AlertDialog.Builder dialog, final ArrayList<Integer> ids) {
        dialog.setIcon(R.drawable.ic_menu_delete)
                .setTitle(getString(R.string.dialog_title_Remove));
        // With an empty id list neither branch below runs, and the message stays empty.
        String message = "";
        if (ids.size() == 1) {
            // getLabel closes this cursor once it has read the label.
            Cursor cursor = mActivity.getDataHelper().VoiceRecords().getOfIds(ids);
            message = String.format(getString(R.string.vr_msg_RecOneDelete),
                    VRCHelper.getLabel(cursor, true, true));
        }
        if (ids.size() > 1) {
            // For three ids the format receives the string "3".
            message = String.format(getString(R.string.vr_msg_DelSelectedRec),
                    String.valueOf(ids.size()));
        }
        dialog.setMessage(message);
        dialog.setPositiveButton(getString(R.string.Yes),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Playback is stopped before any file or row is removed.
                    mActivity.stopPlay();
                    Cursor cursor = null;
                    try {
                        cursor = mActivity.getDataHelper().VoiceRecords().getOfIds(ids);
                        ArrayList<Integer> listDel = new ArrayList<Integer>();
                        Boolean flagFavorite = false;
                        // Favorite records are kept; the others lose their file and DB row
                        while (cursor.moveToNext()) {
                            if (VRCHelper.getFavorite(cursor) == 0) {
                                new File(VRCHelper.getPathFile(cursor)).delete();
                                listDel.add(VRCHelper.getId(cursor));
                            } else {
                                flagFavorite = true;
                            }
                        }
                        // Only non-favorite ids go into the IN clause built on _id.
                        String where = Utils.genSectionIn("_id", listDel);
                        int countDelete = mActivity.getDataHelper().getDB().delete(
                                "VOICE_RECORDS",
                                where, null);
                        // The lists are refreshed only when at least one row was actually removed.
                        if (countDelete > 0) {
                            mActivity.notifyVRFragmentsDataChanged(false);
                        }
                        String messageDel = "";
                        int length = Toast.LENGTH_SHORT;
                        // For ids 4, 7 and 9 with 7 a favorite, files and rows 4 and 9 are
                        // deleted, countDelete is 2, and the plural message below shows 2.
                        if (countDelete == 1) {
                            // The first non-favorite row, the deleted one, labels the toast.
                            cursor.moveToFirst();
                            while (VRCHelper.getFavorite(cursor) != 0) cursor.moveToNext();
                            messageDel = getString(R.string.cr_msg_RecOneDeleted,
                                    VRCHelper.getLabel(cursor));
                        } else if (countDelete > 1) {
                            messageDel = getString(R.string.cr_msg_RecDeleted,
                                    countDelete);
                        } else if ((countDelete == 0) & (flagFavorite) & (cursor.getCount() <= 1)) {
                            messageDel = getString(R.string.msg_ErrDeleteOneRecFavorite);
                            length = Toast.LENGTH_LONG;
                        } else if ((cursor.getCount() > 1) & (flagFavorite)) {
                            messageDel = getString(R.string.msg_ErrDeleteRecordsFavorite);
                            length = Toast.LENGTH_LONG;
                        }
                        Toast.makeText(mActivity, messageDel, length).show();
                    } finally {
                        // Closed in finally because the cursor is read again after the delete, for
                        // the toast label and row count.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // Runs after the cursor is closed and the toast is shown.
                    mActivity.showInterstitialAd();
                }
            }
        );
        dialog.setNegativeButton(getString(R.string.No),
            new DialogInterface.OnClickListener() {
                // Nothing to do here, because AlertDialog dismisses itself when a button is
                // pressed.
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }
        );
    }

    private void buildDialogEditMark(AlertDialog.Builder dialog, final int idRecord,
                                     final int idMark, final int timeMark) {
        // An idMark of 0 or less means a new mark. Its data then comes from idRecord and timeMark,
        // not from the database.
        boolean newMark = idMark <= 0 ? true : false;
        String dopTitleDlg = "";
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(
                mActivity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because setView below attaches it to the dialog.
        View view = inflater.inflate(R.layout.layout_edit_mark, null);
        final EditText commentMark = (EditText) view.findViewById(R.id.em_etCommentMark);

        // A final copy, so the positive button's anonymous listener can read it.
        final boolean isNewMark = newMark;
        if (isNewMark) {
            dialog.setIcon(R.drawable.ic_menu_new_label);
            // A timeMark of 0 or less leaves the title suffix empty, so the default text is used
            // below.
            if (timeMark > 0) {
                dopTitleDlg = Utils.convertTimeUnixToNormal(timeMark);
            }
        } else {
            dialog.setIcon(R.drawable.ic_menu_label);
            Cursor cursor = null;
            try {
                cursor = mActivity.getDataHelper().VoiceRecordsComments().getOfId(idMark);
                // If idMark matches no row, the comment field stays empty and the title falls back
                // to the default text.
                if (cursor.moveToFirst()) {
                    commentMark.setText(VRCCHelper.getComment(cursor));
                    String time = VRCCHelper.getTimeMark(cursor);
                    if (!TextUtils.isEmpty(time)) {
                        dopTitleDlg = Utils.convertTimeDbMsToNormal(time);
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (TextUtils.isEmpty(dopTitleDlg)) {
            dopTitleDlg = getString(R.string.msg_timeDefForView);
        }
        // The title is the mark title string, a space, and either the formatted time or the
        // default text when no time is known.
        dialog.setTitle(String.format("%s %s", getString(R.string.dialog_title_Mark),
                dopTitleDlg))
                .setView(view)
                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (isNewMark) {
                            // A new mark is inserted with the record id and time given by the
                            // caller, plus the typed comment.
                            ContentValues values = VRCCHelper.createContentValues(idRecord,
                                    timeMark, commentMark.getText().toString());
                            mActivity.getDataHelper().VoiceRecordsComments()
                                    .insertRecord(values);
                        } else {
                            // An existing mark is updated by idMark. The call passes -1 for record
                            // and time, and only the typed comment comes from the dialog.
                            ContentValues values = VRCCHelper.createContentValues(-1,
                                    -1, commentMark.getText().toString());
                            mActivity.getDataHelper().VoiceRecordsComments()
                                    .updateRecord(values, idMark);
                        }
                        // Both refreshes run after the write, so the lists and the marks show the
                        // saved comment.
                        mActivity.notifyVRFragmentsDataChildSetChanged(true, false);
                        mActivity.updateVRMarks();
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancelling writes nothing, so the mark keeps its stored comment.
                        dialog.cancel();
                    }
                });

    }
}
