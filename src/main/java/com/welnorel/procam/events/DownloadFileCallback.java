/*
 * Callback contract through which a download reports its failure as a text message.
 */
package com.welnorel.procam.events;

public interface DownloadFileCallback {
    void downloadError(String msg);
}
