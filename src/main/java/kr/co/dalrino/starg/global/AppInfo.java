/*
 * Holds app-wide shared state behind one lazily created instance: the application context, a
 * device token kept in config preferences, Google Analytics trackers cached per tracker name, and
 * alarm notifications keyed by category. init must run first, because every other member reads
 * applicationContext, and init also reloads the category-to-alarm map from NotiIds.dat. Scheduling
 * a notification assigns the next serial number as the PendingIntent request code and stores it
 * under its category. Cancelling looks that number up to rebuild a matching PendingIntent. Saved
 * instance state is handed to MyProfile.
 */
package kr.co.dalrino.starg.global;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import app.util.FileUtil;
import app.util.Logger;
import app.util.PrefUtil;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kr.co.dalrino.starg.R;

/*
 많이 사용되는 객체들입니다.
 */

public class AppInfo
{
    /**
     * Selects which tracking-id string resource getTracker loads; each name gets its own cached
     * Tracker.
     */
    public enum TrackerName
    {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    static AppInfo instance = null;

    /**
     * Creates the single instance on first call, without any locking.
     */
    public static AppInfo getInstance()
    {
        if( instance == null )
            instance = new AppInfo();
        return instance;
    }

    public void saveInstanceState( Bundle bundle )
    {
        Logger.writeLog( Logger.TAG_LIFECYCLE, "Save Global Instance State" );
        MyProfile.getInstance().saveInstanceState( bundle );
    }

    /**
     * A null bundle, as on a fresh start with no saved state, is ignored rather than passed to
     * MyProfile.
     */
    public void restoreInstanceState( Bundle bundle )
    {
        if( bundle == null ) return;

        Logger.writeLog( Logger.TAG_LIFECYCLE, "Restore Global Instance State" );
        MyProfile.getInstance().restoreInstanceState( bundle );
    }

    Context applicationContext;
    /**
     * The token is null when none was ever saved. The alarm map is reloaded here, so notification
     * calls made before init find no prior alarms and have no file path.
     */
    public void init( Context context )
    {
        applicationContext = context;
        MyProfile.getInstance().init( context );
        deviceToken = PrefUtil.getConfigString( applicationContext, "deviceToken", null );

        readNotiIds();
    }

    public Context getContext()
    {
        return applicationContext;
    }

    public float getDensity()
    {
        return applicationContext.getResources().getDisplayMetrics().density;
    }

    /**
     * The density factor converts between units: at density 2.0, 16 dp gives 32 px, and
     * PixelToDP(32) gives back 16.
     */
    public float DPToPixel( float dp )
    {
        return applicationContext.getResources().getDisplayMetrics().density * dp;
    }

    public float PixelToDP( float pixel )
    {
        return pixel / applicationContext.getResources().getDisplayMetrics().density;
    }

    String deviceToken;

    /**
     * The token is written to config preferences so that init restores it in the next process.
     */
    public void setDeviceToken( String token )
    {
        deviceToken = token;
        PrefUtil.setConfigString( applicationContext, "deviceToken", deviceToken );
    }

    public String getDeviceToken()
    {
        return deviceToken;
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    /**
     * Gets the {@link Tracker} for the given tracker name, creating it on first use.
     */
    synchronized public Tracker getTracker( TrackerName trackerName )
    {
        // Each tracker is built once on its first request and reused afterwards; the method is
        // synchronized so that two first calls cannot build two trackers for one name.
        if( !mTrackers.containsKey( trackerName ) )
        {
            int resId = R.string.ga_app_trackingId;
            if( trackerName.equals(TrackerName.APP_TRACKER) )
                resId = R.string.ga_app_trackingId;
            else if( trackerName.equals(TrackerName.GLOBAL_TRACKER) )
                resId = R.string.ga_global_trackingId;
            else
                resId = R.string.ga_ecommerce_trackingId;

            String trackingId = AppInfo.getInstance().getContext().getString( resId );
            GoogleAnalytics analytics = GoogleAnalytics.getInstance( applicationContext );
            Tracker t = analytics.newTracker( trackingId );

            t.enableAdvertisingIdCollection( true );

            mTrackers.put( trackerName, t );
        }
        return mTrackers.get( trackerName );
    }

    // 버전 정보
    public String getVersionName()
    {
        // Stays "0" when the package lookup throws.
        String appVersion = "0";

        try
        {
            PackageInfo pInfo = applicationContext.getPackageManager().getPackageInfo( applicationContext.getPackageName(), 0 );
            appVersion = pInfo.versionName;
        }
        catch( Throwable e )
        {
            e.printStackTrace();
        }

        return appVersion;
    }

    public boolean isRunningProcess()
    {
        ActivityManager manager = (ActivityManager)applicationContext.getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
        ActivityManager.RunningAppProcessInfo info = list.get( 0 );

        return info.processName.equals( applicationContext.getPackageName() );
    }

    /**
     * Held in memory only; init does not restore it, so it starts false in each process.
     */
    boolean lifeCharge = false;
    public void setLifeCharge( boolean value )
    {
        lifeCharge = value;
    }
    public boolean isLifeCharge()
    {
        return lifeCharge;
    }

    // 입력되는 카테고리의 값과 millisecond의 값으로 알람을 설정한다.
    int notiSerial = 0;
    /**
     * Maps each category to the request code of its pending alarm, and notiSerial is the last code
     * handed out. Both are written to NotiIds.dat so a cancel after a restart can rebuild the same
     * PendingIntent.
     */
    HashMap<String, Integer> notiIds = new HashMap<String, Integer>();
    public void notificationWithCategory( String category, long time, Bundle bundle )
    {
        // Any earlier alarm for this category is cancelled before the lifeCharge check. With
        // lifeCharge set, a call therefore only clears the old alarm and schedules nothing. The
        // map is saved here only then; otherwise it is saved after scheduling.
        cancelNotificationWithCategory( category, true, lifeCharge );
        if( lifeCharge ) return;

        AlarmManager am = (AlarmManager)applicationContext.getSystemService( Context.ALARM_SERVICE );

        // Pre-increment: with a serial of 0 the first alarm gets 1. Each alarm gets a new code, so
        // alarms for different categories do not replace each other.
        int notiId = ++notiSerial;

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( "kr.co.dalrino.starg.NOTI" );
        broadcastIntent.putExtra( "category", category );
        broadcastIntent.putExtra( "data", bundle );

        // The request code keeps this PendingIntent distinct. With FLAG_UPDATE_CURRENT, an
        // existing one with the same code and action only has its extras replaced.
        PendingIntent pendingIntent = PendingIntent.getBroadcast( applicationContext, notiId, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT );
        am.set( AlarmManager.RTC_WAKEUP, time, pendingIntent );
        notiIds.put( category, notiId );
        saveNotiIds();
    }

    // 입력되는 카테고리의 값으로 알람을 취소한다.
    public void cancelNotificationWithCategory( String category, boolean removeAlarm, boolean doSave )
    {
        // For an unknown category the method returns without touching AlarmManager or the file.
        Integer notiId = notiIds.get( category );
        if( notiId == null ) return;

        notiIds.remove( category );
        if( doSave )
            saveNotiIds();

        // PendingIntent matching compares the action and request code but not the extras, so this
        // rebuilt intent, which lacks the data bundle, still matches the scheduled one. With
        // removeAlarm false, only the map entry is dropped and the alarm still fires.
        if( removeAlarm )
        {
            AlarmManager am = (AlarmManager)applicationContext.getSystemService( Context.ALARM_SERVICE );

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("kr.co.dalrino.starg.NOTI");
            broadcastIntent.putExtra("category", category);

            PendingIntent pendingIntent = PendingIntent.getBroadcast( applicationContext, notiId, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT );
            am.cancel( pendingIntent );
            pendingIntent.cancel();
        }
    }

    public void cancelNotificationsWithCategoryPrefix( String categoryPrefix )
    {
        // Keys are collected first because cancelling removes entries from notiIds, and removing
        // while iterating its key set would throw ConcurrentModificationException. Each cancel
        // skips saving, and one save at the end records the result.
        ArrayList<String> selected = new ArrayList<String>();

        Set<String> keys = notiIds.keySet();
        for( String key : keys )
            if( key.startsWith( categoryPrefix ) )
                selected.add( key );

        if( selected.size() == 0 ) return;

        for( String key : selected )
            cancelNotificationWithCategory( key, true, false );
        saveNotiIds();
    }

    void readNotiIds()
    {
        // With no file or no readable bundle, the map stays empty and notiSerial keeps its current
        // value.
        notiIds.clear();
        String filename = getNotiIdsFilename();
        Bundle bundle = FileUtil.readBundleFromFile( AppInfo.class.getClassLoader(), filename );
        if( bundle != null )
        {
            String ids[] = bundle.getStringArray( "ids" );
            if( ids != null )
                for( String id : ids )
                {
                    // Each entry is "category,id" as written by saveNotiIds, so the round trip
                    // holds only for categories without a comma: "daily,3" gives key "daily" and
                    // id 3.
                    String keyValue[] = id.split( "," );
                    notiIds.put( keyValue[0], Integer.valueOf(keyValue[1]) );
                }

            notiSerial = bundle.getInt( "notiSerial" );
        }
    }

    void saveNotiIds()
    {
        Bundle bundle = new Bundle();
        // The serial is saved with the map so that request codes keep rising across restarts
        // instead of starting again at 1.
        bundle.putInt( "notiSerial", notiSerial );

        Set<String> keys = notiIds.keySet();
        Iterator<String> keyIter = keys.iterator();
        String[] ids = new String[keys.size()];

        int i = 0;
        while( keyIter.hasNext() )
        {
            String key = keyIter.next();
            Integer value = notiIds.get( key );

            ids[i++] = key + "," + value;
        }

        bundle.putStringArray( "ids", ids );

        String filename = getNotiIdsFilename();
        FileUtil.saveBundleToFile( bundle, filename );
    }

    String getNotiIdsFilename()
    {
        // The file sits in the app's private files directory.
        return applicationContext.getFilesDir() + "/NotiIds.dat";
    }
}
