/*
 * Answers connectivity questions through the system ConnectivityManager and finds this device's
 * first non-loopback IP address; a null Context makes each connectivity check return false.
 */
package com.vallemex.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class NetworkUtil {

	/**
	 * Returns null for a null Context, which the callers below check before using the result.
	 */
	static ConnectivityManager connectivityManager(Context ctx){
		if ( ctx == null ) return null;
		else return (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	/**
	 * True as soon as any known network is connected or still connecting, so a network that is
	 * only connecting already counts; no networks, or a null list, gives false.
	 */
	public static boolean isAvailable(Context ctx ){
		ConnectivityManager connectivity = connectivityManager(ctx);
		if ( connectivity == null ) return Boolean.FALSE;
		
		NetworkInfo[] info = connectivity.getAllNetworkInfo();
		if( info != null ) {
			for ( int i = 0; i < info.length; i++ ) {
				if( info[i].getState() == NetworkInfo.State.CONNECTED ||  info[i].getState() == NetworkInfo.State.CONNECTING  ) {
					return Boolean.TRUE;
						
				}
			}
		}
		else return Boolean.FALSE;
		
		return Boolean.FALSE;
	}
	
	/**
	 * Looks only at the Wi-Fi network, returning false when it is absent, and true when it is
	 * connected or connecting.
	 */
	public static boolean isWifiAvailable(Context ctx){
		boolean result = false;
		
		ConnectivityManager cm = connectivityManager(ctx);
        if ( cm != null ){
            NetworkInfo nInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            
            if ( nInfo != null ){
            	result = nInfo.isConnectedOrConnecting();
            }
        }
        
        return result;
	}
	
	/**
	 * Same test as isWifiAvailable, for the mobile data network.
	 */
	public static boolean isMobileAvailable(Context ctx){
		boolean result = false;
		
		ConnectivityManager cm = connectivityManager(ctx);
        if ( cm != null ){
            NetworkInfo nInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ( nInfo != null ){
            	result = nInfo.isConnectedOrConnecting();
            }
        }
        
        return result;
	}
	
	 
	@SuppressLint("DefaultLocale")
	public static String getIPAddress(boolean useIPv4) {
		String result = "";
		
		try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for ( NetworkInterface intf : interfaces ) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for ( InetAddress addr : addrs ) {
                    if ( !addr.isLoopbackAddress() ) {
                        // Upper-casing only changes the hex letters of IPv6 addresses and leaves
                        // IPv4 dotted text unchanged.
                        String sAddr = addr.getHostAddress().toUpperCase();
                        boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr); 
                        // IPv4 mode skips IPv6 addresses, and IPv6 mode skips IPv4 ones.
                        if ( useIPv4 ) {
                            if ( isIPv4 ){ 
                                return sAddr;
                            }
                        } else {
                            if ( !isIPv4 ) {
                                // strip the IPv6 zone index
                                int delim = sAddr.indexOf('%');
                                // For example "FE80::1%WLAN0" becomes "FE80::1", while an address
                                // without a '%' is returned unchanged.
                                sAddr = delim<0 ? sAddr : sAddr.substring(0, delim);
                                return sAddr;
                            }
                        }
                    }
                }
            }
        } catch ( Exception ex ){}
         
        return result; 
    } 
	 
}
