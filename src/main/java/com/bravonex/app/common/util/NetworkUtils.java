/*
 * Reports whether the device has network connectivity, either by checking the mobile and Wi-Fi
 * network types in turn or by asking for the active network. A missing ConnectivityManager or an
 * exception from a query is reported as false instead of being thrown.
 */
package com.bravonex.app.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

public class NetworkUtils {
	
	/**
	 * If the current mobile network or wifi network is available
	 */
	public static boolean isNetworkConnected(Context context) {
    	// The context must be non-null here; only isActiveNetworkAvailable checks for null.
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	if(cm == null) {
    		return false;
    	}
    	try {
        	NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        	if(mobileInfo != null){
        		State state = mobileInfo.getState();
        		// CONNECTING also counts, so true can be returned before the link carries traffic.
        		if(state ==  State.CONNECTED || state == State.CONNECTING) {
        			return true;
        		}
        	}
    	} catch(Exception e) {}
    	try {
    		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    		if(wifiInfo != null){
    			State state = wifiInfo.getState();
    			if(state == State.CONNECTED || state == State.CONNECTING) {
    				return true;
    			}
    		}	
    	} catch(Exception e) {}
        return false;
    }

	/**
	 * If the current network is available
	 */
	public static boolean isActiveNetworkAvailable(Context context){
		if(context != null) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(cm != null) {
				try {
					// Uses isAvailable of whatever network the system reports as active; with no
					// active network the result is false.
					if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()){
						return true;
					}
				} catch(Exception e){}
			}
		}
		return false;
	}
}
