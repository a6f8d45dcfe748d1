/*
 * Derives a device identifier by concatenating the Android ID with the wifi MAC address and
 * hashing the result with SHA-512 into upper-case hex. bytesToHex does the hex step and can also
 * be used on its own.
 */
package com.vallemex.android.lib;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.MessageDigest;

public class UUIDGenerator {
    static String     CNAME = UUIDGenerator.class.getSimpleName();

    public static String bytesToHex(byte[] bytes) {
        return (bytesToHex(bytes, 0, bytes.length));
    }

    public static String bytesToHex(byte[] bytes, int index, int length) {
        StringBuilder       buf = new StringBuilder();

        // The bounds stop at the array end without error and produce nothing for a negative index,
        // so bytesToHex(b, 2, 10) on a 4-byte array yields just 4 hex characters.
        for (int i = index; 0 <= i && i < index+length && i<bytes.length; i++) {
            // The byte is sign-extended before the shift, but the mask keeps only bits 4 to 7. For
            // 0xAF, msb is 10, which maps to 'A' via 10-0x0A+0x41, and lsb is 15, which gives 'F'.
            byte    msb = (byte) ((bytes[i] >>> 4) & 0x0F);
            byte    lsb = (byte) (bytes[i] & 0x0F);

            buf
                .append((char) (0 <= msb && msb<=9 ? msb+0x30 : msb-0x0A+0x41))
                .append((char) (0 <= lsb && lsb<=9 ? lsb+0x30 : lsb-0x0A+0x41));
        }

        return (buf.toString());
    }

    public static String generate(Context ctx) {
        String          uid = "";
        String          uuid;
        uuid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (!TextUtils.isEmpty(uuid)) {
            uid += uuid;
        }

        WifiManager     wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

        if (wm != null) {
            uuid = wm.getConnectionInfo().getMacAddress();
            uid += uuid;
        }

        if (!TextUtils.isEmpty(uid)) {
            try {
                byte[] bytes = uid.getBytes("UTF-8");
                MessageDigest md = MessageDigest.getInstance("SHA-512");
                md.update(bytes);
                // A 64-byte digest becomes a 128-character hex string. If hashing fails, the raw
                // concatenation with colons stripped is returned instead. With neither ID nor MAC
                // the result is the literal dummy.
                bytes = md.digest();

                uuid = bytesToHex(bytes);
            } catch (Exception e) {
                ZLog.e(ZStackTracer.toString(e));
                uuid = uid.replaceAll(":", "");
            }
        } else {
            uuid = "dummy";
        }

        return (uuid);
    }
}
