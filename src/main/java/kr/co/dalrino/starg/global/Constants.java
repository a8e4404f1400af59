/*
 * Holds app-wide constant codes, among them event ids, tab indexes, activity request codes, popup
 * commands and credit amounts, plus static helpers that build server URLs, photo file paths,
 * locale codes and a user-agent string. Numbering restarts in each group, so the same int means
 * different things in different groups: EVTID_MEMBER_CHANGED and UICMD_CHAT_EXIT are both 2. Most
 * helpers read string resources through AppInfo's context, so AppInfo.init must have run before
 * they are called.
 */
package kr.co.dalrino.starg.global;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.format.Time;

import app.util.FileUtil;
import app.util.Logger;

import billing.InAppManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import kr.co.dalrino.starg.R;

public class Constants
{
    // DEBUG MODE
    public static final boolean IS_DEV_MODE = false;

    /**
     * Event ids run from 1 to 18, and each one is distinct within this group.
     */
    public static final int EVTID_TAB_SELECTED = 1;
    public static final int EVTID_MEMBER_CHANGED = 2;
    public static final int EVTID_IN_APP_STATE_CHANGED = 3;
    public static final int EVTID_IN_APP_PURCHASE_RESULT = 4;
    public static final int EVTID_IN_APP_CONSUME_RESULT = 5;
    public static final int EVTID_IN_APP_INVENTORY_RESULT = 6;
    public static final int EVTID_LOG_OUT = 7;
    public static final int EVTID_NEW_MESSAGE = 8;
    public static final int EVTID_MSGMNGR_READY = 9;
    public static final int EVTID_NEW_COUNT_UPDATED = 10;
    public static final int EVTID_READ_MESSAGE_FAILED = 11;
    public static final int EVTID_CHAT = 12;
    public static final int EVTID_NEW_PROFILE = 13;
    public static final int EVTID_PHOTO_INDEX = 14;
    public static final int EVTID_PROFILE_VIEW_BUTTON_ACTION = 15;
    public static final int EVTID_LIKE = 16;
    public static final int EVTID_SENDING_MESSAGE = 17;
    public static final int EVTID_RELOAD_LOUNGE = 18;

    /**
     * Tab indexes run from 0 to 3 in display order.
     */
    public static final int TAB_LOUNGE  = 0;
    public static final int TAB_REVIEW  = 1;
    public static final int TAB_CHAT    = 2;
    public static final int TAB_MORE    = 3;

    /**
     * Each request code is distinct, so an activity result can be routed by its code alone.
     */
    public static final int REQ_PICK_PHOTO      = 100;
    public static final int REQ_UPLOAD_PHOTO    = 101;
    public static final int REQ_LOGIN           = 103;
    public static final int REQ_REGION          = 104;
    public static final int REQ_PROFILE         = 105;
    public static final int REQ_WEBVIEW         = 106;
    public static final int REQ_IN_APP          = 107;

    public static final String INTENT_LOGIN_TYPE = "login_type";

    // 알림창
    public static final int UICMD_CLOSE_POPUP = 1;
    public static final int UICMD_CHAT_EXIT = 2;
    public static final int UICMD_CHAT_REPORT_MENU = 3;
    public static final int UICMD_CHAT_REPORT = 4;
    public static final int UICMD_NEW_PROFILE = 5;
    public static final int UICMD_LIKE = 6;
    public static final int UICMD_LIKE_BACK = 7;
    public static final int UICMD_LIKE_CHAT_NOW = 8;
    public static final int UICMD_CHAT_NOW = 9;
    public static final int UICMD_EDIT_PROFILE = 10;
    public static final int UICMD_LACK_CREDIT = 11;
    public static final int UICMD_MATCH_OK = 12;
    public static final int UICMD_RATING = 13;
    public static final int UICMD_DELETE_PROFILE = 14;
    public static final int UICMD_PROFILE_REPORT_MENU = 15;
    public static final int UICMD_PROFILE_REPORT = 16;
    public static final int UICMD_RELOAD = 17;
    public static final int UICMD_REVIEW = 18;
    public static final int UICMD_FEEDBACK = 19;

    // Credit
    public static final int CREDIT_LIFE         = 100;
    public static final int CREDIT_LIKE         = 100;
    public static final int CREDIT_LIKE_CHAT    = 200;
    public static final int CREDIT_CHAT         = 150;

    public static final int CREDIT_RATE_CHAT    = 300;
    public static final int CREDIT_RATE_LIKE    = 200;

    /**
     * This field is not final, so it can be changed at runtime; 1024 * 1024 * 50 is 52,428,800
     * bytes.
     */
    public static int IMAGE_CACHE_SIZE = 1024 * 1024 * 50; // 50 MB

    public static String getIABPublicKey()
    {
        return AppInfo.getInstance().getContext().getString( R.string.iab_public_key );
    }

    // Market
    public static final InAppManager.InAppMarket IN_APP_MARKET
            = ( "release".contains( "skt" ) ? InAppManager.InAppMarket.TStore : ( "release".contains( "naver" ) ? InAppManager.InAppMarket.Naver : InAppManager.InAppMarket.Google ) );

    // 인앱 마켓 타입
    public static String getStore()
    {
        return "google";
    }

    // Device Type
    public static final String DEVICE_TYPE = "gcm";

    // APP Market URL
    public static final String MARKET_URL = "market://details?id=kr.co.dalrino.starg";

    public static String getServerDomain()
    {
        String serverDomain = AppInfo.getInstance().getContext().getString( R.string.server_domain );
        StringBuilder strBuf = new StringBuilder();
        strBuf.append( serverDomain ).append( "/" );
        return strBuf.toString();
    }

    public static String getAPIUrl( String pageName )
    {
        Context context = AppInfo.getInstance().getContext();
        String serverDomain = context.getString( R.string.server_domain );
        StringBuffer strBuf = new StringBuffer( "https://" );
        strBuf.append( serverDomain );
        strBuf.append( "/api/1/" );
        strBuf.append( pageName );
        strBuf.append( ".php" );

        return strBuf.toString();
    }

    public static String getPhotoUrl( String photo )
    {
        if( !photo.startsWith("http://") && !photo.startsWith("https://") )
        {
            Context context = AppInfo.getInstance().getContext();
            String serverDomain = context.getString( R.string.server_domain );
            StringBuffer strBuf = new StringBuffer( "https://" );
            strBuf.append( serverDomain );
            strBuf.append( "/photo/" );
            strBuf.append( photo );

            photo = strBuf.toString();
        }

        return photo;
    }

    public static String getNewPhotoFilename( boolean isTemp, String extname )
    {
        Time time = new Time();
        time.setToNow();

        String appFolder = AppInfo.getInstance().getContext().getString( R.string.app_folder );
        // Time.month counts from zero, hence the +1; the zero-padded fields form a name shaped
        // like yyyyMMdd_HHmmss.
        String basename = String.format( "%04d%02d%02d_%02d%02d%02d", time.year, time.month + 1, time.monthDay, time.hour, time.minute, time.second );
        String pathname = Environment.getExternalStorageDirectory() + "/" + appFolder;

        if( isTemp )
            pathname += "/temp";

        FileUtil.makeDirectory( pathname );

        String filename = pathname + "/" + basename + extname;
        // The loop checks 101 candidates: the plain base name, then base_1 up to base_100. It
        // returns the first that cannot be read, or null if all of them exist.
        for( int i = 1; i <= 101; i++ )
        {
            File file = new File( filename );
            // canRead is also false when the file does not exist, which is the usual way a free
            // name is found.
            if( !file.canRead() ) return file.toString();

            filename = pathname + "/" + basename + "_" + i + extname;
        }

        return null;
    }

    public static String getNewPhotoFilename( boolean isTemp )
    {
        return getNewPhotoFilename( isTemp, ".jpg" );
    }

    /**
     * Deletes only plain files directly inside temp; subfolders and their contents stay.
     */
    public static void clearTempFolder()
    {
        String appFolder = AppInfo.getInstance().getContext().getString( R.string.app_folder );
        String pathname = Environment.getExternalStorageDirectory() + "/" + appFolder + "/temp";

        File folder = new File( pathname );
        if( !folder.exists() ) return;

        File[] files = folder.listFiles();
        if( files == null ) return;

        for( File file : files )
            if( file.isFile() )
                file.delete();

        // 미디어 스캐닝을 막기 위한 .nomedia 파일 생성
        File nomediaFile = new File( pathname + "/.nomedia" );
        try
        {
            // createNewFile returns false without an exception when .nomedia already exists, so
            // repeated calls are harmless.
            nomediaFile.createNewFile();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
    }

    public static String getLanguageCode()
    {
        Locale locale = AppInfo.getInstance().getContext().getResources().getConfiguration().locale;
        // The language code is lower-cased, so a Korean locale gives "ko".
        return locale.getLanguage().toLowerCase();
    }

    public static String getCountryCode()
    {
        Locale locale = AppInfo.getInstance().getContext().getResources().getConfiguration().locale;
        return locale.getCountry().toLowerCase();
    }

    public static String getString( int id )
    {
        return AppInfo.getInstance().getContext().getString( id );
    }

    public static String getString( int id, Object...formatArgs )
    {
        return AppInfo.getInstance().getContext().getString( id, formatArgs );
    }

    public static boolean useMetricLocale( Locale locale )
    {
        String country = locale.getCountry();

        // Returns false only for the country codes US, LR and MM; any other code, including an
        // empty one, counts as metric.
        return !("US".equals(country) || "LR".equals(country) || "MM".equals(country));
    }

    public static String getUserAgent()
    {
        // Produces, for example, "<app_name>/1.0.6-10 (MODEL(DEVICE); Android 9; ko_KR)", with the
        // country code upper-cased again after getCountryCode lower-cases it.
        String userAgent = String.format( "%s/%s-%s (%s(%s); Android %s; %s_%s)",
                getString( R.string.app_name ),
                "1.0.6", 10,
                android.os.Build.MODEL,
                Build.DEVICE,
                Build.VERSION.RELEASE,
                getLanguageCode(),
                getCountryCode().toUpperCase() );

        Logger.writeLog( "User-Agent : " + userAgent );
        return userAgent;
    }
}
