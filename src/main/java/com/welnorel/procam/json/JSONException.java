/*
 * Checked exception that JSONUtilities.parse throws for text that is not whole JSON.
 */
package com.welnorel.procam.json;

public class JSONException extends Exception {
	private static final long serialVersionUID = -9091548358671542859L;
	public JSONException() {}
	public JSONException(String msg) {
		super(msg);
	}
}
