/*
 * Reads a device identifier and checks connection state by network type. getDeviceId tries the
 * telephony identifier first and falls back to the secure ANDROID_ID setting when that is null or
 * throws. Every connection check goes through isNetworkConnected, and the wider helpers OR its
 * answers over the mobile, Wi-Fi and WiMAX types.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class NetUtil {
    public static String getDeviceId(Context context)
    {
        String deviceId = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telephonyManager.getDeviceId();
        }catch (Exception e)
        {
        }
        // Also reached when the telephony call threw, since deviceId then stays null; if both
        // sources fail, the method returns null.
        if(deviceId==null) {
            try {
                deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }
        }
        return deviceId;
    }

    public static boolean isNetworkConnected(Context pContext, int netType){
        ConnectivityManager connectivityManager  =  (ConnectivityManager)pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getNetworkInfo(netType);
        // A device without that network type yields null info, which counts as not connected.
        if(netInfo == null)
            return false;
        return netInfo.isConnectedOrConnecting();
    }

    public static boolean isInternetConnected(Context pContext){
        return isNetworkConnected(pContext, ConnectivityManager.TYPE_MOBILE) ||
                isNetworkConnected(pContext, ConnectivityManager.TYPE_WIFI) ||
                isNetworkConnected(pContext, ConnectivityManager.TYPE_WIMAX);
    }

    public static boolean is3GConnected(Context pContext){
        return isNetworkConnected(pContext, ConnectivityManager.TYPE_MOBILE) ||
                isNetworkConnected(pContext, ConnectivityManager.TYPE_WIMAX);
    }

    public static boolean hasNoWifi(Context pContext){
        return !isNetworkConnected(pContext, ConnectivityManager.TYPE_WIFI);
    }

}
