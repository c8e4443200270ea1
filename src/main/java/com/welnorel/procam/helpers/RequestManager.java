/*
 * Builds a camera request URL from a base address, a resource name and key/value pairs joined with
 * slashes.
 */
package com.welnorel.procam.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.welnorel.procam.utils.Constants;

import java.util.HashMap;
import java.util.Map;

public class RequestManager {

    private static final String SPRIT = "/";

    /**
     * The base address; getUrl() leaves it as it is, so each call gives a URL of its own.
     */
    private StringBuffer url;

    private HashMap<String, Object> urlParams;

    private String resource;

    private Context context;

    public RequestManager(Context context) {
        url = new StringBuffer(Constants.CAMERA_ADDRESS);
        urlParams = new HashMap<String, Object>();
        this.context = context;
    }

    /**
     * Skips a null or empty key and a null value; a repeated key replaces the earlier value.
     */
    public void put(String key, Object value) {
        if (!isEmpty(key) && value != null) {
            urlParams.put(key, value);
        }
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * Gives base + resource + key/value/key/value; resource "list" with a=1 gives base + "list" +
     * "a/1" plus the fixed key pair. That pair is written into the map on every call. Pair order
     * follows HashMap iteration, and an unset resource appears as "null".
     */
    public String getUrl() {
        StringBuilder result = new StringBuilder();
        urlParams.put("key","ssssxxxx");
        for (Map.Entry<String, Object> entry : urlParams.entrySet()) {
            if (result.length() > 0) {
                result.append(SPRIT);
            }
            result.append(entry.getKey());
            result.append(SPRIT);
            result.append(entry.getValue());
        }
        return url.toString() + resource + result;
    }

    private boolean isEmpty(String result) {
        return result == null || TextUtils.isEmpty(result);
    }

}
