package com.welnorel.procam;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the videos and photos that FilesListActivity.Playlist.isAudioOrVideo accepts. That
 * method is private to an inner class, so its test is repeated here and must be kept in step.
 */
public class PlaylistFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        String name = file.getName().toLowerCase();
        // Camera thumbnails, "_thm" in a .jpg name, are skipped.
        if (file.getName().contains("_thm")
                && (file.getName().contains(".jpg") || file.getName().contains(".JPG")))
            return false;
        // Only names ending in .mp4, .jpg or .mov pass, in any case, so "A.MOV" is accepted.
        return name.endsWith(".mp4") || name.endsWith(".jpg") || name.endsWith(".mov");
    }
}
