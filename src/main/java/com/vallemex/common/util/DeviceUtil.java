/*
 * Builds device identifiers and reads screen density. The login string joins a device id,
 * manufacturer, model and OS release with underscores. The id is ANDROID_ID when present,
 * otherwise a digit string derived from Build field lengths. The density helpers map the display
 * density to a bucket name or truncate it to an integer.
 */
package com.vallemex.common.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

public class DeviceUtil {

    /**
     * 
     * 디바이스별 로그인 정보로 생성한다.
     * DeviceID_제조사_모델_OS버전
     * 
     * @param c
     * @return
     */
    public static String createLoginInfo(Context c) {
        // Format is id_manufacturer_model_release.
        String info = createDeviceUniqueID(c) + "_";
        info += Build.MANUFACTURER + "_";
        info += Build.MODEL + "_";
        info += Build.VERSION.RELEASE;

        return info;
    }

    /**
     * 
     * 각 단체 디바이스 정보를 가져오는 메소드
     * 
     * @param c android.content.Context
     * @return java.lang.String device unique id.
     */
    private static String createDeviceUniqueID(Context c) {
        String uuid = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);

        // 1. androidID가 있을 경우는 androidID 로저장
        if (StringUtil.isEmpty(uuid)) {
            // 2. androidID는 null 일 경우 mac address or imei...
            String imei = createImei();

            if (StringUtil.isEmpty(imei) == false) {
                uuid = imei;
            } else {
                // imei 가 null인 경우 wifi Mac 주소
                final WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    final WifiInfo wi = wm.getConnectionInfo();
                    String macAddress = wi.getMacAddress();

                    uuid = macAddress;
                } else {
                    uuid = "dummy";
                }
            }
        }

        return uuid;
    }

    public static String createDeviceName() {
        String deviceName = "";

        if (StringUtil.isEmpty(Build.MODEL) == false) {
            deviceName = Build.MODEL;
        }

        if (StringUtil.isEmpty(Build.MANUFACTURER) == false) {
            // The manufacturer is appended only when the model is longer than one character, e.g.
            // model X1 and maker M give X1_M, followed by an underscore and the digit string.
            if (deviceName.length() > 1) {
                deviceName += "_" + Build.MANUFACTURER;
            }
        }

        if (deviceName.length() > 1) {
            deviceName += "_" + createImei();
        } else {
            deviceName = createImei();

            if (StringUtil.isEmpty(deviceName)) {
                deviceName = "mobile_device";
            }
        }

        return deviceName;
    }

    /**
     * Because the first operand is a String, each term is appended rather than summed: 35 followed
     * by the last digit of each of 13 Build field lengths gives 15 digits, e.g. a BOARD of length
     * 12 contributes 2. Identical builds therefore produce identical values.
     */
    private static String createImei() {
        // 빌드 정보를 가지고 imei로 쓴다.(35로 시작하는 값은 호환이 된다 함.!!)
        String imei = "35" +

        Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +

        Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +

        Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 +

        Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 +

        Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 +

        Build.TAGS.length() % 10 + Build.TYPE.length() % 10 +

        Build.USER.length() % 10;

        return imei;
    }

    public static String getDensityName(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Checked from the highest threshold down, so 2.625 maps to xhdpi and anything below 1.0
        // maps to ldpi.
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    public static int getDensityValue(Context context) {
        // Truncates toward zero: 1.5 gives 1 and 0.75 gives 0.
        return (int) context.getResources().getDisplayMetrics().density;
    }
}
