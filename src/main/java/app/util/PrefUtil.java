/*
 * Wraps SharedPreferences in static getters and setters over two private files: the one named by
 * DEF_PREF_NAME for general values and the one named by CONFIG_PREF_NAME for config values. Every
 * method looks its file up through getPref, and the Context-based setters edit one key and save it
 * at once. Default-file writes use apply, which saves in the background, while the config setters
 * use commit, which writes synchronously. Doubles have no native slot and are kept as strings.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtil {
    public static final String DEF_PREF_NAME = "Default";
    public static final String CONFIG_PREF_NAME = "Config";

    /**
     * Empties only the default file; config values survive.
     */
    public static void clearAll(Context context) {
        SharedPreferences pref = getPref(context, DEF_PREF_NAME);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * MODE_PRIVATE limits the file to the calling app.
     */
    public static SharedPreferences getPref(Context context, String prefName) {
        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    /**
     * Only stages the value; the caller must apply or commit the editor itself, or nothing is
     * saved.
     */
    public static void setStrValue(SharedPreferences.Editor editor, String name, String value) {
        editor.putString(name, value);
    }

    /**
     * apply updates the in-memory preferences immediately, so a later getStrValue in this process
     * sees the value before the disk write ends.
     */
    public static void setStrValue(Context context, String name, String value) {
        SharedPreferences pref = getPref(context, DEF_PREF_NAME);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(name, value);
        editor.apply();
    }

    public static void setIntValue(Context context, String name, int value) {
        SharedPreferences pref = getPref(context, DEF_PREF_NAME);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(name, value);
        editor.apply();
    }

    public static void setLongValue(Context context, String name, long value) {
        SharedPreferences pref = getPref(context, DEF_PREF_NAME);
        SharedPreferences.Editor editor = pref.edit();

        editor.putLong(name, value);
        editor.apply();
    }

    public static void setFloatValue(Context context, String name, float value) {
        SharedPreferences pref = getPref(context, DEF_PREF_NAME);
        SharedPreferences.Editor editor = pref.edit();

        editor.putFloat(name, value);
        editor.apply();
    }

    public static void setDoubleValue(Context context, String name, double value) {
        SharedPreferences pref = getPref(context, DEF_PREF_NAME);
        SharedPreferences.Editor editor = pref.edit();

        // Stored as text because preferences have no double type, so 2.5 becomes "2.5"; only
        // getDoubleValue reads it back.
        editor.putString(name, "" + value);
        editor.apply();
    }

    public static void setBoolValue(Context context, String name, boolean value) {
        SharedPreferences pref = getPref(context, DEF_PREF_NAME);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(name, value);
        editor.apply();
    }
    /**
     * If the key holds another type, getString throws, and the catch then returns defValue.
     */
    public static String getStrValue(Context context, String name, String defValue) {
        SharedPreferences pref = getPref(context, DEF_PREF_NAME);
        String info = defValue;
        try {
            info = pref.getString(name, defValue);
        } catch (Exception e) {
        }

        return info;
    }

    /**
     * Like getStrValue, this catches a type mismatch and returns defValue; the long, float and
     * boolean getters below do not.
     */
    public static int getIntValue(Context context, String name, int defValue) {
        SharedPreferences pref = getPref(context, DEF_PREF_NAME);
        int info = defValue;

        try {
            info = pref.getInt(name, defValue);
        } catch (Exception e) {
        }

        return info;

    }

    /**
     * No catch here: a key holding another type makes getLong throw ClassCastException.
     */
    public static long getLongValue(Context context, String name, long defValue) {
        SharedPreferences pref = getPref(context, DEF_PREF_NAME);
        return pref.getLong(name, defValue);
    }

    public static float getFloatValue(Context context, String name, float defValue) {
        SharedPreferences pref = getPref(context, DEF_PREF_NAME);
        return pref.getFloat(name, defValue);
    }

    /**
     * An absent key reads as the empty string and yields defValue; any other text goes to
     * Double.parseDouble, so "2.5" returns 2.5 and non-numeric text throws NumberFormatException.
     */
    public static double getDoubleValue(Context context, String name, double defValue) {
        SharedPreferences pref = getPref(context, DEF_PREF_NAME);
        String data = pref.getString(name, "");
        if (!data.equals("")) {
            return Double.parseDouble(data);
        }
        return defValue;
    }

    public static boolean getBoolValue(Context context, String name, boolean defValue) {
        SharedPreferences pref = getPref(context, DEF_PREF_NAME);
        return pref.getBoolean(name, defValue);
    }

    /**
     * Affects only the default file, whatever type the value had.
     */
    public static void removeValue(Context context, String name) {
        SharedPreferences pref = getPref(context, DEF_PREF_NAME);

        SharedPreferences.Editor editor = pref.edit();
        editor.remove(name);
        editor.apply();
    }

    /**
     * Reads the separate config file, so these keys never collide with those written by the
     * default-file setters.
     */
    public static String getConfigString(Context context, String key, String defaultValue){
        SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
        return pref.getString(key, defaultValue);
    }

    /**
     * commit blocks until the write finishes, so the value is on disk when this returns; commit's
     * boolean result is not passed back.
     */
    public static void setConfigString(Context context, String key, String value){
        SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key,value);
        editor.commit();

    }

    public static boolean getConfigBool(Context context, String key, boolean defaultValue){
        SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
        return pref.getBoolean(key, defaultValue);
    }

    public static void setConfigBool(Context context, String key, boolean value){
        SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key,value);
        editor.commit();

    }

    public static long getConfigLong(Context context, String key, long defaultValue){
        SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
        return pref.getLong(key, defaultValue);
    }

    public static void setConfigLong(Context context, String key, long value){
        SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key,value);
        editor.commit();

    }

    public static float getConfigFloat(Context context, String key, float defaultValue){
        SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
        return pref.getFloat(key, defaultValue);
    }

    public static void setConfigFloat(Context context, String key, float value){
        SharedPreferences pref = getPref(context, CONFIG_PREF_NAME);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(key,value);
        editor.commit();

    }
}
