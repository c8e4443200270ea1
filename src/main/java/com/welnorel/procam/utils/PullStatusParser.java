/*
 * Reads an XML reply holding many command records into a list of CmdModel. Each Cmd start tag
 * opens a new model, and the Status, Value and String elements that follow fill it. The Status end
 * tag appends the model to the list and clears the reference. For example,
 * <Cmd>1</Cmd><Status>0</Status><Cmd>2</Cmd><Status>0</Status> yields two models in that order.
 */
package com.welnorel.procam.utils;

import android.util.Xml;

import com.welnorel.procam.models.CmdModel;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class PullStatusParser {

    public static final String CMD = "Cmd";
    public static final String STATUS = "Status";
    public static final String VALUE = "Value";
    public static final String FUNCTION = "Function";
    public static final String STRING = "String";

    public List<CmdModel> parse(InputStream is) throws Exception {
        List<CmdModel> list = null;
        CmdModel cmdModel = null;
        // 由android.util.Xml创建一个XmlPullParser实例
        XmlPullParser parser = Xml.newPullParser();
        // 设置输入流 并指明编码方式
        parser.setInput(is, "UTF-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {

            switch (eventType) {
                case XmlPullParser.START_DOCUMENT:
                    list = new ArrayList<CmdModel>();
                    break;
                case XmlPullParser.START_TAG:
                    // Cmd must come first in each record, because this is the only place a model
                    // is created.
                    if (parser.getName().equals(CMD)) {
                        eventType = parser.next();
                        cmdModel = new CmdModel();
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
                    // A record ends at Status, not at Cmd, so a Value or String must appear before
                    // the Status of its own record to be stored in it.
                    if (parser.getName().equals(STATUS)) {
                        list.add(cmdModel);
                        cmdModel = null;
                    }
                    break;
            }
            eventType = parser.next();
        }
        return list;
    }
}
