/*
 * Gates debug output behind one static flag: init stores a default tag, either the package name or
 * a given string, along with the flag, and writeLog passes text to Log.d only while the flag is
 * true.
 */
package app.util;

import android.content.Context;
import android.util.Log;

public class Logger {
    /**
     * Tag for the one-argument writeLog; stays "Logger" until init runs.
     */
    static String defaultTag = "Logger";
    public static boolean canLog = true;
    public static String TAG_LIFECYCLE = "LifeCycle";
    public static String TAG_COMM = "Comm";
    public static String TAG_IAB = "IAB";

    public static void init(Context context, boolean canLogFlag){
        defaultTag = context.getPackageName();
        Logger.canLog = canLogFlag;
    }
    public static void init(String tag, boolean canLogFlag){
        defaultTag = tag;
        Logger.canLog = canLogFlag;
    }

    public static boolean canLog(){return canLog;}

    public static void writeLog(String tag,String log)
    {
        if(canLog)
        {
            Log.d(tag,  log);
        }
    }
    public static void writeLog(String log)
    {
        if(canLog)
        {
            Log.d(defaultTag,  log);
        }
    }

}
