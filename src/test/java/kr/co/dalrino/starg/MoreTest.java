/*
 * Robolectric and JUnit tests for the More tab of MainActivity and the screens it leads to: the
 * FAQ, feedback with photos, email and password change, logout and account deletion. Each test
 * joins a fresh member through Backend, logs in and builds activities with Robolectric. It then
 * checks views, started intents, MyProfile state and whether the backend still accepts a login.
 * The static helpers chain together: openMore and start build a screen, next follows the intent a
 * screen started last, and answer or tapAndAnswer wait for the DialogPopupView on top and tap one
 * of its buttons. setUp runs before each test and registers a new MediaScanner in the static media
 * field, which attach reads to find where a camera photo must be written.
 */
package kr.co.dalrino.starg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.util.AlertUtil;
import app.util.PrefUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import kr.co.dalrino.starg.controls.DialogPopupView;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.ui.etc.ChangeEmailActivity;
import kr.co.dalrino.starg.ui.etc.ChangePasswordActivity;
import kr.co.dalrino.starg.ui.login.IntroActivity;
import kr.co.dalrino.starg.ui.main.MainActivity;
import kr.co.dalrino.starg.ui.settings.AccountSettingActivity;
import kr.co.dalrino.starg.ui.settings.FaqActivity;
import kr.co.dalrino.starg.ui.settings.FeedbackActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The More tab and the settings behind it. */
public class MoreTest extends AppTest {

    /**
     * Stand-in for the platform's media provider, which Robolectric lacks; only its scan_file call
     * (MediaStore.scanFile), which the platform makes when an app of target SDK below 30 hands the
     * camera a file: address. It keeps the file's path under a new content: address.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Paths in the order the calls arrived; the address returned for the Nth call ends in N,
         * so address N maps back to files.get(N - 1), which attach relies on.
         */
        final List<String> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            files.add(path);
            Bundle out = new Bundle();
            // The number is the list size after the add, so it starts at 1: the first call stores
            // its path at index 0 and returns .../file/1, the second returns .../file/2.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + files.size()));
            return out;
        }

        /**
         * onCreate returns true so the provider counts as loaded; the other operations do nothing
         * and return null or 0, since only call is used.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static MediaScanner media;

    @Before
    public void setUp() {
        // Clears any progress indicator AlertUtil holds before each test.
        AlertUtil.hideProgress();
        // A new provider is created and registered under the media authority for every test, so
        // the indices in its list start again at 1; it is kept in a static field because the
        // static attach helper reads it.
        media = Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** Logs the member in, starts the app and opens the More tab; waits for the profile reply. */
    static ActivityController<MainActivity> openMore(Backend member) {
        logIn(member);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The tab bar can appear only after setup has finished, and clicking before then would
        // call performClick on null.
        waitFor(() -> a.findViewById(R.id.tab_more) != null);
        a.findViewById(R.id.tab_more).performClick();
        // The username view exists before its text is set, so a non-empty name is what shows that
        // the profile reply has arrived and been bound.
        waitFor(() -> a.findViewById(R.id.text_username) != null && text(a, R.id.text_username).length() > 0);
        return c;
    }

    /** Builds the activity the given one started last, after checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Each call takes one intent off the shadow's queue of started activities; if nothing was
        // started it returns null and getComponent fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building with the captured intent hands its extras to the new screen, as a real start
        // would.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * Logs in and builds the screen directly, skipping the navigation that leads to it.
     */
    static <T extends Activity> T start(Backend member, Class<T> cls) {
        logIn(member);
        return Robolectric.buildActivity(cls).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * A DialogPopupView is added as the last child of the content view; this returns null while
     * some other view is on top, and answer polls until it isn't.
     */
    static View dialog(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        View top = content.getChildAt(content.getChildCount() - 1);
        return top instanceof DialogPopupView ? top : null;
    }

    /** waitFor, letting the main looper's clock run too: the app delays some steps a little. */
    static void await(BooleanSupplier condition) {
        waitFor(() -> {
            // Advances the main looper's clock by 10 ms on every poll, so tasks posted with a
            // delay get to run while the condition is being awaited.
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Waits for the dialog on top, taps its button (R.id.btn_ok or btn_cancel), returns its message. */
    static String answer(Activity a, int button) {
        await(() -> dialog(a) != null);
        View d = dialog(a);
        String message = ((TextView) d.findViewById(R.id.text_message)).getText().toString();
        d.findViewById(button).performClick();
        return message;
    }

    static String tapAndAnswer(Activity a, int view) {
        a.findViewById(view).performClick();
        // Always taps OK.
        return answer(a, R.id.btn_ok);
    }

    static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the network info for both the mobile and Wi-Fi types, so lookups by either type
        // find none.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static void assertLogsIn(String email, String password) throws Exception {
        // Backend.call throws AssertionError when the server turns the login down, and
        // assertCannotLogIn depends on that.
        new Backend(email).call("member/login", null, "email", email, "password", password);
    }

    static void assertCannotLogIn(String email, String password) {
        AssertionError e = assertThrows(AssertionError.class, () -> assertLogsIn(email, password));
        // The message must contain "code":10, so a call that fails for some other reason does not
        // count as a refused login; the message is also passed in so that a failure shows what
        // came back.
        assertTrue(e.getMessage(), e.getMessage().contains("\"code\":10"));
    }

    @Test
    public void profileSummaryShowsNameAndVersionAndReloadsOnResume() throws Exception {
        Backend me = Backend.join("moreSummary", "m");
        ActivityController<MainActivity> c = openMore(me);
        MainActivity a = c.get();
        assertEquals("현재 버전 1.0.6", text(a, R.id.text_tin_version));

        // The rename is made on the server behind the app's back, so only a reload can bring it
        // onto the screen.
        me.call("member/edit.profile", null, "username", "moreRenamed");
        // Pausing and resuming the controller is enough to make the screen fetch the profile
        // again; the wait below proves it by seeing the new name.
        c.pause().resume(); // back from another screen
        waitFor(() -> text(a, R.id.text_username).equals("moreRenamed"));
    }

    @Test
    public void notificationsSwitchCancelsAndSchedulesTheHeartAlarm() throws Exception {
        Backend.join("moreOther", "f");
        Backend me = Backend.join("moreHeart", "m");
        me.call("lounge/new", null); // one heart used: the alarm is for when it comes back
        logIn(me);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // The test waits for exactly one alarm before touching the switch, so the counts below are
        // measured against a known start.
        waitFor(() -> shadowOf(am).getScheduledAlarms().size() == 1); // set when the lounge tab has loaded
        a.findViewById(R.id.tab_more).performClick();
        await(() -> a.findViewById(R.id.check_notifications) != null);

        View check = a.findViewById(R.id.check_notifications);
        // The first tap blocks notifications and must remove the scheduled alarm; the second
        // unblocks them and must schedule exactly one again.
        check.performClick();
        assertTrue(MyProfile.getInstance().isNotificationBlocked());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

        check.performClick();
        assertFalse(MyProfile.getInstance().isNotificationBlocked());
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void rateAppOpensTheStoreAndTheNewBadgeStaysHidden() throws Exception {
        MainActivity a = openMore(Backend.join("moreRate", "m")).get();
        // A newly joined member sees the badge.
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_review_new).getVisibility());

        a.findViewById(R.id.layout_rate_tin).performClick();
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=kr.co.dalrino.starg", market.getDataString());
        // The badge hides as soon as the rate row is tapped.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.image_review_new).getVisibility());
        // a device with no store: the tap opens nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With checkActivities(true) the shadow refuses to start an activity that nothing
        // resolves, and nothing resolves the market address here; finally turns the check off
        // again so the later steps behave as before.
        try {
            a.findViewById(R.id.layout_rate_tin).performClick();
        } finally {
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
        // The tap with no store started nothing, and it did not throw out of the test.
        assertNull(shadowOf(a).getNextStartedActivity());

        // back on the tab later: its view is made again and the badge stays off
        a.findViewById(R.id.tab_lounge).performClick();
        // Waiting for the old view to go ensures that the next wait finds a newly inflated badge,
        // so the INVISIBLE check proves the state is kept outside the view.
        await(() -> a.findViewById(R.id.image_review_new) == null);
        a.findViewById(R.id.tab_more).performClick();
        await(() -> a.findViewById(R.id.image_review_new) != null);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.image_review_new).getVisibility());
    }

    @Test
    public void helpListsTheFaqAndOpensAnswers() throws Exception {
        MainActivity main = openMore(Backend.join("moreHelp", "f")).get();
        main.findViewById(R.id.layout_help).performClick();
        FaqActivity a = next(main, FaqActivity.class);
        ListView list = a.findViewById(R.id.list_faq);
        // The list fills after a reply arrives, so the test waits for all three entries.
        await(() -> list.getChildCount() == 3);
        View first = list.getChildAt(0), second = list.getChildAt(1);
        assertEquals("How do hearts work?", ((TextView) first.findViewById(R.id.text_question)).getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.layout_contents).getVisibility());

        // Tapping a header toggles only its own contents: the first opens while the second stays
        // GONE, and a second tap closes the first again.
        first.findViewById(R.id.layout_header).performClick();
        assertEquals(View.VISIBLE, first.findViewById(R.id.layout_contents).getVisibility());
        assertTrue(((TextView) first.findViewById(R.id.text_answer)).getText().toString().contains("3 hearts"));
        assertEquals(View.GONE, second.findViewById(R.id.layout_contents).getVisibility());
        first.findViewById(R.id.layout_header).performClick();
        assertEquals(View.GONE, first.findViewById(R.id.layout_contents).getVisibility());
    }

    @Test
    public void helpOfflineShowsTheMessage() throws Exception {
        logIn(Backend.join("moreHelpOff", "f"));
        offline();
        FaqActivity a = Robolectric.buildActivity(FaqActivity.class).setup().get();
        // The FAQ screen loads as soon as it is built, so with no connection the dialog appears
        // without any tap.
        assertEquals(string(R.string.json_err_no_connection), answer(a, R.id.btn_ok));
    }

    static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 64×48 RGB image, all black, encoded as JPEG in memory; every call makes a new array.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Taps the view, picks "album" (0) or "camera" (1) in the chooser and answers the picker with a photo. */
    static void attach(FeedbackActivity a, int view, int source) throws Exception {
        attach(a, view, source, null);
    }

    /** The same; with a controller, the screen is made anew while the picker is open, as the system may do. */
    static void attach(FeedbackActivity a, int view, int source, ActivityController<FeedbackActivity> c) throws Exception {
        a.findViewById(view).performClick();
        // Item 0 of the chooser is the album and item 1 is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        // The intent is taken along with its request code, so receiveResult can route the reply
        // back to the screen's result handler.
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        if (c != null)
            a = c.recreate().get();
        byte[] photo = jpeg();
        if (source == 0) {
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            // The random number gives each album photo its own address, and the supplier makes the
            // content resolver serve the JPEG bytes for it, with a new stream on each open.
            Uri uri = Uri.parse("content://media/external/images/media/" + UUID.randomUUID().hashCode());
            shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(photo));
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        } else {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
            // The app asked the camera to write to an address that came from MediaScanner; its
            // last segment N gives the real file path at files.get(N - 1), for example .../file/1
            // maps to files.get(0).
            Uri out = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // The photo is written to that file, and the result carries no data, because a capture
            // goes to the output address given.
            Files.write(Paths.get(media.files.get(Integer.parseInt(out.getLastPathSegment()) - 1)), photo);
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, null);
        }
    }

    static int shownPhotos(FeedbackActivity a) {
        int n = 0;
        // The container holds five slots tagged photo_0 to photo_4; only the VISIBLE ones are
        // counted.
        for (int i = 0; i < 5; i++)
            n += a.findViewById(R.id.layout_attach_container).findViewWithTag("photo_" + i).getVisibility() == View.VISIBLE ? 1 : 0;
        return n;
    }

    @Test
    public void feedbackGoesOutWithPhotosFromAlbumAndCamera() throws Exception {
        logIn(Backend.join("moreFeedback", "m"));
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        faq.findViewById(R.id.btn_feedback).performClick();
        FeedbackActivity a = next(faq, FeedbackActivity.class);
        // Sending with empty content is turned down with this message before any photo is added.
        assertEquals("내용을 입력해주세요.", tapAndAnswer(a, R.id.btn_send));

        attach(a, R.id.image_add_photo, 0);
        attach(a, R.id.image_add_photo, 1);
        assertEquals(2, shownPhotos(a));
        String content = "more feedback " + UUID.randomUUID();
        type(a, R.id.edit_contents, content);
        // A successful send shows the sent message and closes the screen.
        assertEquals(string(R.string.FEEDBACK_SENT), tapAndAnswer(a, R.id.btn_send));
        assertTrue(a.isFinishing());

        // what the stand-in stored: N.txt with the text, N_0.jpg and N_1.jpg from file[]
        File[] photos = {};
        // The UUID in the text picks out this run's N.txt among all stored feedback; the photo
        // files are its siblings whose names start with N_.
        for (File f : new File("stubs/server/target/data/feedback").listFiles())
            if (f.getName().endsWith(".txt") && Files.readString(f.toPath()).contains(content))
                photos = f.getParentFile().listFiles((d, name) -> name.startsWith(f.getName().replace(".txt", "_")));
        assertEquals(2, photos.length);
        // Each stored photo must start with 0xFF, the byte every JPEG begins with.
        for (File p : photos)
            assertEquals((byte) 0xff, Files.readAllBytes(p.toPath())[0]);
    }

    @Test
    public void feedbackTakesAtMostFivePhotosAndDeletesOne() throws Exception {
        FeedbackActivity a = start(Backend.join("moreFivePics", "f"), FeedbackActivity.class);
        for (int i = 0; i < 5; i++)
            attach(a, R.id.image_add_photo, 0);
        assertEquals(5, shownPhotos(a));
        // With five photos the add button is GONE, so five is the limit.
        assertEquals(View.GONE, a.findViewById(R.id.image_add_photo).getVisibility());

        // Picking for image_photo_2 replaces that slot, so the count stays at five.
        attach(a, R.id.image_photo_2, 1); // tapping a thumbnail replaces it
        assertEquals(5, shownPhotos(a));

        // Deleting one photo leaves four and brings the add button back.
        a.findViewById(R.id.btn_del_photo_1).performClick();
        assertEquals(4, shownPhotos(a));
        assertEquals(View.VISIBLE, a.findViewById(R.id.image_add_photo).getVisibility());

        // made anew while the camera is open: the photos and the camera's file stay
        ActivityController<FeedbackActivity> c = Robolectric.buildActivity(FeedbackActivity.class).setup();
        // A new screen is built from its own controller so that it can be recreated; it gets one
        // album photo, then a camera photo with a recreate in between, and both must survive.
        attach(c.get(), R.id.image_add_photo, 0);
        attach(c.get(), R.id.image_add_photo, 1, c);
        assertEquals(2, shownPhotos(c.get()));
    }

    @Test
    public void changeEmailLetsTheAccountLogInWithTheNewOne() throws Exception {
        Backend me = Backend.join("moreEmail", "m");
        AccountSettingActivity settings = start(me, AccountSettingActivity.class);
        settings.findViewById(R.id.layout_change_email).performClick();
        ChangeEmailActivity a = next(settings, ChangeEmailActivity.class);
        // The field opens filled with the current email.
        assertEquals(me.email, text(a, R.id.edit_email));

        String email = "moreNew." + UUID.randomUUID().toString().substring(0, 8) + "@test.kr";
        // Spaces around the address must be trimmed, since the profile and the server are checked
        // against the bare address.
        type(a, R.id.edit_email, " " + email + " ");
        a.findViewById(R.id.btn_right).performClick();
        // The change is saved through the server, so the test waits for the screen to close.
        waitFor(a::isFinishing);
        assertEquals(email, MyProfile.getInstance().getEmail());
        // The new address now logs in and the old one is refused.
        assertLogsIn(email, Backend.PASSWORD);
        assertCannotLogIn(me.email, Backend.PASSWORD);
    }

    @Test
    public void changeEmailChecksTheAddress() throws Exception {
        Backend other = Backend.join("moreTaken", "f");
        ChangeEmailActivity a = start(Backend.join("moreEmail2", "m"), ChangeEmailActivity.class);
        // Input that is only a blank counts as empty, so it is trimmed before the empty check.
        type(a, R.id.edit_email, " ");
        assertEquals(string(R.string.ENTER_EMAIL), tapAndAnswer(a, R.id.btn_right));
        type(a, R.id.edit_email, "more.test.kr");
        // An address without @ is turned down before anything is sent.
        assertEquals(string(R.string.INVALID_EMAIL), tapAndAnswer(a, R.id.btn_right));
        type(a, R.id.edit_email, other.email);
        // An address already used by another member comes back with the SERVER_CODE_11 message,
        // and the screen stays open.
        assertEquals(string(R.string.SERVER_CODE_11), tapAndAnswer(a, R.id.btn_right));
        assertFalse(a.isFinishing());
    }

    @Test
    public void changePasswordLetsTheAccountLogInWithTheNewOne() throws Exception {
        Backend me = Backend.join("morePass", "m");
        AccountSettingActivity settings = start(me, AccountSettingActivity.class);
        settings.findViewById(R.id.layout_change_password).performClick();
        ChangePasswordActivity a = next(settings, ChangePasswordActivity.class);
        type(a, R.id.edit_password, Backend.PASSWORD);
        type(a, R.id.edit_new_password, "newpass9");
        type(a, R.id.edit_confirm_new_password, "newpass9");
        a.findViewById(R.id.btn_right).performClick();
        waitFor(a::isFinishing);
        // MyProfile keeps the new password after the change.
        assertEquals("newpass9", MyProfile.getInstance().getPassword());
        assertLogsIn(me.email, "newpass9");
        assertCannotLogIn(me.email, Backend.PASSWORD);
    }

    @Test
    public void changePasswordChecksEachField() throws Exception {
        ChangePasswordActivity a = start(Backend.join("morePass2", "f"), ChangePasswordActivity.class);
        // The checks run in order, with one more field filled each time: current password empty,
        // new one empty, a 3-character new one turned down with the SERVER_CODE_112 message where
        // 4 characters get past, then a confirmation mismatch.
        assertEquals(string(R.string.ENTER_CURRENT_PASSWORD), tapAndAnswer(a, R.id.btn_right));
        type(a, R.id.edit_password, "wrongpass");
        assertEquals(string(R.string.ENTER_NEW_PASSWORD), tapAndAnswer(a, R.id.btn_right));
        type(a, R.id.edit_new_password, "abc");
        assertEquals(string(R.string.SERVER_CODE_112), tapAndAnswer(a, R.id.btn_right));
        type(a, R.id.edit_new_password, "abcd");
        type(a, R.id.edit_confirm_new_password, "abce");
        assertEquals(string(R.string.CONFIRM_PASSWORD_MISMATCH), tapAndAnswer(a, R.id.btn_right));
        type(a, R.id.edit_confirm_new_password, "abcd");
        // Once every local check passes the request goes out, and the wrong current password comes
        // back as code 10.
        assertEquals(string(R.string.SERVER_CODE_10), tapAndAnswer(a, R.id.btn_right)); // the old one is wrong
        assertFalse(a.isFinishing());
    }

    @Test
    public void passwordEntryOnlyForEmailLogins() throws Exception {
        AccountSettingActivity a = start(Backend.join("moreFbUser", "m"), AccountSettingActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_change_password).getVisibility());
        // Switching MyProfile to a non-email login type and building the screen again hides the
        // password row; the row is decided when the screen is built.
        MyProfile.getInstance().setLoginInfo(MyProfile.LoginType.Facebook, "fbtoken-1");
        a = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
        assertEquals(View.GONE, a.findViewById(R.id.layout_change_password).getVisibility());
    }

    @Test
    public void logOutGoesBackToTheIntro() throws Exception {
        MainActivity main = openMore(Backend.join("moreLogout", "f")).get();
        PrefUtil.setConfigBool(main, "hasGuideShown", true);
        main.findViewById(R.id.layout_setting).performClick();
        AccountSettingActivity a = next(main, AccountSettingActivity.class);

        a.findViewById(R.id.layout_logout).performClick();
        // Cancelling leaves everything as it was: nothing is started and the login data remains.
        assertEquals(string(R.string.LOGOUT_ALERT_TEXT), answer(a, R.id.btn_cancel));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(MyProfile.getInstance().hasLoginData());

        a.findViewById(R.id.layout_logout).performClick();
        // Confirming clears both the login data and auto-login, then restarts MainActivity with
        // exactly CLEAR_TASK and NEW_TASK.
        answer(a, R.id.btn_ok);
        waitFor(a::isFinishing);
        assertFalse(MyProfile.getInstance().hasLoginData());
        assertFalse(MyProfile.getInstance().isAutoLoginEnabled());
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // Once the restarted main screen has no popup, 2 seconds of looper time let its delayed
        // move to IntroActivity run.
        waitFor(() -> !again.popupController.hasPopupView());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(IntroActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deleteAccountEndsTheAccount() throws Exception {
        Backend me = Backend.join("moreLeave", "m");
        AccountSettingActivity a = start(me, AccountSettingActivity.class);
        a.findViewById(R.id.layout_delete_account).performClick();
        // Two dialogs follow each other, the confirmation and then the notice that the account is
        // gone; after that the screen closes, MainActivity starts, the login data is cleared and
        // the server refuses the old credentials.
        assertEquals(string(R.string.DELETE_ACCOUNT_ALERT_TEXT), answer(a, R.id.btn_ok));
        assertEquals(string(R.string.ACCOUNT_HAS_BEEN_DELETED), answer(a, R.id.btn_ok));
        assertTrue(a.isFinishing());
        assertFalse(MyProfile.getInstance().hasLoginData());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertCannotLogIn(me.email, Backend.PASSWORD);
    }

    @Test
    public void deleteAccountOfflineKeepsTheLogin() throws Exception {
        Backend me = Backend.join("moreStay", "f");
        AccountSettingActivity a = start(me, AccountSettingActivity.class);
        // The connection is cut only after the screen has been built; the confirmed request then
        // fails with the no-connection message, and the screen, the local login and the server
        // account all remain.
        offline();
        a.findViewById(R.id.layout_delete_account).performClick();
        answer(a, R.id.btn_ok);
        assertEquals(string(R.string.json_err_no_connection), answer(a, R.id.btn_ok));
        assertFalse(a.isFinishing());
        assertTrue(MyProfile.getInstance().hasLoginData());
        assertLogsIn(me.email, Backend.PASSWORD);
    }
}
