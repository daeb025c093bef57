/*
 * Holds one call recording in memory, either empty with the field defaults or filled from the
 * current row of a cursor through CRCHelper. Two fields are derived and have no setter of their
 * own: the file format follows the file name and the duration text follows the millisecond
 * duration, and the matching setters refresh them together.
 */
package com.PelvoVia.CallRecorder.DataModel;

import android.database.Cursor;

import com.PelvoVia.General.Const;
import com.PelvoVia.General.Utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CallRecordItem {

	/**
	 * These defaults are what an item built with the no-argument constructor carries; the call
	 * type starts at -1.
	 */
	private long mId = 0;
	private String mFileName = "";
	private String mPathFile = "";
	private String mFileFormat = "";
	private long mFileSize = 0;
	private String mNameSubsc = "";
	private String mPhoneSubscr = "";
	private String mDuration = "";
	private int mDurationMS = 0;
	/**
	 * Set to the creation time, which is also what remains when the stored date string fails to
	 * parse.
	 */
	private Date mDate = new Date();
	private int mTypeCall = -1;
	private String mComment = "";
    private Boolean mFavorite = false;
    private Boolean mHide = false;
	private Boolean mIsEdited = false;

	public CallRecordItem()
	{

	}

	public CallRecordItem(Cursor c)
	{
        mId = CRCHelper.getId(c);
        mFileName = CRCHelper.getNameFile(c);
        mPathFile = CRCHelper.getPathFile(c);
	    //Calculate field FileFormat
	    mFileFormat = Utils.getFileFormat(mFileName);
        mFileSize = CRCHelper.getFileSize(c);
        mNameSubsc = CRCHelper.getNameSubscr(c);
        mPhoneSubscr = CRCHelper.getPhoneSubscr(c);
        // Going through setDurationMS fills both the millisecond value and its text form in one
        // step.
        setDurationMS(CRCHelper.getDuration(c));
        try {
            mDate = new SimpleDateFormat(Const.DateTimeFormatDB).parse(CRCHelper.getDateTime(c));
        } catch (ParseException e) {e.printStackTrace();}
		mTypeCall = CRCHelper.getCallType(c);
		// The three flags are stored as integers; only 1 counts as true, any other value as false.
		mFavorite = CRCHelper.getFavorite(c)==1;
        mHide = CRCHelper.getHide(c)==1;
		mIsEdited = CRCHelper.getIsEdited(c)==1;
		mComment = CRCHelper.getComment(c);
	}

    public long getId() {
        return mId;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public String getFileName() {
        return mFileName;
    }

    /**
     * Recomputes the format from the new name so the two fields never disagree.
     */
    public void setFileName(String fileName) {
        this.mFileName = fileName;
        this.mFileFormat = Utils.getFileFormat(fileName);
    }

    public String getPath() {
        return mPathFile;
    }

    public void setPath(String mPathFile) {
        this.mPathFile = mPathFile;
    }

    public String getFileFormat() {
        return mFileFormat;
    }

    public String getNameSubscr() {
        return mNameSubsc;
    }

    public void setNameSubscr(String mNameSubsc) {
        this.mNameSubsc = mNameSubsc;
    }

    public String getPhoneSubscr() {
        return mPhoneSubscr;
    }

    public void setPhoneSubscr(String mPhoneSubscr) {
        this.mPhoneSubscr = mPhoneSubscr;
    }

    public String getDuration() {
        return mDuration;
    }

    public int getDurationMS() {
        return mDurationMS;
    }

    /**
     * Both duration fields change together; getDuration returns the text produced by
     * Utils.convertTimeUnixToNormal.
     */
    public void setDurationMS(int durationMS)
    {
        mDurationMS = durationMS;
        mDuration = Utils.convertTimeUnixToNormal(durationMS);
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date mDate) {
        this.mDate = mDate;
    }

    public int getTypeCall() {
        return mTypeCall;
    }

    public void setTypeCall(int mTypeCall) {
        this.mTypeCall = mTypeCall;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        this.mComment = comment;
    }

    public void setFavorite(Boolean isFavorite)
    {
        this.mFavorite = isFavorite;
    }

    public Boolean getFavorite()
    {
        return this.mFavorite;
    }

    public void setFileSize(long fileSize)
    {
        this.mFileSize = fileSize;
	}

    public long getFileSize()
    {
        return this.mFileSize;
	}

    public Boolean getHide() {
        return mHide;
    }

    public void setHide(Boolean hide) {
        mHide = hide;
    }

	public Boolean isEdited(){return mIsEdited;}
	public void setEdited(Boolean val){mIsEdited = val;}
}
