/*
 * Holds the login state in static fields shared by every instance, and sends requests to the auth
 * server for login, signup, password reset, version checks and logout. When the in-memory state is
 * empty, the getters call isLogined(ctx), which restores it from SharedPreferences, where the
 * values are stored Base64-encoded. They throw if the value is still empty. The instance methods
 * build the URL into the inherited rUrl, post form parameters and return the raw response body
 * without parsing it.
 */
package com.vallemex.tablet.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.vallemex.common.Constants;
import com.vallemex.common.util.Base64Util;
import com.vallemex.common.util.ConvertUtil;
import com.vallemex.common.util.DeviceUtil;
import com.vallemex.common.util.JsonUtil;
import com.vallemex.common.util.PrefsUtil;
import com.vallemex.common.util.StringUtil;
import com.vallemex.common.util.WebClient;
import com.vallemex.common.util.ValleMexException;
import com.vallemex.tablet.vo.SignupVO;
import com.vallemex.tablet.vo.VersionInfoVO;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AuthService extends AbstractService {
    /**
     * Used as the default account type and for the case-insensitive freemium comparison.
     */
    static final String FREEMIUM = "FREEMIUM";
    static String CNAME = AuthService.class.getSimpleName();
    public static String ERROR_AUTH_INFO = "Authentication Info was expired!";

    public static String userId = "";
    /**
     * Hides the inherited instance field, so an unqualified sessionId in this class means this
     * static value.
     */
    public static String sessionId = "";
    public static String appServerUrl = "";
    private static String accountType = "";
    
    public static String thumbnailServerUrl = "";

    private AuthService() {
    }

    public static AuthService newInstance() {
        return new AuthService();
    }

    /**
     * The result of isLogined(ctx) is ignored here; the empty check decides. Because isLogined()
     * checks only the session and server URL, this can still throw when those are set but userId
     * is empty.
     */
    public static String getUserId(Context ctx) throws ValleMexException {
        if ( !isLogined() ) isLogined(ctx);
        if ( StringUtil.isEmpty(userId) ) throw new ValleMexException("User ID is empty");

        return userId;
    }
    
    public static String getSessionId(Context ctx) throws ValleMexException {
        if ( !isLogined() ) isLogined(ctx);
        if ( StringUtil.isEmpty(sessionId) ) throw new ValleMexException("Session ID is empty");

        return sessionId;
    }

    public static String getAppServerUrl(Context ctx) throws ValleMexException {
        if ( !isLogined() ) isLogined(ctx);
        if ( StringUtil.isEmpty(appServerUrl) ) throw new ValleMexException("AppServerUrl ID is empty");

        return appServerUrl;
    }

    /**
     * Returns the in-memory value, whereas getAccountType(Context) reads preferences.
     */
    public static String getAccountType() {
        return accountType;
    }

    public static void setAccountType(String accountType) {
        AuthService.accountType = accountType;
    }



    /**
     * All or nothing: if any argument is empty, all four fields stay unchanged, so an incomplete
     * record never partly overwrites the state.
     */
    public static void setAuthInfo ( String userId, String sessionId, String appServerUrl, String accountType) {
        if (
            !StringUtil.isEmpty(userId) && !StringUtil.isEmpty(sessionId)
                && !StringUtil.isEmpty(appServerUrl) && !StringUtil.isEmpty(accountType)
        ) {
            AuthService.userId = userId;
            AuthService.sessionId = sessionId;
            AuthService.appServerUrl = appServerUrl;
            AuthService.accountType = accountType;
        }
    }

    /**
     * Clears memory only; the stored preferences stay, so isLogined(ctx) can restore the state
     * again.
     */
    public static void removeAuthInfo() {
        AuthService.userId = "";
        AuthService.sessionId = "";
        AuthService.appServerUrl = "";
        AuthService.accountType = "";
        
        AuthService.thumbnailServerUrl = "";
    }

    /**
     * Also deletes the stored keys, including the passcode lock and the app version, so nothing
     * can be restored afterwards.
     */
    public static void removeAuthInfo(Context c) {
        removeAuthInfo();

        // Remove SharedPreferences
        PrefsUtil.remove(c, "vallemex_session_id");
        PrefsUtil.remove(c, "vallemex_passcode_lock");

        PrefsUtil.remove(c, "vallemex_username");
        PrefsUtil.remove(c, "vallemex_server_url");
        PrefsUtil.remove(c, "vallemex_account_type");
        
        PrefsUtil.remove(c, "vallemex_app_version");
        
        PrefsUtil.remove(c, "vallemex_thumbnail_server_url");
    }

    /**
     * userId and accountType are not checked.
     */
    public static boolean isLogined() {
        return !StringUtil.isEmpty(sessionId) && !StringUtil.isEmpty(appServerUrl);
    }

    /**
     * The stored account type is not checked here, but setAuthInfo needs it. If it is missing,
     * loadAuthInfo changes nothing and the result stays false.
     */
    public static boolean isLogined(Context ctx) {
        boolean result = false;
        if ( isLogined() ) {
            result = true;

        } else {
            SharedPreferences p = PrefsUtil.getSharedPreference(ctx);

            String session = p.getString("vallemex_session_id", "");
            String username = p.getString("vallemex_username", "");
            String serverUrl = p.getString("vallemex_server_url", "");

            if (!StringUtil.isEmpty(session) && !StringUtil.isEmpty(username) && !StringUtil.isEmpty(serverUrl)) {
                loadAuthInfo(ctx);

                result = isLogined();
            }
        }

        return result;
    }

    /**
     * Each value is Base64-decoded. If any decode throws, the exception is swallowed before
     * setAuthInfo runs, so no field is set.
     */
    public static void loadAuthInfo(Context ctx) {
        SharedPreferences p = PrefsUtil.getSharedPreference(ctx);

        try {
            setAuthInfo(
                    Base64Util.decode(p.getString("vallemex_username", "")),
                    Base64Util.decode(p.getString("vallemex_session_id", "")),
                    Base64Util.decode(p.getString("vallemex_server_url", "")),
                    Base64Util.decode(p.getString("vallemex_account_type", ""))
            );
        } catch (Exception e) { }
    }

    /**
     * Defaults to true, and any exception leaves it true. For example, a stored "Premium"
     * lowercases to "premium", does not match "freemium", and gives false.
     */
    public static boolean isFreeMium(Context ctx) {
        boolean result = true;
        try {
            String freemium = FREEMIUM;
            String current = AuthService.getAccountType(ctx).toLowerCase();

            if ( !freemium.toLowerCase().equals(current) ) result = false;
        } catch (Exception e) { }

        return result;
    }

    /**
     * Reads preferences, not the static field. A null context or a failed decode yields FREEMIUM.
     */
    public static String getAccountType(Context ctx) {
        String result = FREEMIUM;
        try {
            result = (ctx == null) ? FREEMIUM : Base64Util.decode(PrefsUtil.get(ctx, "vallemex_account_type"));
        } catch (UnsupportedEncodingException e) { }
        return result;
    }

    /**
     * The device value is the device login info plus ":ANCN". The application keyword comes from
     * preferences, with a built-in default.
     */
    public String login(Context ctx, String id, String pw, int timeout) throws Exception {
        if (StringUtil.isEmpty(Constants.authServerUrl())) throw new ValleMexException("url is null");

        // Overwrites the inherited rUrl, so it holds whichever request this instance made last.
        rUrl = super.attachUrl(Constants.authServerUrl(), "/login/mobile/login");

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("username", id));
        params.add(new BasicNameValuePair("password", pw));
        params.add(new BasicNameValuePair("device", DeviceUtil.createLoginInfo(ctx) + ":ANCN"));
        params.add(new BasicNameValuePair("application_keyword", PrefsUtil.get(ctx, "vallemex_app_name_api", "ANMOBILECLOUDNAVIGATOR")));

        return WebClient.post(ctx, rUrl, params, timeout);
    }

    public String resetPassword(Context ctx, String email, int timeout) throws Exception {
        if (StringUtil.isEmpty(Constants.authServerUrl())) throw new ValleMexException("url is null");

        rUrl = super.attachUrl(Constants.authServerUrl(), "/mobile/resetPassword");

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));

        return WebClient.post(ctx, rUrl, params, timeout);
    }

    /**
     * The local rUrl and result shadow the inherited fields, so this call leaves them unchanged.
     * Both query values are URL-encoded.
     */
    public VersionInfoVO getVersionInfo(Context ctx, String appName, String version) throws Exception {
        if (StringUtil.isEmpty(Constants.authServerUrl())) throw new ValleMexException("url is null");

        String rUrl = super.attachUrl(Constants.authServerUrl(), "/login/mobile/validateApplicationVersion");
        rUrl = rUrl + "?version=" + ConvertUtil.encodeUrl(version) + "&application_name=" + ConvertUtil.encodeUrl(appName);

        // Uses a fixed 30000 timeout, where login and password reset take it as a parameter.
        String result = WebClient.get(ctx, rUrl, "dummy", 30000);

        VersionInfoVO vo;

        // An empty response gives a blank VO. Otherwise only the keys present in the JSON are
        // copied, and missing ones keep the VO's defaults.
        if (StringUtil.isEmpty(result)) {

            vo = new VersionInfoVO();

        } else {
            JSONObject root = JsonUtil.jsonObject(result);

            vo = VersionInfoVO.newInstance();

            if ( root.has("code") ) vo.code = root.getString("code");
            if ( root.has("action_keyword") ) vo.action = root.getString("action_keyword");
            if ( root.has("message_text") ) vo.message = root.getString("message_text");
        }

        return vo;
    }

    public String loginUsingFacebook(Context ctx, String accessToken, int timeout) throws Exception {
        if (StringUtil.isEmpty(Constants.authServerUrl())) throw new ValleMexException("url is null");

        rUrl = super.attachUrl(Constants.authServerUrl(), "/login/mobile/fbTokenLogin");

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", accessToken));
        params.add(new BasicNameValuePair("device", DeviceUtil.createLoginInfo(ctx) + ":ANCN"));
        params.add(new BasicNameValuePair("application_keyword", PrefsUtil.get(ctx, "vallemex_app_name_api", "ANMOBILECLOUDNAVIGATOR")));

        return WebClient.post(ctx, rUrl, params, timeout);
    }

    /**
     * vo.id is sent as the email, and the device type is fixed to the tablet value.
     */
    public String signup(Context ctx, SignupVO vo) throws Exception {
        if (vo == null || StringUtil.isEmpty(Constants.authServerUrl()))
            throw new ValleMexException("SignupVO or AuthServerUrl is null...");

        rUrl = super.attachUrl(Constants.authServerUrl(), "/login/mobile/createUser");

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", vo.id));
        params.add(new BasicNameValuePair("password", vo.pw));
        params.add(new BasicNameValuePair("accountType", vo.accountType));
        params.add(new BasicNameValuePair("deviceType", "AD_TABLET"));

        return WebClient.post(ctx, rUrl, params, 30000);
    }

    /**
     * The account type is always FREEMIUM and autoLogin is sent as false, so the response does not
     * log the user in.
     */
    public String signupUsingFacebook(Context ctx, String accessToken) throws Exception {
        if (StringUtil.isEmpty(Constants.authServerUrl()) || StringUtil.isEmpty(accessToken))
            throw new ValleMexException("SignupVO or Facebook AccessToken is null...");

        rUrl = super.attachUrl(Constants.authServerUrl(), "/login/mobile/fbTokenCreateUser");

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("autoLogin", "false"));
        params.add(new BasicNameValuePair("token", accessToken));
        params.add(new BasicNameValuePair("accountType", FREEMIUM));
        params.add(new BasicNameValuePair("deviceType", "AD_TABLET"));

        return WebClient.post(ctx, rUrl, params, 30000);
    }

    /**
     * The guard checks the auth server URL, but the request goes to appServerUrl with the current
     * static session ID. Local auth state is not cleared here. It returns true whenever the post
     * does not throw, and the response is discarded.
     */
    public boolean logout(Context ctx) throws Exception {
        if (StringUtil.isEmpty(Constants.authServerUrl()))
            throw new ValleMexException("SignupVO or AuthServerUrl is null...");

        String url = super.attachUrl(AuthService.appServerUrl, "/mobile/logout");

        WebClient.post(ctx, url, AuthService.sessionId);

        return true;
    }
}
