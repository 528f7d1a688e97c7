/*
 * Wraps ConnectivityManager and TelephonyManager, fetched once in the constructor, to answer
 * simple questions about the device's connection. GetArtSource uses isWiFiConnected to decide
 * whether a Wi-Fi-only update may use the network.
 */
package com.weltavo.fiveadvancedconfig.sync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

public class NetworkUtils {

    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;
    private Context context;

    public NetworkUtils(Context mContext){
        context = mContext;
        connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public boolean isWiFiConnected() {
        boolean ret = true;

        // Only the CONNECTED state counts, so a Wi-Fi network that is still connecting reports
        // false; a device without Wi-Fi network info also reports false.
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null) {
            ret = (wifi.getState() == State.CONNECTED);
        } else {
            ret = false;
        }

        return(ret);
    }

    public boolean isMobileConnected() {
        boolean ret = false;

        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null) {
            ret = (mobile.getState() == State.CONNECTED);
        }

        return(ret);
    }

    public int getMobileNetworkType() {
        // Returns 0 only for UMTS; every other network type, including other 3G and 4G types,
        // yields 1.
        int ret = 1;  // consider as 2G by default
        boolean is3G = (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_UMTS);
        if (is3G)
            ret = 0;
        return(ret);
    }

    public boolean isConnected() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network means the result is false.
        return((activeNetwork != null) ? activeNetwork.isConnected() : false);
    }

    public boolean isNetworkRoaming() {
        return(telephonyManager.isNetworkRoaming());
    }

    public boolean isDataConnectionOverNetworkRoaming() {
        // True only when roaming while Wi-Fi is not connected.
        return(isNetworkRoaming() && !isWiFiConnected());
    }

    public boolean isRadioOff() {
        ServiceState serviceState = telephonyManager.getServiceState();
        // Null where the device has no telephony service.
        int serviceStatus = ((serviceState != null) ? serviceState.getState() : ServiceState.STATE_OUT_OF_SERVICE);
        // A missing service state counts as out of service, so the method then reports false.
        return(serviceStatus == ServiceState.STATE_POWER_OFF);
    }



}
