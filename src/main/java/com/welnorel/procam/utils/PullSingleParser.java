/*
 * Reads a single command reply XML into one CmdModel. The model is created at START_DOCUMENT. Each
 * Cmd, Status, Value or String element then overwrites the matching field, so if an element
 * repeats, the last value wins. Any other element is ignored.
 */
package com.welnorel.procam.utils;

import android.util.Xml;

import com.welnorel.procam.models.CmdModel;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class PullSingleParser {

    public static final String CMD = "Cmd";
    public static final String STATUS = "Status";
    public static final String VALUE = "Value";
    public static final String FUNCTION = "Function";
    public static final String STRING = "String";

    /**
     * Cmd and Status text is parsed with Integer.parseInt, so non-numeric or empty text throws
     * NumberFormatException out of this method.
     */
    public CmdModel parse(InputStream is) throws Exception {
        CmdModel cmdModel = null;
        // 由android.util.Xml创建一个XmlPullParser实例
        XmlPullParser parser = Xml.newPullParser();
        // 设置输入流 并指明编码方式
        parser.setInput(is, "UTF-8");

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    cmdModel = new CmdModel();
                    break;
                case XmlPullParser.START_TAG:
                    if (parser.getName().equals(CMD)) {
                        // next() moves to the element's text, and the loop's next() then reaches
                        // its end tag.
                        eventType = parser.next();
                        cmdModel.setCmd(Integer.parseInt(parser.getText()));
                    } else if (parser.getName().equals(STATUS)) {
                        eventType = parser.next();
                        cmdModel.setStatus(Integer.parseInt(parser.getText()));
                    } else if (parser.getName().equals(VALUE)) {
                        eventType = parser.next();
                        cmdModel.setValue(parser.getText());
                    } else if (parser.getName().equals(STRING)) {
                        eventType = parser.next();
                        cmdModel.setString(parser.getText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
            eventType = parser.next();
        }
        return cmdModel;
    }

}
