/*
 * Turns a file-list XML stream into FilesModels objects and formats byte counts for display.
 * parse() walks the pull-parser events once: a File start tag opens a new model, the value
 * elements inside it fill that model, and the File end tag numbers the model and appends it to the
 * list. Each value element is read by stepping one event forward to its text, so the loop's own
 * next() then lands on that element's end tag. convertFileSize is a separate helper with its own
 * unit rules, independent of the size text parse() stores.
 */
package com.welnorel.procam.utils;

import android.util.Log;
import android.util.Xml;

import com.welnorel.procam.models.FilesModels;

import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PullFilesParser {
    /**
     * Element names are compared case-sensitively with String.equals, so "file" would not match
     * "File".
     */
    public static final String ATTR = "ATTR";
    public static final String TIMECODE = "TIMECODE";
    public static final String ALLFile = "ALLFile";
    public static final String FPATH = "FPATH";
    public static final String File = "File";
    public static final String NAME = "NAME";
    public static final String SIZE = "SIZE";
    public static final String TIME = "TIME";

    /**
     * Returns the models in document order; XML errors and number-format errors propagate to the
     * caller as exceptions.
     */
    public List<FilesModels> parse(InputStream is) throws Exception {
        List<FilesModels> list = null;
        FilesModels filesModels = null;
        // 由android.util.Xml创建一个XmlPullParser实例
        XmlPullParser parser = Xml.newPullParser();
        // 设置输入流 并指明编码方式
        parser.setInput(is, "UTF-8");
        int eventType = parser.getEventType();
        // Running ID counter: the first complete File gets 0, the next gets 1, and so on.
        int i = 0;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    list = new ArrayList<FilesModels>();
                    break;
                case XmlPullParser.START_TAG:
                    // The value tags below write into the model opened here, so they must appear
                    // between a File start tag and its end tag.
                    if (parser.getName().equals(File)) {
                        filesModels = new FilesModels();
                    } else if (parser.getName().equals(NAME)) {
                        eventType = parser.next();
                        filesModels.setmText(parser.getText());
                        Logi.x("AAAAAA" + parser.getText());
                    } else if (parser.getName().equals(FPATH)) {
                        eventType = parser.next();
                        // The regex "\\\\" matches one backslash, so "A:\DCIM\a.MP4" becomes
                        // "A:/DCIM/a.MP4", and then "DCIM/a.MP4" once "A:/" is removed.
                        String temp = parser.getText().replaceAll("\\\\", "/");
                        temp = temp.replaceAll("A:/", "");
                        filesModels.setmPath(temp);
                    } else if (parser.getName().equals(SIZE)) {
                        eventType = parser.next();
                        // Sizes use binary units. For example, 1536 is below 1048576, so 1536/1024
                        // = 1.5 gives "1.5K". The pattern "#.0" keeps one decimal and drops a
                        // leading zero, so 0 gives ".0B".
                        Long sizeLong = Long.parseLong(parser.getText());
                        DecimalFormat df = new DecimalFormat("#.0");
                        Log.e("sizeLong ", "---------"+sizeLong);
                        String temp;
                        if(sizeLong < 1024 ) {
                            temp = df.format((float)sizeLong) + "B";
                        }else if(sizeLong < 1048576){
                            temp = df.format((float)sizeLong/1024) + "K";
                        }else if(sizeLong < 1073741824){
                            temp = df.format((float)sizeLong/(1048576)) + "M";
                        }else{
                            temp = df.format((float)sizeLong/(1073741824)) + "G";
                        }
                        Log.e("parser.getText()", "----------"+parser.getText());
                        Log.e("", "-----------" + temp);
                        filesModels.setmSize(temp);
                    } else if (parser.getName().equals(TIMECODE)) {
                        eventType = parser.next();
                        filesModels.setTimeCode(parser.getText());
                    } else if (parser.getName().equals(TIME)) {
                        eventType = parser.next();
                        filesModels.setLastTime(parser.getText());
                        filesModels.setmTime(parser.getText());
                    }else if (parser.getName().equals(ATTR)) {
                        eventType = parser.next();
                        filesModels.setAttr(parser.getText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getName().equals(File)) {
                        // IDs are assigned only when a File element closes, so a File without an
                        // end tag is never added to the list.
                        filesModels.setID(i);
                        i++;
                        Logi.e("FILE",filesModels.toString());
                        list.add(filesModels);
                        filesModels = null;
                    }
                    break;
            }
            eventType = parser.next();
        }
        return list;
    }

    /**
     * Uses thresholds of 1024, 1048576 and 1073741824 bytes, and drops the decimal above 100 in MB
     * or KB. For example, 157286400 bytes is 150 MB and prints "150 MB", while 1536 prints "1.5
     * KB". String.format uses the default locale, so the decimal separator can differ.
     */
    public String convertFileSize(long size) {
        long kb = 1024;
        long mb = kb * 1024;
        long gb = mb * 1024;
        String temp;
        if (size >= gb) {
            temp = String.format("%.1f GB", (float) size / gb);
        } else if (size >= mb) {
            float f = (float) size / mb;
            temp = String.format(f > 100 ? "%.0f MB" : "%.1f MB", f);
        } else if (size >= kb) {
            float f = (float) size / kb;
            temp = String.format(f > 100 ? "%.0f KB" : "%.1f KB", f);
        } else {
            temp = String.format("%d B", size);
        }
        return temp;
    }

}
