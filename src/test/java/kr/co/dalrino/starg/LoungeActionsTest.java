/*
 * Robolectric tests of the actions on the lounge and on the screens it opens: removing and
 * reporting cards, compensation, heart recharge, the review prompt, web announcements and profile
 * editing. Server state comes from Backend calls and from files written under
 * stubs/server/target/data. Network state is set through the shadow ConnectivityManager, and
 * review state through PrefUtil. start resets the app's singletons before logging in. openMain
 * waits for fresh lounge info with no popup on top. Started activities are built by the test from
 * the intents Robolectric recorded, and activity results are fed back with receiveResult.
 */
package kr.co.dalrino.starg;

import static kr.co.dalrino.starg.Backend.join;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.pattern.EventDispatcher;
import app.util.AlertUtil;
import app.util.AppUtil;
import app.util.PrefUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kr.co.dalrino.starg.chat.MessageMngr;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.ui.etc.StoreActivity;
import kr.co.dalrino.starg.ui.etc.WebViewActivity;
import kr.co.dalrino.starg.ui.main.MainActivity;
import kr.co.dalrino.starg.ui.profile.EditProfileActivity;
import kr.co.dalrino.starg.ui.profile.ProfileViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Lounge actions: remove, report, compensation, hearts, review prompt, announcements, profile editing. */
public class LoungeActionsTest extends AppTest {

    /** Draws n cards for the member (the newest members first) and returns its lounge cards, oldest first. */
    static JSONArray draw(Backend me, int n) throws Exception {
        // One lounge/new per card. The cards are then read back in one lounge/lounge call.
        for (int i = 0; i < n; i++)
            me.call("lounge/new", null);
        return cards(me);
    }

    static JSONArray cards(Backend me) throws Exception {
        return me.call("lounge/lounge", null).getJSONArray("lounge");
    }

    static void receiveWelcomeGift(Backend me) throws Exception {
        JSONObject gift = me.call("lounge/inbox", null).getJSONArray("item").getJSONObject(0);
        me.call("lounge/receive", null, "idx", gift.getString("idx"));
    }

    /** Clears what the app's singletons kept from earlier tests and logs the app in as the member. */
    static void start(Backend me) {
        EventDispatcher.getInstance().close();
        AlertUtil.hideProgress();
        MessageMngr.getInstance().logout();
        // Unlike ChatTest.start, this also clears MyProfile's lounge info, so openMain's wait for
        // non-null lounge info only ends once a fresh load arrives.
        MyProfile.getInstance().setLoungeInfo(null);
        logIn(me);
    }

    /** The app started and logged in as the member, on the Lounge tab once its cards are loaded. */
    static MainActivity lounge(Backend me) {
        start(me);
        return openMain();
    }

    static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until lounge info is loaded and no popup covers the screen.
        waitFor(() -> MyProfile.getInstance().loungeInfo() != null && !main.popupController.hasPopupView());
        return main;
    }

    static ViewPager pager(Activity a) {
        return a.findViewById(R.id.pager_profile);
    }

    /** Swipes the lounge to that card. */
    static void page(Activity a, int i) {
        // Moves first to another page and then to i, so the pager really changes page even when it
        // already shows i. i = 0 goes via 1, and any other i via 0.
        pager(a).setCurrentItem(i == 0 ? 1 : 0, false);
        pager(a).setCurrentItem(i, false);
        waitFor(() -> true);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The topmost popup of the activity (popups are the last views added to its content). */
    static View popup(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // Returns the last child whether or not it is a popup. Callers rely on a popup being on
        // top.
        return content.getChildAt(content.getChildCount() - 1);
    }

    static void click(Activity a, int id) {
        popup(a).findViewById(id).performClick();
        waitFor(() -> true);
    }

    static void waitForPopupText(Activity a, int res) {
        waitFor(() -> texts(popup(a)).contains(a.getString(res)));
    }

    static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    /** Taps the photo of the card shown in the lounge: its profile screen. */
    static ProfileViewActivity openProfile(MainActivity main) {
        ViewPager pager = pager(main);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A photo's tag holds the page position it belongs to. Only the photo on the current
            // page is clicked. Other laid-out pages are ignored.
            View photo = pager.getChildAt(i).findViewById(R.id.image_profile);
            if (photo != null && photo.getTag().equals(pager.getCurrentItem()))
                photo.performClick();
        }
        return Robolectric.buildActivity(ProfileViewActivity.class, next(main)).setup().get();
    }

    @Test
    public void removeProfileOnlyAfterConfirm() throws Exception {
        Backend a = join("ara"), b = join("bin"), me = join("mina");
        // Two cards are drawn, and page 0 is expected to show bin's card.
        draw(me, 2);
        MainActivity m = lounge(me);
        page(m, 0);
        assertTrue(text(m, R.id.text_profile_text).startsWith(b.username() + ", "));

        m.findViewById(R.id.btn_delete_profile).performClick();
        assertTrue(texts(popup(m)).contains(m.getString(R.string.DELETE_PROFILE)));
        click(m, R.id.btn_cancel);
        // Cancel leaves both cards on the server.
        assertEquals(2, cards(me).length());

        m.findViewById(R.id.btn_delete_profile).performClick();
        click(m, R.id.btn_ok);
        // The pager counts 2 pages after the removal, while the server lists 1 card.
        waitFor(() -> pager(m).getAdapter().getCount() == 2);
        assertEquals(1, cards(me).length());
        assertTrue(text(m, R.id.text_profile_text).startsWith(a.username() + ", "));
    }

    @Test
    public void retryAfterFailedRemoveSendsTheRemoveAgain() throws Exception {
        join("ara");
        Backend me = join("mina");
        draw(me, 1);
        MainActivity m = lounge(me);
        page(m, 0);
        // The real NetworkInfo objects are kept so they can be put back before the retry.
        ConnectivityManager cm = (ConnectivityManager) m.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Both Wi-Fi and mobile report DISCONNECTED, so the app sees no connection at all.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));

        m.findViewById(R.id.btn_delete_profile).performClick();
        click(m, R.id.btn_ok);
        waitForPopupText(m, R.string.json_err_no_connection);
        // The network is restored while the error popup is still up. Its OK button, labelled
        // RETRY, then sends the removal again.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        assertEquals(m.getString(R.string.RETRY), text(popup(m), R.id.btn_ok));
        click(m, R.id.btn_ok);
        // After the retry the server lists no card and the pager counts 1 page.
        waitFor(() -> pager(m).getAdapter().getCount() == 1);
        assertEquals(0, cards(me).length());
    }

    @Test
    public void removeFromProfileScreenClosesItAndReloadsLounge() throws Exception {
        join("ara");
        join("bin");
        Backend me = join("mina");
        JSONArray cards = draw(me, 2);
        MainActivity m = lounge(me);
        page(m, 0);
        ProfileViewActivity view = openProfile(m);
        view.findViewById(R.id.btn_more).performClick();
        click(view, R.id.btn_delete_profile);
        click(view, R.id.btn_ok);
        // Removing from the profile screen finishes that screen and reloads the lounge, which
        // again counts 2 pages.
        waitFor(view::isFinishing);
        waitFor(() -> pager(m).getAdapter().getCount() == 2);

        // the card went meanwhile (removed on another device): the server's message, the screen stays
        ProfileViewActivity view2 = openProfile(m);
        // The second card of draw's list is removed on the server while the profile screen is
        // open, so the app's removal is refused.
        me.call("lounge/delete", null, "idx", cards.getJSONObject(1).getString("idx"));
        view2.findViewById(R.id.btn_more).performClick();
        click(view2, R.id.btn_delete_profile);
        click(view2, R.id.btn_ok);
        waitForPopupText(view2, R.string.SERVER_CODE_1);
        // After the server's error the profile screen stays open.
        assertFalse(view2.isFinishing());
    }

    @Test
    public void reportFromLoungeProfileHidesIt() throws Exception {
        Backend a = join("ara"), b = join("bin"), me = join("mina");
        draw(me, 2);
        MainActivity m = lounge(me);
        page(m, 0);
        ProfileViewActivity view = openProfile(m);

        view.findViewById(R.id.btn_more).performClick();
        click(view, R.id.btn_report);
        // Closing the report popup without a reason keeps the screen and both cards.
        click(view, R.id.btn_popup_close);
        assertFalse(view.popupController.hasPopupView());
        assertFalse(view.isFinishing());
        assertEquals(2, cards(me).length());

        view.findViewById(R.id.btn_more).performClick();
        click(view, R.id.btn_report);
        click(view, R.id.btn_report_spam);
        waitFor(view::isFinishing);
        waitFor(() -> pager(m).getAdapter().getCount() == 2);
        assertEquals(1, cards(me).length());
        // After the report the lounge shows ara's card in place of bin's.
        assertTrue(text(m, R.id.text_profile_text).startsWith(a.username() + ", "));
    }

    @Test
    public void reportFromRatingProfileReportsTheRating() throws Exception {
        Backend a = join("ara"), me = join("mina");
        start(me);
        JSONObject rating = me.call("lounge/candidate", null).getJSONObject("rating");
        assertEquals(a.username(), rating.getJSONObject("info").getString("username"));
        List<Integer> commands = new ArrayList<>();
        // The static hook records the id of every UI command the screen sends. The report is
        // expected to send exactly one, id 17.
        ProfileViewActivity.mUICommandIntf = (id, obj, p1, p2) -> commands.add(id);
        ProfileViewActivity view = Robolectric.buildActivity(ProfileViewActivity.class, new Intent()
                .putExtra("profile_type", "rating").putExtra("profile", rating.toString())).setup().get();

        view.findViewById(R.id.btn_more).performClick();
        click(view, R.id.btn_report);
        click(view, R.id.btn_report_bad_photo);
        waitFor(view::isFinishing);
        assertEquals(List.of(17), commands);
        // optJSONObject gives null when no rating candidate is left. Either way the reported
        // member must not be offered again.
        JSONObject next = me.call("lounge/candidate", null).optJSONObject("rating");
        assertTrue(next == null || !a.username().equals(next.getJSONObject("info").getString("username")));
    }

    @Test
    public void compensationForLikeToMemberWhoLeft() throws Exception {
        Backend x = join("xena"), y = join("yuna"), me = join("mina");
        me.buyGems();
        JSONArray cards = draw(me, 2);
        for (int i = 0; i < 2; i++)
            me.call("lounge/like", null, "idx", cards.getJSONObject(i).getString("idx"), "target", "profile", "type", "like");
        x.call("member/leave", null);
        y.call("member/leave", null);
        MainActivity m = lounge(me);
        page(m, 0);
        // Credit reads 300 before collecting, and the compensation button is visible.
        assertEquals("300", text(m, R.id.text_credit));
        assertEquals(View.VISIBLE, m.findViewById(R.id.btn_receive_compensation).getVisibility());

        m.findViewById(R.id.btn_receive_compensation).performClick();
        waitForPopupText(m, R.string.COMPENSATION_COMPLETE);
        click(m, R.id.btn_ok);
        waitFor(() -> pager(m).getAdapter().getCount() == 2 && !m.popupController.hasPopupView());
        // Credit reads 400 after the compensation and the lounge reload.
        assertEquals("400", text(m, R.id.text_credit));

        // already collected elsewhere: the server refuses
        me.call("lounge/compensation", null, "idx", cards.getJSONObject(1).getString("idx"));
        page(m, 0);
        m.findViewById(R.id.btn_receive_compensation).performClick();
        waitForPopupText(m, R.string.SERVER_CODE_1);
    }

    static boolean[] hearts(View life) {
        boolean[] on = new boolean[3];
        for (int i = 0; i < 3; i++)
            on[i] = life.findViewWithTag("heart_" + (i + 1)).isSelected();
        return on;
    }

    @Test
    public void rechargeEmptyHearts() throws Exception {
        for (String name : new String[] {"ara", "bin", "chae"})
            join(name);
        Backend me = join("mina");
        receiveWelcomeGift(me);
        draw(me, 3);
        MainActivity m = lounge(me);
        // After the welcome gift and three draws, the member starts with no hearts.
        assertEquals(0, MyProfile.getInstance().heartCount());

        m.findViewById(R.id.btn_heart).performClick();
        View life = popup(m);
        assertArrayEquals(new boolean[3], hearts(life));
        // With all hearts empty, the popup offers RECHARGE_3_HEART for 100.
        assertEquals("100", text(life, R.id.tv_cookie_price));
        assertEquals(m.getString(R.string.RECHARGE_3_HEART), text(life, R.id.tv_recharge));

        click(m, R.id.btn_recharge);
        // The recharge fills the third heart and shows the hearts-exist text. The popup stays on
        // top, and credit drops to 0.
        waitFor(() -> hearts(life)[2]);
        assertEquals(View.VISIBLE, life.findViewById(R.id.text_heart_exist).getVisibility());
        waitFor(() -> popup(m) == life);
        assertEquals("0", text(m, R.id.text_credit));
    }

    @Test
    public void rechargeClosesWithHeartsLeftAndOffersStoreWithoutCredits() throws Exception {
        for (String name : new String[] {"ara", "bin", "chae"})
            join(name);
        Backend me = join("mina");
        draw(me, 2);
        MainActivity m = lounge(me);
        long life = me.call("lounge/lounge", null).getJSONObject("member").getLong("life");

        m.findViewById(R.id.btn_heart).performClick();
        // With hearts left, the button reads OK and only closes the popup. The server's life value
        // stays the same.
        assertEquals(m.getString(R.string.OK), text(popup(m), R.id.tv_recharge));
        click(m, R.id.btn_recharge);
        assertFalse(m.popupController.hasPopupView());
        assertEquals(life, me.call("lounge/lounge", null).getJSONObject("member").getLong("life"));

        // One more draw, then a lounge reload, leaves no hearts for the second recharge.
        me.call("lounge/new", null);
        m.findViewById(R.id.tab_lounge).performClick();
        waitFor(() -> MyProfile.getInstance().heartCount() == 0 && !m.popupController.hasPopupView());
        m.findViewById(R.id.btn_heart).performClick();
        click(m, R.id.btn_recharge);
        // Without credits the recharge gets SERVER_CODE_60. OK then starts StoreActivity.
        waitForPopupText(m, R.string.SERVER_CODE_60);
        click(m, R.id.btn_ok);
        assertEquals(StoreActivity.class.getName(), next(m).getComponent().getClassName());
    }

    /** Prefs of an install whose 7th lounge visit falls on its 4th day: the rate-this-app prompt is due. */
    static void reviewDue() {
        Context c = RuntimeEnvironment.getApplication();
        // The stored version equals the installed one. The counters and a fixed past check date
        // are set so the next visit counts as a new day.
        PrefUtil.setStrValue(c, "lastAppVersion", AppUtil.getAppVersion(c));
        PrefUtil.setIntValue(c, "reviewCheckCount", 7);
        PrefUtil.setIntValue(c, "reviewCheckDayCount", 3);
        PrefUtil.setStrValue(c, "lastReviewCheckDate", "20000101");
    }

    @Test
    public void reviewPromptBackCountsAsLaterAndRateNowOpensMarket() throws Exception {
        start(join("mina"));
        reviewDue();
        MainActivity m = openMain();
        // Back closes the prompt without starting any activity.
        ShadowDialog.getLatestDialog().onBackPressed();
        waitFor(() -> true);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(next(m));
        Context c = RuntimeEnvironment.getApplication();
        // Back is handled like later: no review version is stored and the visit count goes back to
        // 0.
        assertNull(PrefUtil.getStrValue(c, "lastReviewVersion", null));
        assertEquals(0, PrefUtil.getIntValue(c, "reviewCheckCount", 0));
        // MyProfile's counter reads the day count and day as the prompt writes them
        reviewDue();
        // Reading the prefs reviewDue wrote, the counter moves the day count from 3 to 4.
        MyProfile.getInstance().checkReviewAlert();
        assertEquals(4, PrefUtil.getIntValue(c, "reviewCheckDayCount", 0));

        reviewDue();
        MainActivity again = openMain();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_review).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Rate now opens the market page of the app's package and stores the installed version as
        // reviewed.
        assertEquals("market://details?id=kr.co.dalrino.starg", next(again).getDataString());
        assertEquals(AppUtil.getAppVersion(c), PrefUtil.getStrValue(c, "lastReviewVersion", null));
        // with no store on the device, the prompt still closes
        reviewDue();
        MainActivity noStore = openMain();
        // With checkActivities(true), Robolectric throws when no activity can take the intent. The
        // finally block turns the check off again for later tests.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_review).performClick();
        } finally {
            shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // after an update the More tab does not ask again either: it reads the date the prompt wrote
        PrefUtil.setStrValue(c, "lastReviewVersion", "1.0.5");
        // With a last review version set, the More tab does not ask for a review again.
        assertFalse(MyProfile.getInstance().needNewVersionReview());
    }

    /** The web pop-up the lounge opened, closed by the button given; its result goes back to the lounge. */
    static String showPopup(MainActivity m, int button) {
        Intent web = next(m);
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The page is built from the recorded intent, and the given button is expected to finish
        // it.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        page.findViewById(button).performClick();
        assertTrue(page.isFinishing());
        // RESULT_CANCELED goes back to the lounge whichever button was clicked.
        shadowOf(m).receiveResult(web, Activity.RESULT_CANCELED, null);
        waitFor(() -> true);
        return web.getStringExtra("url");
    }

    @Test
    public void announcementsShowOneAfterAnotherSkippingBlockedToday() throws Exception {
        Backend me = join("mina");
        String u1 = "https://localhost/notice1", u2 = "https://localhost/notice2";
        Path file = Paths.get("stubs/server/target/data/popup");
        // Two announcement URLs are written in order. The file is deleted in the finally block, so
        // later tests see none.
        Files.write(file, List.of(u1, u2));
        try {
            MainActivity m = lounge(me);
            // The first is blocked for today and the second just closed, after which nothing more
            // is started.
            assertEquals(u1, showPopup(m, R.id.btn_block_today));
            assertEquals(u2, showPopup(m, R.id.btn_right));
            assertNull(next(m));

            MainActivity again = openMain();
            // On the next visit only the second shows, because the first is blocked for today.
            assertEquals(u2, showPopup(again, R.id.btn_right));
            assertNull(next(again));

            // the block was for today only: one dated yesterday no longer holds
            Context c = RuntimeEnvironment.getApplication();
            String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String yesterday = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 86400000L));
            // The stored block list's date for today is rewritten to yesterday, so the block no
            // longer holds and the first announcement shows again.
            PrefUtil.setStrValue(c, "blockPopupItems", PrefUtil.getStrValue(c, "blockPopupItems", null).replace(today, yesterday));
            MainActivity tomorrow = openMain();
            assertEquals(u1, showPopup(tomorrow, R.id.btn_right));
        } finally {
            Files.delete(file);
        }
    }

    /** Types the text into the profile field's edit pop-up and confirms it. */
    static void editField(EditProfileActivity edit, int field, String value) {
        // The field's row opens an edit popup. Its input is set and then confirmed with OK.
        edit.findViewById(field).performClick();
        ((EditText) popup(edit).findViewById(R.id.edit_input)).setText(value);
        click(edit, R.id.btn_ok);
    }

    @Test
    public void completeProfileFromIncompletePopup() throws Exception {
        join("ara");
        // A member with no photo, whose like leads to the incomplete-profile popup.
        Backend me = Backend.joinWithoutPhoto(Backend.unique("mina"), "female");
        draw(me, 1);
        MainActivity m = lounge(me);
        page(m, 0);
        m.findViewById(R.id.btn_like).performClick();
        // Later closes the popup without starting anything.
        click(m, R.id.btn_later);
        assertFalse(m.popupController.hasPopupView());
        assertNull(next(m));

        m.findViewById(R.id.btn_like).performClick();
        click(m, R.id.btn_edit_profile);
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, next(m)).setup().get();
        View camera = edit.findViewById(R.id.photo_0).findViewById(R.id.btn_camera);
        camera.performClick();
        // The first item of the camera dialog starts an ACTION_PICK intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = next(edit);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40 by 30 JPEG file is written, so the app has an image to read from the
            // returned URI.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Once the upload is done, the first slot hides its camera button and the server lists one
        // photo. The next slot then offers its camera.
        waitFor(() -> camera.getVisibility() == View.GONE && !edit.popupController.hasPopupView());
        assertEquals(1, me.call("member/profile", null).getJSONArray("photo").length());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.photo_1).findViewById(R.id.btn_camera).getVisibility());

        String newName = Backend.unique("mina");
        editField(edit, R.id.layout_username, newName);
        waitFor(() -> text(edit, R.id.text_username).equals(newName));
        assertEquals(newName, me.call("member/profile", null).getJSONObject("info").getString("username"));
    }

    @Test
    public void editProfileFromBlockedLounge() throws Exception {
        join("ara");
        Backend me = join("mina");
        draw(me, 1);
        Path file = Paths.get("stubs/server/target/data/blocked");
        // Listing the member's email in this file makes the server treat the member as blocked.
        Files.write(file, List.of(me.email));
        try {
            MainActivity m = lounge(me);
            String blocked = m.getString(R.string.CHAT_BLOCKED);
            // Both lounge pages show CHAT_BLOCKED, and the like button stays invisible on every
            // page.
            assertEquals(List.of(blocked, blocked), texts(pager(m)));
            assertEquals(View.INVISIBLE, m.findViewById(R.id.btn_like).getVisibility());
            page(m, 0);
            assertEquals(View.INVISIBLE, m.findViewById(R.id.btn_like).getVisibility());
            m.findViewById(R.id.btn_edit_profile).performClick();
            EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, next(m)).setup().get();
            assertEquals(me.username(), text(edit, R.id.text_username));
        } finally {
            Files.delete(file);
            // The file is deleted and MyProfile's member status set back to activated, since the
            // singleton would otherwise keep the blocked status for later tests.
            MyProfile.getInstance().setMemberStatus("activated");
        }
    }

    @Test
    public void editProfileFromMoreTabChecksEachField() throws Exception {
        Backend me = join("mina");
        start(me);
        MainActivity m = openMain();
        m.findViewById(R.id.tab_more).performClick();
        waitFor(() -> m.findViewById(R.id.image_photo) != null && !m.popupController.hasPopupView());
        m.findViewById(R.id.image_photo).performClick();
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, next(m)).setup().get();
        assertEquals(me.username(), text(edit, R.id.text_username));

        // A two-letter name is refused with SERVER_CODE_149, and "1m70" with INVALID_HEIGHT. Each
        // error popup is dismissed with OK.
        editField(edit, R.id.layout_username, "ab");
        assertEquals(List.of(edit.getString(R.string.SERVER_CODE_149)), texts(popup(edit).findViewById(R.id.text_message)));
        click(edit, R.id.btn_ok);
        editField(edit, R.id.layout_height, "1m70");
        assertEquals(List.of(edit.getString(R.string.INVALID_HEIGHT)), texts(popup(edit).findViewById(R.id.text_message)));
        click(edit, R.id.btn_ok);

        editField(edit, R.id.layout_company, "Acme");
        waitFor(() -> text(edit, R.id.text_company).equals("Acme"));
        editField(edit, R.id.layout_height, "170");
        waitFor(() -> text(edit, R.id.text_height).equals("170"));
        // The rejected values changed nothing on the server: the name is unchanged and the height
        // is 170.
        JSONObject info = me.call("member/profile", null).getJSONObject("info");
        assertEquals(me.username(), info.getString("username"));
        assertEquals(170, info.getInt("height"));
    }
}
