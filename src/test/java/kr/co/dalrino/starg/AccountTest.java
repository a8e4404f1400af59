/*
 * Robolectric tests that drive the account screens through the Backend helper: e-mail and Facebook
 * log-in and sign-up with their input errors, password reset, region picking on the map, the terms
 * pages, automatic log-in, tab switching and notification taps. Each test begins logged out
 * through loggedOut. It then builds activities, types into fields, clicks or drags views, and
 * follows each new screen with open, which builds the activity from the intent the previous screen
 * started. Activity results are handed back by hand with receiveResult. Asynchronous work is
 * waited on with idle, waitFor or the main looper. Places takes the place of Geocoder, and its
 * static found and error fields decide what each lookup returns.
 */
package kr.co.dalrino.starg;

import static kr.co.dalrino.starg.StartTest.idle;
import static kr.co.dalrino.starg.StartTest.loggedOutNow;
import static kr.co.dalrino.starg.StartTest.online;
import static kr.co.dalrino.starg.StartTest.shows;
import static kr.co.dalrino.starg.StartTest.started;
import static kr.co.dalrino.starg.StartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import app.util.AlertUtil;
import app.util.PrefUtil;

import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.ui.etc.FindPasswordActivity;
import kr.co.dalrino.starg.ui.etc.LocationActivity;
import kr.co.dalrino.starg.ui.etc.WebViewActivity;
import kr.co.dalrino.starg.ui.login.IntroActivity;
import kr.co.dalrino.starg.ui.login.LoginActivity;
import kr.co.dalrino.starg.ui.main.MainActivity;
import kr.co.dalrino.starg.ui.main.chat.ChatMessageActivity;
import kr.co.dalrino.starg.ui.main.lounge.LoungeFragment;
import kr.co.dalrino.starg.ui.main.match.MatchFragment;
import kr.co.dalrino.starg.ui.main.more.MoreFragment;
import kr.co.dalrino.starg.ui.main.rating.RatingFragment;
import kr.co.dalrino.starg.ui.register.JoinActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Installs Places in place of Geocoder for every test in this class.
 */
@Config(shadows = AccountTest.Places.class)
public class AccountTest extends AppTest {

    /** The Geocoder here (the app makes one per lookup): the test's addresses, or its error. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * The addresses a lookup returns, cut to the maximum the caller asks for. Before each test
         * this is reset to one Gangnam-gu, Seoul address.
         */
        static List<Address> found;
        static String error;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
            // A set error wins over found: the lookup throws an IOException with that text, and
            // regionWithoutPlace expects a toast for it.
            if (error != null)
                throw new IOException(error);
            // min keeps subList in range; for example, max 1 over two addresses returns only the
            // first, and an empty list returns an empty list.
            return found.subList(0, Math.min(max, found.size()));
        }
    }

    @Before
    public void loggedOut() {
        // Hides any progress left by an earlier test so it does not carry into this one.
        AlertUtil.hideProgress();
        loggedOutNow();
        // Clears the Facebook test account and token, so a Facebook click signs in nobody unless a
        // test sets an account, as facebookLoginCancelled relies on.
        FacebookSdk.setTestAccount(null, null, null, null, null, null);
        AccessToken.setCurrentAccessToken(null);
        Places.found = List.of(place("Gangnam-gu", "Seoul"));
        Places.error = null;
    }

    static Address place(String locality, String adminArea) {
        Address a = new Address(Locale.KOREA);
        a.setLocality(locality);
        a.setAdminArea(adminArea);
        // Each place has the country code KR. regionWithoutPlace clears it to try a place with no
        // country.
        a.setCountryCode("KR");
        return a;
    }

    /** The screen `from` started last, checked to be `cls`, shown. */
    static <T extends Activity> T open(Activity from, Class<T> cls) {
        // started checks that from started cls and returns that intent. setup takes the activity
        // through create, start and resume so it is ready for clicks.
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    static JoinActivity emailJoin() {
        // The login_type extra "Email" opens the join form with its password fields, unlike the
        // Facebook form in signUpWithFacebook.
        return Robolectric.buildActivity(JoinActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                JoinActivity.class).putExtra("login_type", "Email")).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** A finger moving from (x, y) to (x + dx, y) on a view; dx 0 is a tap (ButtonEditText takes only those). */
    static void drag(View v, int x, int y, int dx) {
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t. The up event comes 50 ms later and dx pixels to the
        // side, so drag(v, 200, 100, -100) ends at x = 100.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y, 0));
        // idle lets the handlers queued by the touch run before the caller checks anything.
        idle();
    }

    /** Types the text into the field (none for 0), taps the button, checks the alert and closes it with OK. */
    static void expectAlert(Activity a, int field, String text, int button, int message) {
        // field 0 presses the button with whatever is already typed, as in the empty-form check.
        if (field != 0)
            type(a, field, text);
        a.findViewById(button).performClick();
        // Waiting allows a server reply to arrive before the message is expected. Tapping OK
        // closes the alert, so the next expectAlert starts with none open.
        waitFor(() -> shows(a, a.getString(message)));
        tap(a, a.getString(R.string.OK));
    }

    /** A member joined with Facebook through the backend, and the Facebook account the stand-in signs in. */
    static String facebookMember() throws Exception {
        // Backend.unique makes the id unique for this run, so the e-mail and the "fbtoken-" token
        // belong only to this member.
        String id = Backend.unique("1"), email = id + "@fb.test";
        // The facebook_token sent here is the token the Facebook tests later expect
        // MyProfile.getToken to hold.
        new Backend(email).call("member/join", null, "email", email, "facebook_token", "fbtoken-" + id, "username",
                Backend.unique("fb"), "birthday", "1990-01-02", "gender", "male", "latitude", "35.1", "longitude", "129.0",
                "place", "Busan", "country", "kr");
        // The Facebook birthday is given in month/day/year order.
        FacebookSdk.setTestAccount(id, "Kim", email, "male", "01/02/1990", null);
        return id;
    }

    /** From the join screen to the region map, which gets a location fix (37.4979, 127.0276). */
    static LocationActivity pickRegion(JoinActivity join) {
        // Grants fine location and turns the GPS provider on, so the map screen can get a fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A tap (dx 0) on the region field opens the map screen.
        drag(join.findViewById(R.id.edit_region), 2, 2, 0);
        LocationActivity loc = open(join, LocationActivity.class);
        idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.4979);
        fix.setLongitude(127.0276);
        // The fix at 37.4979, 127.0276 is answered by the default Places address, Gangnam-gu,
        // Seoul.
        shadowOf(lm).simulateLocation(fix);
        idle();
        return loc;
    }

    /** The surface of the map stand-in, which a finger drags. */
    static View map(LocationActivity loc) {
        View root = loc.getSupportFragmentManager().findFragmentById(R.id.fragment_map).getView();
        // The view that takes touches sits two levels under the map fragment's root, so this path
        // depends on that layout.
        return ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(0);
    }

    static void done(JoinActivity join, LocationActivity loc) {
        // Done must finish the map. Its result code and intent are then handed to join, keyed by
        // the intent that started the map, just as the platform would return them.
        loc.findViewById(R.id.btn_right).performClick();
        assertTrue(loc.isFinishing());
        shadowOf(join).receiveResult(loc.getIntent(), shadowOf(loc).getResultCode(), shadowOf(loc).getResultIntent());
    }

    static void pickBirthday(JoinActivity join, int year, int month, int day) {
        drag(join.findViewById(R.id.edit_birthday), 2, 2, 0);
        // The birthday field opens a DatePickerDialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a month counted from 0, so pickBirthday(join, 1995, 2, 4) picks 4 March
        // 1995, which signUpWithEmail expects as "1995-03-04".
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Logs the member in and launches the app to its tabs. */
    static ActivityController<MainActivity> mainOf(Backend member) {
        logIn(member);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The app counts as loaded once the lounge tab exists and no popup remains after log-in.
        waitFor(() -> c.get().findViewById(R.id.tab_lounge) != null && !c.get().popupController.hasPopupView());
        return c;
    }

    /** The user, in another app, taps a notification: the one MainActivity (singleTask) gets its intent. */
    static void tapNotification(ActivityController<MainActivity> c, String cmd, String idx) {
        Intent intent = new Intent(c.get(), MainActivity.class).putExtra("cmd", cmd);
        // A null idx leaves the extra out, as for a notification that has none.
        if (idx != null)
            intent.putExtra("idx", idx);
        // pause and stop send the app to the background. newIntent delivers the tap through
        // onNewIntent, and restart and resume bring the app back.
        c.pause().stop().newIntent(intent).restart().resume();
        idle();
    }

    @Test
    public void logInWithEmail() throws Exception {
        String username = Backend.unique("log");
        Backend member = Backend.join(username, "male");
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.text_login_email).performClick();
        LoginActivity login = open(intro, LoginActivity.class);
        type(login, R.id.edit_email, member.email);
        type(login, R.id.edit_password, Backend.PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // The log-in screen finishing means it succeeded. Its result is then fed to intro, which
        // must also finish with RESULT_OK.
        waitFor(login::isFinishing);
        assertEquals(username, MyProfile.getInstance().getMemberInfo().getJSONObject("info").getString("username"));
        shadowOf(intro).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        assertTrue(intro.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
    }

    @Test
    public void logInMistakes() throws Exception {
        Backend member = Backend.join("mis");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int send = R.id.btn_login;
        // The checks fail one after another: empty e-mail, bad format, missing password, then a
        // wrong password the server rejects with code 10. Fields keep their text between calls, so
        // each line corrects only the previous mistake.
        expectAlert(login, 0, null, send, R.string.ENTER_EMAIL);
        expectAlert(login, R.id.edit_email, "abc@", send, R.string.INVALID_EMAIL);
        expectAlert(login, R.id.edit_email, member.email, send, R.string.ENTER_PASSWORD);
        expectAlert(login, R.id.edit_password, "wrong1", send, R.string.SERVER_CODE_10);
        // Offline: Retry/End; Retry once online logs in (the keyboard's Done sends too).
        type(login, R.id.edit_password, Backend.PASSWORD);
        // The network is off before Done is pressed, so the request fails. Letting the looper run
        // 100 ms starts it before the test waits for the no-connection alert with its Retry
        // button.
        online(false);
        ((EditText) login.findViewById(R.id.edit_password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitFor(() -> shows(login, login.getString(R.string.json_err_no_connection)));
        online(true);
        tap(login, login.getString(R.string.RETRY));
        // Retry, pressed once the network is back, resends the same e-mail and password and ends
        // with RESULT_OK.
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void resetForgottenPassword() throws Exception {
        Backend member = Backend.join(Backend.unique("pw"), "male");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.text_forgot_password).performClick();
        FindPasswordActivity find = open(login, FindPasswordActivity.class);
        expectAlert(find, R.id.edit_email, member.email, R.id.btn_right, R.string.RESET_PASSWORD_EMAIL_SENT);
        // A sent reset mail shows its notice but leaves the screen open.
        assertFalse(find.isFinishing());
    }

    @Test
    public void resetPasswordMistakes() {
        FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class).setup().get();
        expectAlert(find, 0, null, R.id.btn_right, R.string.ENTER_EMAIL);
        expectAlert(find, R.id.edit_email, "abc@", R.id.btn_right, R.string.INVALID_EMAIL);
        // An unused address, unique for this run, gets the server's code 10 message.
        expectAlert(find, R.id.edit_email, Backend.unique("nobody") + "@test.kr", R.id.btn_right, R.string.SERVER_CODE_10);
    }

    @Test
    public void signUpWithEmail() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.layout_join).performClick();
        JoinActivity join = open(intro, JoinActivity.class);
        String username = Backend.unique("new");
        signUp(join, username);
        waitFor(join::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());
        JSONObject info = MyProfile.getInstance().getMemberInfo().getJSONObject("info");
        assertEquals(username, info.getString("username"));
        assertEquals("female", info.getString("gender"));
        assertEquals("1995-03-04", info.getString("birthday"));
        // The place is the default Places address, and the saved password is "secret1" without the
        // space that signUp typed before it.
        assertEquals("Gangnam-gu, Seoul", info.getString("place"));
        assertEquals(MyProfile.LoginType.Email, MyProfile.getInstance().getLoginType());
        assertEquals("secret1", MyProfile.getInstance().getPassword());
    }

    /** Fills the e-mail sign-up form for a female member of that name (password "secret1", typed with a space) and sends it. */
    static void signUp(JoinActivity join, String username) {
        // A space after the e-mail and before each password is typed on purpose. signUpWithEmail
        // checks that the saved password is trimmed.
        type(join, R.id.edit_email, username + "@test.kr ");
        type(join, R.id.edit_password, " secret1");
        type(join, R.id.edit_confirm_password, " secret1");
        type(join, R.id.edit_username, username);
        pickBirthday(join, 1995, 2, 4);
        // The map result must arrive before the form is sent, because a missing region gives
        // JOIN_SELECT_REGION.
        done(join, pickRegion(join));
        join.findViewById(R.id.radio_female).performClick();
        join.findViewById(R.id.check_agree).performClick();
        join.findViewById(R.id.btn_sign_up).performClick();
    }

    @Test
    public void signUpWhoseLogInFailsLeavesTheFormUsable() {
        JoinActivity join = emailJoin();
        signUp(join, Backend.unique("nl"));
        // The join is on its way; the log-in after it finds no network.
        online(false);
        // Each poll moves the main looper 20 ms, until the log-in that follows the join meets the
        // dead network and its alert shows.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return shows(join, join.getString(R.string.json_err_no_connection));
        });
        online(true);
        tap(join, join.getString(R.string.OK));
        // No popup may remain after OK, so the form can be used again.
        assertFalse(join.popupController.hasPopupView());
    }

    @Test
    public void signUpMistakes() throws Exception {
        Backend taken = Backend.join(Backend.unique("tk"), "male");
        JoinActivity join = emailJoin();
        int send = R.id.btn_sign_up;
        // The checks run in a fixed order: e-mail, password present, password too short ("abc",
        // code 112), confirmation, username present, too short ("ab", code 149), username format,
        // birthday, region, terms. Last comes the server's code 11.
        expectAlert(join, 0, null, send, R.string.ENTER_EMAIL);
        expectAlert(join, R.id.edit_email, "abc@", send, R.string.INVALID_EMAIL);
        expectAlert(join, R.id.edit_email, taken.email, send, R.string.ENTER_PASSWORD);
        expectAlert(join, R.id.edit_password, "abc", send, R.string.SERVER_CODE_112);
        type(join, R.id.edit_password, "secret1");
        expectAlert(join, R.id.edit_confirm_password, "secret2", send, R.string.CONFIRM_PASSWORD_MISMATCH);
        expectAlert(join, R.id.edit_confirm_password, "secret1", send, R.string.ENTER_USERNAME);
        expectAlert(join, R.id.edit_username, "ab", send, R.string.SERVER_CODE_149);
        expectAlert(join, R.id.edit_username, "a b c", send, R.string.INVALID_USERNAME);
        expectAlert(join, R.id.edit_username, Backend.unique("mk"), send, R.string.ENTER_BIRTHDAY);
        pickBirthday(join, 1990, 0, 1);
        expectAlert(join, 0, null, send, R.string.JOIN_SELECT_REGION);
        drag(join.findViewById(R.id.edit_region), 2, 2, 0);
        // The map is skipped here. A region result with the extras LocationActivity returns is
        // handed straight to join.
        shadowOf(join).receiveResult(started(join, LocationActivity.class), Activity.RESULT_OK, new Intent()
                .putExtra("lat", 37.5).putExtra("lng", 127.0).putExtra("place", "Seoul").putExtra("country", "kr"));
        expectAlert(join, 0, null, send, R.string.JOIN_AGREE_TERMS);
        join.findViewById(R.id.check_agree).performClick();
        expectAlert(join, 0, null, send, R.string.SERVER_CODE_11); // the e-mail is taken
        assertFalse(join.isFinishing());
    }

    @Test
    public void signUpWithFacebook() throws Exception {
        // The Facebook picture: a real JPEG, served by the backend as another member's photo.
        Backend other = Backend.join(Backend.unique("pic"), "male");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8×8 JPEG is uploaded for another member, so the picture URL given to the Facebook
        // account points to a real image that the app can download.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        other.call("member/add.photo", jpeg.toByteArray());
        String picture = other.call("member/profile", null).getJSONArray("photo").getString(1);
        String id = Backend.unique("2");
        FacebookSdk.setTestAccount(id, "Lee", id + "@fb.test", "female", "03/04/1995", picture);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.layout_facebook).performClick();
        // Not joined yet (backend error 33): the sign-up form opens for Facebook, filled from the Graph.
        waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
        JoinActivity join = open(intro, JoinActivity.class);
        waitFor(() -> !join.popupController.hasPopupView());
        assertEquals(id + "@fb.test", ((TextView) join.findViewById(R.id.edit_email)).getText().toString());
        // A Facebook member has no password, so its field is hidden.
        assertEquals(View.GONE, join.findViewById(R.id.edit_password).getVisibility());
        assertTrue(((CompoundButton) join.findViewById(R.id.radio_female)).isChecked());
        type(join, R.id.edit_username, Backend.unique("fb"));
        done(join, pickRegion(join));
        join.findViewById(R.id.check_agree).performClick();
        join.findViewById(R.id.btn_sign_up).performClick();
        waitFor(join::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(join).getResultCode());
        JSONObject profile = MyProfile.getInstance().getMemberInfo();
        assertEquals("female", profile.getJSONObject("info").getString("gender"));
        assertEquals("1995-03-04", profile.getJSONObject("info").getString("birthday"));
        // The downloaded picture becomes the new profile's only photo.
        assertEquals(1, profile.getJSONArray("photo").length());
        assertEquals("fbtoken-" + id, MyProfile.getInstance().getToken());
    }

    @Test
    public void pickRegionOnMap() {
        JoinActivity join = emailJoin();
        LocationActivity loc = pickRegion(join);
        assertTrue(shows(loc, "Gangnam-gu, Seoul"));
        // A drag to the left moves the centre east; the place follows.
        Places.found = List.of(place(null, "Gyeonggi-do"));
        drag(map(loc), 200, 100, -100);
        assertTrue(shows(loc, "Gyeonggi-do"));
        done(join, loc);
        Intent result = shadowOf(loc).getResultIntent();
        assertEquals(37.4979, result.getDoubleExtra("lat", 0), 1e-9);
        // A drag 100 px to the left moves the centre east: the longitude ends above the fix, while
        // the latitude stays at 37.4979.
        assertTrue(result.getDoubleExtra("lng", 0) > 127.0276);
        assertEquals("kr", result.getStringExtra("country"));
        assertEquals("Gyeonggi-do", ((TextView) join.findViewById(R.id.edit_region)).getText().toString());
    }

    @Test
    public void regionWithoutPlace() {
        Places.found = List.of();
        LocationActivity loc = pickRegion(emailJoin());
        // Over the sea: no place, and Done does nothing.
        assertTrue(shows(loc, loc.getString(R.string.UNKNOWN_LOCATION)));
        // An empty lookup shows UNKNOWN_LOCATION, and Done keeps the screen open.
        loc.findViewById(R.id.btn_right).performClick();
        assertFalse(loc.isFinishing());
        // A failing lookup says so.
        Places.error = "no service";
        drag(map(loc), 200, 100, -100);
        assertEquals(loc.getString(R.string.GET_FROM_LOCATION_ERROR), ShadowToast.getTextOfLatestToast());
        assertFalse(loc.isFinishing());
        // A place that belongs to no country.
        Places.error = null;
        // A place with no locality and no country code still shows its admin area.
        Address sea = place(null, "East Sea");
        sea.setCountryCode(null);
        Places.found = List.of(sea);
        drag(map(loc), 200, 100, -100);
        assertTrue(shows(loc, "East Sea"));
    }

    @Test
    public void termsAndPrivacyPages() {
        JoinActivity join = emailJoin();
        TextView agree = join.findViewById(R.id.text_agree);
        URLSpan[] links = ((Spanned) agree.getText()).getSpans(0, agree.length(), URLSpan.class);
        // The agree text carries exactly two links, the terms first and privacy second.
        assertEquals(2, links.length);
        for (URLSpan link : links) {
            link.onClick(agree);
            Intent view = shadowOf(join).getNextStartedActivity();
            // Each link's intent must resolve to WebViewActivity, which loads the page named in
            // the link's url parameter.
            assertEquals(WebViewActivity.class.getName(), join.getPackageManager().resolveActivity(view, 0).activityInfo.name);
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, view).setup().get();
            String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
            // The expected page is built from server_domain and the language code. The type is
            // service for the first link and privacy for the second.
            assertEquals("https://" + join.getString(R.string.server_domain) + "/policy.php?type="
                    + (link == links[0] ? "service" : "privacy") + "&hl=" + Constants.getLanguageCode(), url);
            page.findViewById(R.id.btn_right).performClick();
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void logInWithFacebook() throws Exception {
        String id = facebookMember();
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.layout_facebook).performClick();
        waitFor(intro::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertEquals(MyProfile.LoginType.Facebook, MyProfile.getInstance().getLoginType());
        assertEquals("fbtoken-" + id, MyProfile.getInstance().getToken());
    }

    @Test
    public void facebookLoginCancelled() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.layout_facebook).performClick();
        idle();
        // No account chosen: quietly back to logged out, no message.
        assertFalse(intro.popupController.hasPopupView() || intro.isFinishing());
        // With no account chosen, the login type is still Logout.
        assertEquals(MyProfile.LoginType.Logout, MyProfile.getInstance().getLoginType());
    }

    @Test
    public void autoLogInOnNextLaunch() throws Exception {
        logIn(Backend.join(Backend.unique("auto"), "male"));
        // setLoginData(null) drops the session in memory but keeps the stored login. MainActivity
        // must then log in on its own and start no other screen.
        MyProfile.getInstance().setLoginData(null); // a new launch: only the stored login is left
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.findViewById(R.id.tab_lounge) != null);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void autoLogInWithFacebookOrChangedPassword() throws Exception {
        String id = facebookMember();
        // A stored Facebook login makes the launch log in with that token.
        MyProfile.getInstance().setLoginInfo(MyProfile.LoginType.Facebook, "fbtoken-" + id);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> a.findViewById(R.id.tab_lounge) != null);
        assertEquals("fbtoken-" + id, MyProfile.getInstance().getToken());

        // The password was changed elsewhere: the app logs out and shows the intro.
        loggedOutNow();
        Backend member = Backend.join("chg");
        logIn(member);
        // The password changes on the server, so the stored login no longer works.
        member.call("member/change.password", null, "password", Backend.PASSWORD, "new_password", "other12");
        MyProfile.getInstance().setLoginData(null);
        // hasGuideShown is set so no guide comes first. After two seconds of looper time, the
        // failed log-in must have led to IntroActivity.
        PrefUtil.setConfigBool(RuntimeEnvironment.getApplication(), "hasGuideShown", true);
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> !MyProfile.getInstance().isAutoLoginEnabled());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        started(b, IntroActivity.class);
    }

    @Test
    public void switchTabsAndLeave() throws Exception {
        MainActivity a = mainOf(Backend.join(Backend.unique("tab"), "male")).get();
        // Parallel arrays: each tab and the fragment it must place in layout_contents.
        int[] tabs = {R.id.tab_review, R.id.tab_chat, R.id.tab_more, R.id.tab_lounge};
        Class<?>[] shown = {RatingFragment.class, MatchFragment.class, MoreFragment.class, LoungeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            a.findViewById(tabs[i]).performClick();
            idle();
            assertTrue(a.findViewById(tabs[i]).isSelected());
            assertEquals(shown[i], a.getSupportFragmentManager().findFragmentById(R.id.layout_contents).getClass());
            waitFor(() -> !a.popupController.hasPopupView());
        }
        // The first back press only shows a toast; the second one within the app's window finishes
        // the activity.
        a.onBackPressed();
        assertEquals(a.getString(R.string.PRESS_BACK_ONCE_MORE_TO_EXIT), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void notificationOpensWhatItPointsTo() throws Exception {
        ActivityController<MainActivity> c = mainOf(Backend.join("noti"));
        MainActivity a = c.get();
        // The manifest keeps one MainActivity, so a tapped notification reaches it through onNewIntent.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                a.getPackageManager().getActivityInfo(new ComponentName(a, MainActivity.class), 0).launchMode);
        // "chat" with idx 42 selects the chat tab and opens ChatMessageActivity with matchId 42.
        tapNotification(c, "chat", "42");
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertTrue(a.findViewById(R.id.tab_chat).isSelected());
        assertEquals("42", started(a, ChatMessageActivity.class).getStringExtra("matchId"));
        // "lounge" switches the selection back to the lounge tab.
        tapNotification(c, "lounge", "7");
        assertTrue(a.findViewById(R.id.tab_lounge).isSelected());

        // Without idx the chat list opens and no chat; an unknown cmd changes nothing.
        tapNotification(c, "chat", null);
        waitFor(() -> !a.popupController.hasPopupView());
        tapNotification(c, "nothing", "3");
        assertTrue(a.findViewById(R.id.tab_chat).isSelected());
        // A second of looper time gives any delayed start a chance to run. Neither the chat tap
        // without idx nor the unknown cmd may start a screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
