package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class NetUtil {
    public static String getDeviceId(Context context)
    {
        String radioSerial = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId can throw SecurityException without the phone-state permission; the
            // exception is swallowed and ANDROID_ID is tried instead.
            radioSerial = telephonyManager.getDeviceId();
        }catch (Exception e)
        {
        }
        if(radioSerial==null) {
            try {
                radioSerial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
            }
        }
        // The result may still be null if both lookups fail.
        return radioSerial;
    }

    public static boolean isNetworkConnected(Context pContext, int netType){
        ConnectivityManager connec  =  (ConnectivityManager)pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null when the device has no such network type, for example no
        // WiMAX radio, and that counts as not connected.
        NetworkInfo netInfo = connec.getNetworkInfo(netType);
        if(netInfo == null)
            return false;
        // "Connecting" counts as connected, so true does not guarantee traffic will flow yet.
        return netInfo.isConnectedOrConnecting();
    }

    public static boolean isInternetConnected(Context pContext){
        return isNetworkConnected(pContext, ConnectivityManager.TYPE_MOBILE) ||
                isNetworkConnected(pContext, ConnectivityManager.TYPE_WIFI) ||
                isNetworkConnected(pContext, ConnectivityManager.TYPE_WIMAX);
    }

    public static boolean is3GConnected(Context pContext){
        // Mobile or WiMAX counts as cellular here.
        return isNetworkConnected(pContext, ConnectivityManager.TYPE_MOBILE) ||
                isNetworkConnected(pContext, ConnectivityManager.TYPE_WIMAX);
    }

    public static boolean hasNoWifi(Context pContext){
        return !isNetworkConnected(pContext, ConnectivityManager.TYPE_WIFI);
    }

}
