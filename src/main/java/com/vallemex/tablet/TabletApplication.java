/*
 * Application object for the tablet app. At startup it replaces the default font families and
 * starts Crashlytics and Flurry. It keeps per-user serialized lists of collections and shares in
 * preferences, under keys prefixed with the current user id. It also holds a few process-wide
 * flags and a shared adapter that screens can read and set through its getters and setters.
 */
package com.vallemex.tablet;

import android.app.Application;
import android.content.res.Configuration;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.vallemex.common.util.ExceptionUtil;
import com.vallemex.common.util.Logger;
import com.vallemex.common.util.ObjectSerializer;
import com.vallemex.common.util.PrefsUtil;
import com.vallemex.common.wz.FontsReflector;
import com.vallemex.tablet.adapter.SharedAdapter;
import com.vallemex.tablet.logic.AuthService;
import com.vallemex.tablet.vo.CollectionVO;
import com.vallemex.tablet.vo.SharedVO;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class TabletApplication extends Application {
	/**
	 * Log tag used by the methods below.
	 */
	static String CNAME = TabletApplication.class.getSimpleName();
	private boolean isFlurryLoad = false;
	private SharedAdapter sharedAdapter;
	private boolean isLoadWidisk = false;
	
	/**
	 * Reads the serialized collections string under "<userId>_collections". It returns an empty
	 * string when nothing is stored or when any exception occurs.
	 */
	public String getCollections() {
		String result = "";
		
		try {
			result = PrefsUtil.get(this, AuthService.getUserId(this) + "_collections", "");
		} catch(Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}
			
		return result;
	}
	
	/**
	 * A null list is ignored and nothing is written. Otherwise the list is serialized to a string
	 * and stored under the user's key, and failures are only logged.
	 */
	public void setCollections(ArrayList<CollectionVO> collections) {
		if(collections != null) {
			try { 
				String v = ObjectSerializer.serialize(collections);
				boolean result = PrefsUtil.add(this, AuthService.getUserId(this) + "_collections", v);
				Logger.d(CNAME, "SetCollection result is " + result);
			} catch (Exception e) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
	}
	
	public String getShares() {
		String result = "";
		
		try {
			// Same per-user scheme as collections, using the "<userId>_shares" key.
			result = PrefsUtil.get(this, AuthService.getUserId(this) + "_shares", "");
		} catch(Exception e) {
			Logger.e(CNAME, ExceptionUtil.exception(e));
		}
			
		return result;
	}
	
	public void setShares(ArrayList<SharedVO> shares) {
		if(shares != null) {
			try {
				String v = ObjectSerializer.serialize(shares);
				// Unlike setCollections, the result of the add is not checked or logged.
				PrefsUtil.add(this, AuthService.getUserId(this) + "_shares", v);
			} catch (Exception e) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
	}
	
	@Override
	public void onCreate() {
		// 폰트 적용하는 코드
		FontsReflector.setDefaultFont(this, "DEFAULT", "Roboto-Light.ttf");
		FontsReflector.setDefaultFont(this, "DEFAULT_BOLD", "Roboto-Condensed.ttf");
		FontsReflector.setDefaultFont(this, "MONOSPACE", "Roboto-Condensed.ttf");
		FontsReflector.setDefaultFont(this, "SANS_SERIF", "Roboto-Light.ttf");
		FontsReflector.setDefaultFont(this, "SERIF", "Roboto-Light.ttf");
		
		super.onCreate();
		
		// Set up Crashlytics
	    Fabric.with(this, new Crashlytics());
	    
	    FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
		
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	} 

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		try 
		{
			// Requests a garbage collection on low memory, and any exception from it is ignored.
			System.gc();
		} 
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Plain flags and the adapter kept in the Application instance, so they last as long as the
	 * process and are shared by every screen that reads them.
	 */
	public boolean isFlurryLoad() {
		return isFlurryLoad;
	}

	public void setFlurryLoad(boolean isFlurryLoad) {
		this.isFlurryLoad = isFlurryLoad;
	}

	public SharedAdapter getSharedAdapter() {
		return sharedAdapter;
	}

	public void setSharedAdapter(SharedAdapter sharedAdapter) {
		this.sharedAdapter = sharedAdapter;
	}

	public boolean isLoadWidisk() {
		return isLoadWidisk;
	}

	public void setLoadWidisk(boolean isLoadWidisk) {
		this.isLoadWidisk = isLoadWidisk;
	}
	
}
