package com.welnorel.procam.json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses JSON text with the platform's org.json into plain collections: objects become HashMaps,
 * arrays ArrayLists, and other values stay as org.json returns them.
 */
public class JSONUtilities {

	/**
	 * Reads the first JSON value of text; anything after it is ignored.
	 */
	public static Object parse(String text) throws JSONException {
		try {
			// Only the org.json exception's message is kept in the package's own JSONException.
			return toPlain(new JSONTokener(text).nextValue());
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	private static Object toPlain(Object value) throws org.json.JSONException {
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Nested objects and arrays are converted at any depth.
				map.put(key, toPlain(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < array.length(); i++) {
				list.add(toPlain(array.get(i)));
			}
			return list;
		}
		// Strings, numbers, booleans and JSONObject.NULL for a JSON null are returned unchanged.
		return value;
	}
}
