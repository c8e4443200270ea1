/*
 * Orders FilesModels by the string from getmText, descending by default; desc, set in the
 * constructor or by setDesc, flips the sign of String.compareTo, so with desc true "b" sorts
 * before "a".
 */
package com.welnorel.procam.utils;

import com.welnorel.procam.models.FilesModels;

import java.util.Comparator;

public class FileComparator implements Comparator<FilesModels> {
	private boolean compareByName;
	private boolean desc = true;

	public FileComparator(boolean desc) {
		this.desc = desc;
	}

	public FileComparator() {
		this(true);
	}

	public void setCompareByName(boolean compareByName) {
		this.compareByName = compareByName;
	}

	@Override
	public int compare(FilesModels lhs, FilesModels rhs) {
		int result = lhs.getmText().compareTo(rhs.getmText());
		return desc ? result * -1 : result;
	}

	public boolean isDesc() {
		return desc;
	}

	public void setDesc(boolean desc) {
		this.desc = desc;
	}
}
