/*
 * Holds one voice recording row in memory. The Cursor constructor reads each column through
 * VRCHelper from the cursor's current row, and the setters keep derived fields in step with their
 * sources. The file format is always derived from the file name, and the display duration from the
 * millisecond duration, both through Utils. They change only through setFileName and
 * setDurationMS. replaceLabel rewrites the bracketed label part of a file name and leaves the rest
 * as it is.
 */
package com.PelvoVia.VoiceRecorder.DataModel;

import android.database.Cursor;

import com.PelvoVia.General.Const;
import com.PelvoVia.General.Utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VoiceRecordItem {
    //region Fields
    private long mId = 0;
    private String mLabel = "";
    private String mFileName = "";
    private long mFileSize = 0;
    private String mFileFormat = "";
    private String mPathFile = "";
    private Date mDate;
    private String mDuration = "";
    private int mDurationMS = 0;
    private String mComment = "";
    private Boolean mFavorite = false;
    private Boolean mHide = false;
    private Boolean mIsRecorded = false;
    //endregion

    //region Constuctors
    public VoiceRecordItem(){}

    /**
     * The cursor must already be on a row, since every value comes from that row. Going through
     * setDurationMS fills both duration fields at once.
     */
    public VoiceRecordItem(Cursor curItem){
        mId = VRCHelper.getId(curItem);
        mLabel = VRCHelper.getLabel(curItem);
        mFileName = VRCHelper.getNameFile(curItem);
        mPathFile = VRCHelper.getPathFile(curItem);
        mFileSize = VRCHelper.getFileSize(curItem);
        mFileFormat = Utils.getFileFormat(mFileName);
        setDurationMS(VRCHelper.getDuration(curItem));
        try {
            // If the stored text does not match Const.DateTimeFormatDB, the exception is printed
            // and mDate stays null, so getDate can return null for such rows.
            SimpleDateFormat dateFormat = new SimpleDateFormat(Const.DateTimeFormatDB);
            mDate = dateFormat.parse(VRCHelper.getDateTime(curItem));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The column holds an integer flag: only 1 gives true, and any other value gives false.
        // The hide and recorded flags below follow the same rule.
        mFavorite = VRCHelper.getFavorite(curItem) == 1 ? true : false;
        mComment = VRCHelper.getComment(curItem);
        mHide = VRCHelper.getHide(curItem) == 1 ? true : false;
        mIsRecorded = VRCHelper.getIsRecorded(curItem) == 1 ? true : false;
    }
    //endregion

    //region Properties
    public long getId() {
        return mId;
    }
    public void setId(long id) {
        mId = id;
    }

    public String getLabel() {
        return mLabel;
    }
    public void setLabel(String mLabel) {
        this.mLabel = mLabel;
    }

    public String getFileName() {
        return mFileName;
    }
    public void setFileName(String filename) {
        this.mFileName = filename;

        // The format is recomputed here so it always matches the current file name.
        this.mFileFormat = Utils.getFileFormat(filename);
    }

    public String getPath() {
        return mPathFile;
    }
    public void setPath(String pathFile) {
        this.mPathFile = pathFile;
    }

    public String getFileFormat() {
        return mFileFormat;
    }

    public String getDuration() {
        return mDuration;
    }
    public int getDurationMS() {
        return mDurationMS;
    }
    public void setDurationMS(int mDuration) {
        this.mDurationMS = mDuration;
        // The text form is stored next to the raw milliseconds, so getDuration needs no conversion
        // and the two values cannot drift apart.
        this.mDuration = Utils.convertTimeUnixToNormal(mDuration);
    }

    public Date getDate() {
        return mDate;
    }
    public void setDate(Date date) {
        this.mDate = date;
    }

    public String getComment() {
        return mComment;
    }
    public void setComment(String comment) {
        this.mComment = comment;
    }

    public void setFavorite(Boolean favorite) {
        mFavorite = favorite;
    }
    public Boolean getFavorite() {
        return mFavorite;
    }

    public void setFileSize(long size) {
        this.mFileSize = size;
    }
    public long getFileSize() {
        return mFileSize;
    }

    public Boolean getHide() {
        return mHide;
    }
    public void setHide(Boolean hide) {
        this.mHide = hide;
    }

    public Boolean isRecorded() {
        return mIsRecorded;
    }

    public void setRecorded(Boolean recorded) {
        this.mIsRecorded = recorded;
    }
    //endregion

    //region Methods

    public static String replaceLabel(String label, String oldFileName){
        // Expects a "[label]" part in the old name; without both brackets the substring call
        // throws. Only the text inside the first brackets is replaced.
        int indStart = oldFileName.indexOf("[");
        int indEnd = oldFileName.indexOf("]");
        // Example: label "New" and "[Old]_rest.3gp" give indStart 0 and indEnd 4. The result is
        // "[" + "New" + "]_rest.3gp", which is "[New]_rest.3gp".
        return oldFileName.substring(0, indStart+1) + label + oldFileName.substring(indEnd);
    }
    //endregion
}
