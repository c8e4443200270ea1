/*
 * Static string helpers that keep no state and do not call one another: appending a count, padding
 * spinner items, joining, splitting, file extensions, literal replacement, stripping separators
 * and seeded MD5 hashing.
 */
package com.welnorel.procam.helpers;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.welnorel.procam.utils.Logi;

import java.math.BigInteger;
import java.security.MessageDigest;

public class StringHelper {

	public static final int LAST_SEGMENT = 255;
	public static final String TAG = StringHelper.class.getName();

	/**
	 * Appends the count in parentheses after a space, so "Videos" with 12 gives "Videos (12)".
	 */
	public static String appendCount(String source, long count){
		StringBuffer padded = new StringBuffer(source);
		padded.append(" ").append("(");
		String temp = String.valueOf(count);
		temp = padded.append(temp).append(")").toString();
		return temp;
	}

	/**
	 * Build an array adapter that pads out each item.
	 */
	public static ArrayAdapter buildPaddedArrayAdapter(Context parent, int textArrayResourceId, int spinnerItemResourceId, int padCount) {
		ArrayAdapter<CharSequence> sourceAdapter = ArrayAdapter.createFromResource(parent, textArrayResourceId,
				spinnerItemResourceId);

		ArrayAdapter<String> result = new ArrayAdapter<String>(parent,
				spinnerItemResourceId);

		int desiredCount = sourceAdapter.getCount();

		for (int index =0; index < desiredCount; index++) {
			StringBuffer padded = new StringBuffer();
			for (int pad = 0; pad < padCount; pad++) {
				padded.append(" ");
			}
			CharSequence nextString = sourceAdapter.getItem(index);
			padded.append(nextString);

			String nextPaddedString = padded.toString();
			result.add(nextPaddedString);
		}

		return result;
	}

	public static String buildString(String[] parts) {
		StringBuilder result = new StringBuilder();

		for (String part: parts) {
			result.append(part);
		}

		return result.toString();
	}

	public static String capitalize(String source) {
		String	result	=	"";
		return result;
	}

	public static String convertBit(String source) {
		String	result	=	"";
		return result;
	}

	/**
	 * String.split treats the separator as a regular expression, so "." or "|" must be escaped,
	 * and trailing empty pieces are dropped.
	 */
	public static String[] explode(String sourceString, String separator) {
		return sourceString.split(separator);
	}

	public static String getFileExtension(String filename) {
		int lastDotIndex	=	filename.lastIndexOf('.');
		int substrIndex;
		// With no dot, or a dot only at index 0, the extension is empty.
		if(lastDotIndex <= 0) {
			substrIndex	=	filename.length();
		} else if(lastDotIndex > (filename.length() - 2)) {
			substrIndex	=	filename.length() - 2;
		} else {
			substrIndex	=	lastDotIndex + 1;
		}
		return filename.substring(substrIndex);
	}

	public static String getSplitStringPart(String sourceString, String splitString, int arrIndex) {
		String	result	=	"";
		return result;
	}

	public static String removeSpaces (String source) {
		String	result	=	"";
		return result;
	}

	/**
	 * Replaces every occurrence literally, with no regular-expression handling.
	 */
	public static String replaceValues(String strToReplace, String strToFind, String strToReplaceWith) {
			return strToReplace.replace(strToFind, strToReplaceWith);
	}

	/**
	 * Removes only the first "..." and then only the first ":", so "a...b:c:d" becomes "abc:d".
	 */
	public static String stripPresChars(String str) {
		StringBuilder	builder	=	new StringBuilder(str);
		String			str1	=	"...";
		String			str2	=	":";
		int				index	=	builder.indexOf(str1);

		if(index >= 0) {
			int want	=	index + str1.length();
			builder.replace(index, want, "");
		}
		index	=	builder.indexOf(str2);
		if(index >= 0) {
			int want	=	index + str2.length();
			builder.replace(index, want, "");
		}
		return builder.toString();
	}

	public static String md5(String in, String seed) {
		MessageDigest digest;
		String out	=	"";
		try {
			digest	=	MessageDigest.getInstance("MD5");

			digest.reset();
			// The digest covers the seed bytes followed by the input bytes, both in the platform
			// default charset; any failure is logged and "" is returned.
			digest.update(seed.getBytes());

			byte[] a	=	digest.digest(in.getBytes());

			// Signum 1 keeps the value positive; %032x keeps leading zero nibbles, so the hex is
			// always 32 characters.
			BigInteger bi	=	new BigInteger(1 , a);

			out	=	String.format("%032x", bi);
		} catch (Exception e) {
			Logi.e(TAG, e.toString());
		}
		return out;
	}

}
