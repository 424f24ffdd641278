/*
 * Builds the service URLs and request parameter maps for the HTTP presence and user services. Each
 * URL is BASE_URL plus a service path. User ids are turned into full addresses by appending "@"
 * and the host.
 */
package com.orange.weihu.net;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

public class UrlHelper {
    public static final String SCHEMA = "http://";
    /**
     * The host is read once, when the class loads, from the system property weihu.host, with a
     * built-in default if the property is unset.
     */
    public static final String HOST = System.getProperty("weihu.host", "203.0.113.10");
    public static final String PORT = ":9090/";
    public static final String BASE_URL = SCHEMA + HOST + PORT;
    public static final String BASE_EMAIL_URL = "@" + HOST;

    public static final String SERVICE_ADD_USER = "plugins/userService/userservice";
    public static final String SERVICE_ROSTER = "plugins/presence/roster";
    public static final String SERVICE_STATUS = "plugins/presence/status";

    public static final String TYPE = "type";
    public static final String TYPE_ADD = "add";
    public static final String TYPE_XML = "xml";

    public static final String SECRET = "secret";
    public static final String SECRET_DEFAULT = "YOUR_USER_SERVICE_SECRET";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String NAME = "name";
    public static final String EMAIL = "email";
    public static final String JID = "jid";
    public static final String JIDS = "jids";
    public static final String REQ_JID = "req_jid";

    public UrlHelper() {}

    public static String getServiceUrl(String service) {
        StringBuilder sb = new StringBuilder();
        sb.append(BASE_URL).append(service);
        return sb.toString();
    }
    
    public static String getFullName(String name) {
        return name+BASE_EMAIL_URL;
    }

    /**
     * Fills username, password, name and email all with userName, and adds type=add and the
     * service secret.
     */
    public static HashMap<String, String> getRegisterParams(String userName) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(TYPE, TYPE_ADD);
        params.put(SECRET, SECRET_DEFAULT);
        params.put(USERNAME, userName);
        params.put(PASSWORD, userName);
        params.put(NAME, userName);
        params.put(EMAIL, userName);
        return params;
    }
 
    /**
     * Encodes the UTF-8 bytes as Base64 on a single line, then appends the host: "ab" gives
     * "YWI=@" followed by the host.
     */
    public static String getBase64Name(String name) {
    	String finalName = null;
    	try {
    		finalName = Base64.encodeToString(name.getBytes("UTF-8"),Base64.NO_WRAP);
    	} catch (UnsupportedEncodingException e) {
      }
        return finalName+BASE_EMAIL_URL;
    }
    
    public static HashMap<String, String> getPresenceParams(String userName) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put(JID, getFullName(userName));
        params.put(TYPE, TYPE_XML);
        return params;
    }

    /**
     * friendNames must not be null. ["1","2"] gives a jids value of "1@h,2@h,", with a trailing
     * comma, and an empty list gives an empty jids value. req_jid is the caller's own full
     * address.
     */
    public static HashMap<String, String> getPresencesParams(String userName,
            ArrayList<String> friendNames) {
        StringBuilder sb = new StringBuilder();
        HashMap<String, String> params = new HashMap<String, String>();
        for (String name : friendNames) {
            sb.append(getFullName(name)).append(',');
        }
        params.put(REQ_JID, getFullName(userName));
        params.put(JIDS, sb.toString());
        return params;
    }

}
