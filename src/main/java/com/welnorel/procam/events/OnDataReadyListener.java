/*
 * Listener contract that delivers a result object or an error, optionally with the raw response
 * text.
 */
package com.welnorel.procam.events;

public interface OnDataReadyListener
{

	void onDataReady(Object o);

	void onDataError(Exception e);
	
	void onDataError(Exception e,String response);

}
