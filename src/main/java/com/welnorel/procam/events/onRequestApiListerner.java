/*
 * Listener contract that delivers a result object or an exception, with no response text.
 */
package com.welnorel.procam.events;

public interface onRequestApiListerner {
	void onDataReady(Object o);
	
	void onDataError(Exception e);

}
