package com.welnorel.procam.json;

/**
 * Marker type held by JSONStream; it declares nothing.
 */
public interface JSONStreamProtector {
}
