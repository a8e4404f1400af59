/*
 * Checks the app's launch path: the server status check, the resource download, the guide shown
 * only once, the intro, and starts with no network. Before each test the login is forgotten
 * through MyProfile, so each launch starts logged out. Screens are read and tapped by their
 * visible text across the whole decor view, so dialog buttons are found as well. The network is
 * switched through the shadow ConnectivityManager. The status the server answers is set by writing
 * the STATUS file, which serverStatusAnswers deletes afterwards.
 */
package kr.co.dalrino.starg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import app.util.AlertUtil;
import app.util.PrefUtil;

import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.ui.etc.GuideActivity;
import kr.co.dalrino.starg.ui.login.IntroActivity;
import kr.co.dalrino.starg.ui.main.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

public class StartTest extends AppTest {

    /** The backend stand-in's operator setting: the status etc/server answers. */
    static final Path STATUS = Paths.get("stubs/server/target/data/status");

    @Before
    public void loggedOut() {
        AlertUtil.hideProgress();
        loggedOutNow();
    }

    /** Forgets the login as logging out does, without cancelling replies earlier tests still wait for. */
    static void loggedOutNow() {
        MyProfile.getInstance().setLoginData(null);
        MyProfile.getInstance().setLoginInfo(MyProfile.LoginType.Logout, null);
    }

    static void idle() {
        // Runs the tasks that are due on the main looper now, without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a visible view of the activity's window shows the text (dialogs included). */
    static boolean shows(Activity a, String text) {
        return texts(a.getWindow().getDecorView()).contains(text);
    }

    /** Taps the visible view showing the text; the last one found, so the topmost dialog's button. */
    static void tap(Activity a, String text) {
        // A one-element array lets the recursive find hand back its match.
        View[] found = {null};
        find(a.getWindow().getDecorView(), text, found);
        // The error lists every visible text, to show what was on screen instead.
        if (found[0] == null)
            throw new AssertionError("no \"" + text + "\" in " + texts(a.getWindow().getDecorView()));
        found[0].performClick();
        idle();
    }

    /**
     * Depth-first, with a parent before its children, so each later match overwrites the earlier
     * one. A hidden view and everything under it are skipped.
     */
    static void find(View v, String text, View[] found) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
            found[0] = v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                find(((ViewGroup) v).getChildAt(i), text, found);
    }

    /** Switches the phone's mobile data (its only network) on or off. */
    static void online(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Passing null clears the TYPE_MOBILE entry, which is the phone's only network.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The activity a started last, checked to be of the class. */
    static Intent started(Activity a, Class<?> cls) {
        Intent next = shadowOf(a).getNextStartedActivity();
        // A missing intent is compared as null, so the assertion fails naming the expected class
        // rather than throwing NullPointerException. The call also takes the intent off the queue.
        assertEquals(cls.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** Launches the app and lets it pass the server check and the 2-second splash. */
    static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The popup closes once the status check's reply is handled. Only then is the clock moved
        // forward 2 seconds for the splash.
        waitFor(() -> !c.get().popupController.hasPopupView());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return c;
    }

    @Test
    public void firstStartChecksServerThenShowsGuide() throws Exception {
        MainActivity a = launch().get();
        // A first start, with the guide not yet shown, goes to GuideActivity.
        started(a, GuideActivity.class);
        // The server's resource data (version 1) was downloaded and stored.
        JSONObject res = new JSONObject(Files.readString(new File(a.getFilesDir(), "resource.dat").toPath()));
        assertEquals(1, res.getInt("version"));
        assertTrue(res.has("credit"));
    }

    @Test
    public void guideLeadsToIntro() {
        ActivityController<MainActivity> c = launch();
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, started(c.get(), GuideActivity.class)).setup().get();
        // Pages are indexed from 0, so the loop stops on index 4, the fifth page. A false second
        // argument switches pages without scrolling.
        for (int page = 1; page < 5; page++)
            ((ViewPager) guide.findViewById(R.id.view_pager)).setCurrentItem(page, false);
        idle();
        assertTrue(shows(guide, "5/5") && shows(guide, guide.getString(R.string.GUIDE_DESCRIPTION5)));
        guide.findViewById(R.id.btn_start).performClick();
        assertTrue(guide.isFinishing());
        // Pausing and then resuming replays MainActivity coming back to the front after the guide
        // closes, which is when it moves on to the intro.
        c.pause().resume();
        Intent intro = started(c.get(), IntroActivity.class);
        // The intro is started for a result, with request code 103.
        assertEquals(103, shadowOf(c.get()).getNextStartedActivityForResult().requestCode);
        // Backing out of the intro closes the app.
        shadowOf(c.get()).receiveResult(intro, Activity.RESULT_CANCELED, null);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void guideLeftEarlyStillCountsAsShown() {
        ActivityController<MainActivity> c = launch();
        Robolectric.buildActivity(GuideActivity.class, started(c.get(), GuideActivity.class)).setup().get().onBackPressed();
        // Backing out of the guide still stores hasGuideShown, so later launches skip it.
        assertTrue(PrefUtil.getConfigBool(c.get(), "hasGuideShown", false));
        c.pause().resume();
        started(c.get(), IntroActivity.class);
        started(launch().get(), IntroActivity.class); // and on the next launch
    }

    @Test
    public void serverStatusAnswers() throws Exception {
        // status[i] and message[i] belong together: each launch reads the status just written and
        // shows the matching text.
        String[] status = {"maintenance", "terminated", "update"};
        int[] message = {R.string.MAINTENANCE, R.string.TERMINATED, R.string.UPDATE};
        try {
            for (int i = 0; i < 3; i++) {
                Files.writeString(STATUS, status[i]);
                MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
                String text = a.getString(message[i]);
                waitFor(() -> shows(a, text));
                tap(a, a.getString(R.string.OK));
                assertTrue(a.isFinishing());
                Intent store = shadowOf(a).getNextStartedActivity();
                // Only maintenance, i = 0, opens nothing. After terminated and update, OK opens
                // the app's market page.
                assertEquals(i == 0 ? null : "market://details?id=kr.co.dalrino.starg", store == null ? null : store.getDataString());
            }
            // Declining the update goes on with the start.
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // UPDATE is still in the file after the loop, so this launch is offered the update
            // again.
            waitFor(() -> shows(a, a.getString(R.string.UPDATE)));
            tap(a, a.getString(R.string.CANCEL));
            waitFor(() -> !a.popupController.hasPopupView());
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            started(a, GuideActivity.class);
        } finally {
            // Deleting the file in finally means later launches get the server's usual status even
            // if an assertion fails.
            Files.deleteIfExists(STATUS);
        }
    }

    @Test
    public void offlineStartOffersRetry() {
        online(false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        String noConnection = a.getString(R.string.json_err_no_connection);
        // With the network off, the 100 ms idle lets the check run and fail.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitFor(() -> shows(a, noConnection));
        // The network comes back before RETRY, so the second check succeeds and the start goes on
        // to the guide.
        online(true);
        tap(a, a.getString(R.string.RETRY));
        waitFor(() -> !a.popupController.hasPopupView());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        started(a, GuideActivity.class);

        online(false);
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitFor(() -> shows(b, noConnection));
        // END closes the app instead of retrying.
        tap(b, b.getString(R.string.END));
        assertTrue(b.isFinishing());
    }
}
