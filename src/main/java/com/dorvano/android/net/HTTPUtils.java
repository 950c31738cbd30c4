/*
 * Static HTTP helpers: removing byte order mark characters from text, building a session Cookie
 * header from stored values, and normalising a URL by rebuilding it through java.net.URI.
 */
package com.dorvano.android.net;

import android.content.Context;
import android.text.TextUtils;

import com.dorvano.android.Prefs;
import com.dorvano.android.R;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

public class HTTPUtils {

    // Strips a UTF-8 byte order mark that was decoded as Latin-1 characters
    public static String encode(String input) {
        // None of the three characters is a regex metacharacter, so they match as a literal
        // sequence. Every occurrence is removed, not only a leading one.
        return input.replaceAll("\u00ef\u00bb\u00bf", "");
    }

    /**
     * Returns a map with a single Cookie entry of the form name=id when both stored values are
     * non-empty, and an empty map otherwise. Callers can therefore merge the result
     * unconditionally; name "S1" with id "x9" gives Cookie: S1=x9.
     */
    public static HashMap<String, String> addCookies(Context context) {
        String sessionId = Prefs.getStringProperty(context, R.string.key_session_id);
        String sessionName = Prefs.getStringProperty(context, R.string.key_session_name);
        if (!TextUtils.isEmpty(sessionName) && !TextUtils.isEmpty(sessionId)) {
            HashMap<String, String> cookies = new HashMap<>();
            cookies.put("Cookie", sessionName + "=" + sessionId);
            return cookies;
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Rebuilding the URL with the multi-argument URI constructor quotes illegal characters in each
     * part, so a space in the path becomes %20. Malformed input throws instead of returning.
     */
    public static String encodeUrl(String url) throws MalformedURLException, URISyntaxException {
        URL u = new URL(url);
        URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef());
        return uri.toURL().toString();
    }
}
