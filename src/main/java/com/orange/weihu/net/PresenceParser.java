/*
 * Reads XML replies from the presence service with a pull parser. parse sorts the user ids of
 * presence elements into three lists by their type attribute. parseResult only checks whether a
 * result element appears. Both read the stream to its end and do not close it.
 */
package com.orange.weihu.net;

import android.util.Xml;

import com.orange.weihu.common.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class PresenceParser {
    private static final String TAG = "PresenceParser";
    public static final String PRESENCE = "presence";
    public static final String FROM = "from";
    public static final String TYPE = "type";
    public static final String RESULT_OK = "result";
    public static final String RESULT_ERROR = "error";

    /**
     * Has the same value as RESULT_ERROR, so a presence of type "error" is filed under this key.
     */
    public static final String TYPE_UNREGISTER = "error";
    public static final String TYPE_UNAVAILABLE = "unavailable";
    public static final String TYPE_AVAILABLE = "available";

    public PresenceParser() {
    }

    /**
     * The returned map always holds the keys available, unavailable and error, and each list may
     * be empty. For <presence from="42@host" type="unavailable"/>, the id "42" lands in the
     * unavailable list.
     */
    public HashMap<String, ArrayList<String>> parse(InputStream input)
            throws Exception {
    	HashMap<String, ArrayList<String>> dataRet = new HashMap<String, ArrayList<String>>(); 
    	ArrayList<String> unRegister = new ArrayList<String>();
    	ArrayList<String> unAvailableList = new ArrayList<String>();
    	ArrayList<String> AvailableList = new ArrayList<String>();
        String jid = null;
        String type = null;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(input, "UTF-8");
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                .next()) {
            switch (eventType) {
            default:
            	break;	
            case XmlPullParser.START_TAG:
                if (PRESENCE.equals(parser.getName())) {
                    // The from attribute must contain '@', and only the part before it is kept, so
                    // "42@host/res" gives "42".
                    jid = parser.getAttributeValue(null, FROM);
                    Logger.i(TAG, "fromJid:"+jid);
                    // Keep only the user part before '@'
                    jid = jid.substring(0,jid.indexOf('@'));
                    type = parser.getAttributeValue(null, TYPE);
                    Logger.i(TAG, "fromJid:" + jid +" type "+type);
                }
            	break;
            	
            case XmlPullParser.END_TAG:
            	
                // jid and type are held from the matching start tag and cleared afterwards, so
                // each presence is classified once, on its closing tag.
                if (PRESENCE.equals(parser.getName())) {
                    // A presence without a type means the user is available
                    if(type == null){
                		AvailableList.add(jid);
                	}else{
                		// A type other than unavailable or error is dropped, and that id appears
                		// in no list.
                		if(type.equals(TYPE_UNAVAILABLE)){
                			unAvailableList.add(jid);
                		}else if(type.equals(TYPE_UNREGISTER)){
                			unRegister.add(jid);
                		}
                	}
                    jid = null;
                    type = null;
                }
            	break;
            }
        }
        dataRet.put(TYPE_AVAILABLE, AvailableList);
        dataRet.put(TYPE_UNAVAILABLE, unAvailableList);
        dataRet.put(TYPE_UNREGISTER, unRegister);
        return dataRet;
    }

    /**
     * Returns true if an element named result appears anywhere in the document, at any depth, and
     * false if none does.
     */
    public boolean parseResult(InputStream input) throws Exception {
    	boolean ret = false;
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(input, "UTF-8");
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
                .next()) {
         	switch (eventType) {
            default:
            	break;
            case XmlPullParser.START_TAG:
                if (RESULT_OK.equals(parser.getName())) {
                    ret = true;
                }
            	break;
        	}
        }
        return ret;
	}
}
