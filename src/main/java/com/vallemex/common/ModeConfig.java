/*
 * Global on/off flags read elsewhere: DEBUG is on and FLURRY is off.
 */
package com.vallemex.common;

public class ModeConfig {

    // Debug Mode
    public static final Boolean DEBUG = true;

    // FlurryMode
    public static final Boolean FLURRY = false;
}
