/*
 * Serializable record of one file entry: display text, path, size and time strings, a
 * last-modified time, an id, and extra fields for last time, time code, attribute and a download
 * flag. The five-argument constructor fills the first five, and the rest keep their defaults. The
 * class implements only Serializable, so compareTo is an ordinary method that a sort must call
 * through its own comparator.
 */
package com.welnorel.procam.models;

import java.io.Serializable;

public class FilesModels implements Serializable {
	private static final long serialVersionUID = 1L;
	private String mText="";
	private String mPath="";
	private String mSize="";
	private String mTime="";
	private long mLastModified;
	private int ID;
	String lastTime;
	String timeCode;
    String attr;
    boolean isDownload = false;
	public FilesModels() {
	}


	/**
	 * The arguments run text, size, path, time, which is not the order of the fields.
	 */
	public FilesModels(String Text, String Size,String mPath, String Time,long mLastModified) {
		this.mText= Text;
		this.mSize = Size;
		this.mPath=mPath;
		this.mTime=Time;
		this.mLastModified = mLastModified;
	}

	public int getID() {
		return ID;
	}
	public void setID(int iD) {
		ID = iD;
	}
	public String getLastTime() {
		return lastTime;
	}
	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}
	public String getTimeCode() {
		return timeCode;
	}
	public void setTimeCode(String timeCode) {
		this.timeCode = timeCode;
	}
	public String getAttr() {
		return attr;
	}
	public void setAttr(String attr) {
		this.attr = attr;
	}
	public boolean isDownload() {
		return isDownload;
	}
	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}
	public String getmText() {
		return mText;
	}
	public void setmText(String mText) {
		this.mText = mText;
	}
	public String getmPath() {
		return mPath;
	}
	public void setmPath(String mPath) {
		this.mPath = mPath;
	}
	public String getmSize() {
		return mSize;
	}
	public void setmSize(String mSize) {
		this.mSize = mSize;
	}
	public String getmTime() {
		return mTime;
	}
	public void setmTime(String mTime) {
		this.mTime = mTime;
	}
	
	public long getmLastModified() {
		return mLastModified;
	}


	public void setmLastModified(long mLastModified) {
		this.mLastModified = mLastModified;
	}


	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	/**
	 * Orders by mText character by character, so "10.mp4" sorts before "9.mp4". A null in this
	 * text throws IllegalArgumentException, and a null in the other text throws from
	 * String.compareTo.
	 */
	public int compareTo(FilesModels msg) {
		if (this.mText == null) {
            throw new IllegalArgumentException();
        }
        return this.mText.compareTo(msg.getmText());
    }

	/**
	 * Leaves out the id, last-modified time and the extra fields.
	 */
	@Override
	public String toString() {
		return "FilesModels [mText=" + mText + ", mPath=" + mPath + ", mSize="
				+ mSize + ", mTime=" + mTime + "]";
	}



}
