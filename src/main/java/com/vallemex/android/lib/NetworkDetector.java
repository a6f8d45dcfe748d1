/*
 * Answers connectivity questions for the device and finds a local IP address for it. Availability
 * checks go through a ConnectivityManager taken from a Context. Address lookup walks the Java
 * NetworkInterface list and picks the first non-loopback address of the wanted family.
 * getServerIpAddress ties both together: it asks ConnectivityManager whether wifi or ethernet is
 * connected, then reads the address of the matching interface, wlan0 before eth0. All members are
 * static and keep no state beyond a log tag.
 */
package com.vallemex.android.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vallemex.android.lib.str.StrUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkDetector {

    static final String CNAME = NetworkDetector.class.getSimpleName();

    /**
     * Throws on a null context. The is…Available checks and getConnectionType test ctx first, so
     * they return false or -1 instead of reaching this throw.
     */
    static ConnectivityManager connectivityManager(Context ctx) {
        if (ctx == null) {
            throw new NullPointerException("ctx is null");
        }
        return ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    public static boolean available(Context ctx) {
        // Every mapped type constant is non-negative, so any connected network counts, while -1
        // and Integer.MIN_VALUE both fail the test.
        return (0 <= getConnectionType(ctx));
    }

    // -1 without context or active network, Integer.MIN_VALUE when not connected
    static int getConnectionType(Context ctx) {
        int         connectionType = -1;
        if (null != ctx) {
            NetworkInfo nInfo = connectivityManager(ctx).getActiveNetworkInfo();

            if (null != nInfo) {
                if (nInfo.isConnected()) {
                    int  type = nInfo.getType();
                    // Wifi, ethernet, bluetooth and WiMAX keep their own constant; any other
                    // connected type is reported as TYPE_MOBILE.
                    connectionType =
                        ConnectivityManager.TYPE_WIFI == type ? 
                            ConnectivityManager.TYPE_WIFI : 
                        ConnectivityManager.TYPE_ETHERNET == type ? 
                            ConnectivityManager.TYPE_ETHERNET : 
                        ConnectivityManager.TYPE_BLUETOOTH == type ? 
                            ConnectivityManager.TYPE_BLUETOOTH : 
                        ConnectivityManager.TYPE_WIMAX == type ? 
                            ConnectivityManager.TYPE_WIMAX : 
                        ConnectivityManager.TYPE_MOBILE;
                } else {
                    // Marks an active network that is not connected, as distinct from having none;
                    // both values are negative, so available treats them alike.
                    connectionType = Integer.MIN_VALUE;
                }
            }
        }

        return (connectionType);
    }

    public static boolean canListening(Context ctx) {
        if (null == ctx) {
            throw new NullPointerException("ctx is null");
        }

        // Only wifi and ethernet count, so a device on mobile data alone gives false. Unlike the
        // checks it calls, this method throws on a null context.
        return (isWifiAvailable(ctx) || isEthernetAvailable(ctx));
    }

    public static boolean isWifiAvailable(Context ctx) {
        boolean bvalue = Boolean.FALSE;

        if (null != ctx) {
            ConnectivityManager cm = connectivityManager(ctx);
            if (null != cm) {
                // A null NetworkInfo for the type is treated as not connected.
                NetworkInfo nInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                bvalue = null != nInfo ? nInfo.isConnected() : Boolean.FALSE;
            }
        }
        return (bvalue);
    }

    public static boolean isEthernetAvailable(Context ctx) {
        boolean bvalue = Boolean.FALSE;

        if (null != ctx) {
            ConnectivityManager cm = connectivityManager(ctx);

            if (null != cm) {
                NetworkInfo nInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
                bvalue = null != nInfo ? nInfo.isConnected() : Boolean.FALSE;
            }
        }
        return (bvalue);
    }

    public static boolean isMobileAvailable(Context ctx) {
        boolean bvalue = Boolean.FALSE;

        if (null != ctx) {
            ConnectivityManager cm = connectivityManager(ctx);

            if (null != cm) {
                // Tries TYPE_MOBILE, then the DUN, HIPRI, MMS and SUPL variants, and uses the
                // connected flag of the first type that returns a NetworkInfo. Later types are not
                // consulted even when that first one is disconnected.
                NetworkInfo nInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (null != nInfo) {
                    bvalue = nInfo.isConnected();
                } else {
                    nInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_DUN);
                    if (null != nInfo) {
                        bvalue = nInfo.isConnected();
                    } else {
                        nInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_HIPRI);
                        if (null != nInfo) {
                            bvalue = nInfo.isConnected();
                        } else {
                            nInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_MMS);
                            if (null != nInfo) {
                                bvalue = nInfo.isConnected();
                            } else {
                                nInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE_SUPL);
                                if (null != nInfo) {
                                    bvalue = nInfo.isConnected();
                                }
                            }
                        }
                    }
                }
            }
        }
        return (bvalue);
    }

    // local IP
    static String wifiIPAddress(Context ctx, ConnectivityManager cm) {
        String      ips = null;
        // Only a connected wifi network leads to reading the wlan0 interface; otherwise null is
        // returned. getIPAddress itself yields an empty string when wlan0 has no IPv4 address.
        NetworkInfo nInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (null != nInfo && nInfo.isConnected()) {

            ips = getIPAddress(true, "wlan0");
        }

        return (ips);
    }

    static String ethIPAddress(Context ctx, ConnectivityManager cm) {
        String      ips = null;
        NetworkInfo nInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

        if (null != nInfo && nInfo.isConnected()) {
            // The ethernet address is read from the interface named eth0, IPv4 only.
            ips = getIPAddress(true, "eth0");
        }

        return (ips);
    }

    /**
     * Wifi wins over ethernet. When StrUtil.isEmpty rejects both results, a ZException is thrown
     * rather than an empty result being returned.
     */
    public static String getServerIpAddress(Context ctx) throws Exception {
        if (null == ctx) {
            throw new ZException("ctx is null");
        }

        ConnectivityManager cm = connectivityManager(ctx);
        if (null == cm) {
            throw new ZException("connectivityManager(ctx) is null");
        }

        String      ips = wifiIPAddress(ctx, cm);
        if (StrUtil.isEmpty(ips)) {
            ips = ethIPAddress(ctx, cm);

            if (StrUtil.isEmpty(ips)) {
                throw new ZException("network is unuseable");
            }
        }

        return (ips);
    }

    static String formatIp(int ip) throws Exception {
        // Shifts bind tighter than &, so each term isolates one byte, lowest first: 0x0100A8C0
        // gives 192.168.0.1.
        return (String.format("%d.%d.%d.%d", 
                    (ip & 0xff), 
                    (ip >> 8 & 0xff), 
                    (ip >> 16 & 0xff), 
                    (ip >> 24 & 0xff)));
    }

    /**
     * Returns the first non-loopback address of the asked family across all interfaces, in
     * enumeration order. No match, or any exception such as a null interface list, gives an empty
     * string.
     */
    public static String getIPAddress(boolean useIPv4) {
        String ips = "";

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                ZLog.d("IP : " +intf.getName());

                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        // Upper-casing only changes IPv6 hex digits and zone names: fe80::1%wlan0
                        // becomes FE80::1%WLAN0, and the zone is then cut to give FE80::1.
                        String address = addr.getHostAddress().toUpperCase();
                        ZLog.d("ip address : " +address);
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(address); 
                        if (useIPv4) {
                            if (isIPv4) {
                                return (address);
                            }
                        } else {
                            if (!isIPv4) {
                                int delim = address.indexOf('%'); // drop ip6 zone suffix
                                return (delim<0 ? address : address.substring(0, delim));
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { }

        return (ips);
    }

    public static String getIPAddress(boolean useIPv4, String type) {
        String ips = "";

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                // Same selection as the overload above, but only interfaces whose name equals type
                // ignoring case are searched, so "WLAN0" also matches wlan0.
                if (intf.getName().equalsIgnoreCase(type)) {
                    ZLog.d("IP : " +intf.getName());

                    List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                    for (InetAddress addr : addrs) {
                        if (!addr.isLoopbackAddress()) {
                            String address = addr.getHostAddress().toUpperCase();
                            ZLog.d("ip address : " +address);
                            boolean isIPv4 = InetAddressUtils.isIPv4Address(address); 
                            if (useIPv4) {
                                if (isIPv4) {
                                    return (address);
                                }
                            } else {
                                if (!isIPv4) {
                                    int delim = address.indexOf('%'); // drop ip6 zone suffix
                                    return (delim<0 ? address : address.substring(0, delim));
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { }

        return (ips);
    }
}
