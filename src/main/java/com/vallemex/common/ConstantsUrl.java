/*
 * Holds store constants: the market code and the store listing link for the tablet app.
 */
package com.vallemex.common;

public class ConstantsUrl {
    
    // 마켓정보
    public static final String MARKET = "PLAY";
    public static final String APP_URL = "https://play.google.com/store/apps/details?id=com.vallemex.tablet";
}
