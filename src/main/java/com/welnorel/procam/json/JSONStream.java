/*
 * Holds one JSONStreamProtector, set by setProtector and kept in a protected field.
 */
package com.welnorel.procam.json;

public class JSONStream {
	protected JSONStreamProtector	theProtector;

	public void setProtector(JSONStreamProtector protector) {
		theProtector	=	protector;
	}

}
