/*
 * Holds one row as parallel arrays of column names and values, with lookup by name, copies as
 * lists or a Hashtable, and ordering by a chosen column. Every lookup goes through getIndex.
 * getValue and getInt swallow any exception, so a missing column, a null value or an unparsable
 * number comes back as "" or -1.
 */
package com.welnorel.procam.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class DataRow implements Serializable, Comparable {
	private static final long serialVersionUID	=	1L;
	public static final String TAG	=	DataRow.class.getName();
	private String compareKey	=	"";
	public	String[]	keys;
	public	String[]	values;

	public DataRow() {

	}

	public DataRow(int size) {
		keys	=	new String[size];
		values	=	new String[size];
	}

	/**
	 * The value list needs at least as many entries as keyList, or get throws; any extra values
	 * are ignored and their slots stay null.
	 */
	public DataRow(ArrayList keyList, ArrayList value) {
		keys	=	new String[keyList.size()];
		values	=	new String[value.size()];
		int cnt = keyList.size();
		for(int i = 0; i < cnt; ++i) {
			keys[i]		=	(String) keyList.get(i);
			values[i]	=	(String) value.get(i);
		}
	}

	/**
	 * Compares rows by the value of compareKey; a missing key reads as "".
	 */
	@Override
	public int compareTo(Object another) {
		String me = this.getValue(compareKey);
		String argument = ((DataRow) another).getValue(compareKey);
		return me.compareTo(argument);
	}

	public ArrayList getArrayListKeys() {
		ArrayList list	=	new ArrayList();
		int cnt = keys.length;
		for(int i = 0; i < cnt; ++i) {
			list.add(keys[i]);
		}
		return list;
	}

	public ArrayList getArrayListValues() {
		ArrayList list	=	new ArrayList();
		int cnt = values.length;
		for(int i = 0; i < cnt; ++i) {
			list.add(values[i]);
		}
		return list;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Hashtable getAsHashTable() {
		Hashtable dataHash	=	new Hashtable();
		Iterator keyIterator;
		int i	=	0;
		ArrayList keyArrayList		=	this.getArrayListKeys();
		ArrayList valueArrayList	=	this.getArrayListValues();
		keyIterator	=	keyArrayList.iterator();

		while(keyIterator.hasNext()) {
			String key	=	(String) keyIterator.next();
			// Hashtable rejects null values, so null values are skipped and their keys left out.
			if(valueArrayList.get(i) != null) {
				dataHash.put(key, valueArrayList.get(i));
			}
			++i;
		}
		return dataHash;
	}

	/**
	 * Returns the last matching column, and -1 when nothing matches.
	 */
	public int getIndex(String columnName) {
		int	index	=	-1;
		int	currentIndex	=	0;
		for(String columnValue: keys){
			if((columnValue != null) && (columnValue.equals(columnName)) ) {
				index	=	currentIndex;
			}
			++currentIndex;
		}
		return index;
	}

	public int getInt(String key) {
		int retVal	=	-1;
		try {
			int index	=	getIndex(key);
			// A missing column gives index -1, and values[-1] throws into the catch, so -1 means
			// either a missing column or a stored "-1".
			retVal		=	Integer.valueOf(values[index].trim());
		} catch(Exception e) {

		}
		return retVal;
	}

	public String[] getKeys() {
		return keys;
	}

	public String getValue(String key) {
		String retVal = "";
		try {
			int index = getIndex(key);
			retVal = values[index].trim();
		} catch(Exception e) {

		}
		return retVal;
	}


	public String[] getValues() {
		return values;
	}

	/**
	 * If a list is shorter or holds a non-String, the copy stops and the arrays keep what was
	 * copied so far.
	 */
	public void makeDataRow(ArrayList keys, ArrayList values){
		int cnt;
		try {
			this.keys	=	new String[keys.size()];
			this.values	=	new String[values.size()];
			cnt	=	keys.size();

			for(int i = 0; i < cnt; ++i) {
				this.keys[i]	=	(String) keys.get(i);
				this.values[i]	=	(String) values.get(i);
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Copies over this row in place, so this row must be at least as long as dr.
	 */
	public void replaceAll(DataRow dr) {
		int cnt = dr.keys.length;
		for(int i = 0; i < cnt; ++i) {
			keys[i]		=	dr.keys[i];
			values[i]	=	dr.values[i];
		}
	}

	/**
	 * Every column with a matching name is updated, while getIndex reads only the last match.
	 */
	public void replaceData(String key, String value) {
		int cnt = keys.length;
		for(int i = 0; i < cnt; ++i) {
			if(key.equals(keys[i])) {
				values[i]	=	value;
			}
		}
	}

	/**
	 * A null key is ignored and the previous compare key kept.
	 */
	public void setCompareKey(String key) {
		if(key != null) {
			compareKey	=	key;
		}
	}

	@Override
	public String toString() {
		int cnt = keys.length;
		StringBuilder mBuilder	=	new StringBuilder();
		for(int i = 0; i < cnt; ++i) {
			mBuilder.append(keys[i]).append(":");
			mBuilder.append(values[i]).append(" ; ");
		}
		return mBuilder.toString();
	}
}
