/*
 * Base for service classes: holds per-request state (last URL, result, code) and joins a server
 * base URL with a path.
 */
package com.vallemex.tablet.logic;

import android.content.Context;

import com.vallemex.common.util.StringUtil;

public class AbstractService {
    String CNAME = this.getClass().getSimpleName();

    protected Context ctx = null;

    protected String rUrl = null;
    protected String result = null;
    /**
     * Copied from the static AuthService session once, when the object is constructed; later
     * logins do not update it.
     */
    protected String sessionId = AuthService.sessionId;
    protected String code = null;

    public String attachUrl(String subUrl) {
        return attachUrl(AuthService.appServerUrl, subUrl);
    }

    public String attachUrl(String url, String subUrl) {
        if ( StringUtil.isEmpty(url) || StringUtil.isEmpty(subUrl) ) return "";

        // Drop a trailing slash so the joined URL has only one separator
        url = (url.lastIndexOf("/") == url.length() -1) ? url.substring(0, url.length()-1) : url;
        return url.trim() + subUrl.trim();
    }
}
