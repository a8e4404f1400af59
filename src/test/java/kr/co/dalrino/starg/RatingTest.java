/*
 * Drives the app's Rating tab under Robolectric against the server that Backend calls. Each test
 * joins fresh members, and rateAll has the rater score every existing candidate through the API,
 * so only the members who join after that remain. The test then opens MainActivity through main
 * and ratingTab and acts on the candidate views. main resets the shared singletons
 * (EventDispatcher, AlertUtil, MyProfile) before logging in, so every screen here is built through
 * it. Scores given in the tab, in the profile view or through the API are read back from
 * lounge/candidate. The report and like popups that follow a rating are reached with popup.
 */
package kr.co.dalrino.starg;

import static kr.co.dalrino.starg.Backend.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import app.pattern.EventDispatcher;
import app.util.AlertUtil;

import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.ui.etc.StoreActivity;
import kr.co.dalrino.starg.ui.main.MainActivity;
import kr.co.dalrino.starg.ui.main.chat.ChatMessageActivity;
import kr.co.dalrino.starg.ui.profile.ProfileViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RatingTest extends AppTest {

    /** The member rates everyone it can be shown, so only members who join later are left to rate. */
    static void rateAll(Backend me) throws Exception {
        // optJSONObject returns null once the reply has no rating object, which ends the loop. The
        // loop relies on each lounge/rate moving the server on to another candidate, since next=1
        // asks for the following one.
        JSONObject c;
        while ((c = me.call("lounge/candidate", null, "version", "2", "next", "1").optJSONObject("rating")) != null)
            me.call("lounge/rate", null, "idx", c.getString("idx"), "score", "3");
    }

    /** Clears what the app's singletons kept from earlier tests; MainActivity logged in as the member, lounge loaded. */
    static MainActivity main(Backend me) {
        // An earlier test may have left these singletons in use. All three are reset before logIn,
        // so the new member's login is the only one MyProfile holds.
        EventDispatcher.getInstance().close();
        AlertUtil.hideProgress();
        MyProfile.getInstance().logout();
        logIn(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup only runs the lifecycle, and the lounge reply arrives later. Waiting for
        // loungeInfo and for every popup to close means the first screen is fully loaded before a
        // test touches it.
        waitFor(() -> MyProfile.getInstance().loungeInfo() != null && !main.popupController.hasPopupView());
        return main;
    }

    /** The Rating tab once its candidate (or the no-candidate message) is shown. */
    static MainActivity ratingTab(Backend me) {
        MainActivity main = main(me);
        main.findViewById(R.id.tab_review).performClick();
        // The tab ends in one of two states: the NO_RATING popup title when nobody is left to
        // rate, or layout_rate showing a candidate. The wait accepts either one.
        waitFor(() -> text(main, R.id.text_popup_title).equals(main.getString(R.string.NO_RATING)) || shown(main, R.id.layout_rate));
        return main;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void waitForCandidate(MainActivity main, Backend b) {
        // The name line reads "username, ...". Matching the prefix together with the comma keeps a
        // username that is the start of a longer one from matching.
        waitFor(() -> shown(main, R.id.layout_rate) && text(main, R.id.text_profile_username).startsWith(b.username() + ", "));
    }

    /** Touches the bar at its n-th star as a finger does. */
    static void tapStar(RatingBar bar, int n) {
        // Aims at 0.3 of a star short of the right edge of star n. For example, with no padding, a
        // width of 500 and 5 stars, n=4 gives x = 500 × 3.7 / 5 = 370, inside the fourth star and
        // clear of its borders.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * (n - 0.3f) / bar.getNumStars();
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point, 50 ms apart, sent through dispatchTouchEvent. The
        // bar handles them as a user's touch, unlike setRating.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    static void rateInTab(MainActivity main, int stars) {
        tapStar(main.findViewById(R.id.rating), stars);
        // layout_rating_result appears once the rating is taken. Also waiting for the popup to
        // close ensures the server's reply has been handled before the next step.
        waitFor(() -> shown(main, R.id.layout_rating_result) && !main.popupController.hasPopupView());
    }

    /** The topmost popup of the activity (popups are the last views added to its content). */
    static View popup(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        // If no popup is open, this returns the activity's own layout, because the lookup takes
        // the last child whatever it is.
        return content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void getCandidatesAndPassUntilNoneLeft() throws Exception {
        Backend me = join("rater");
        rateAll(me);
        Backend first = join("first"), second = join("second");
        // Without next=1 the reply holds the current candidate. The tab later shows second with
        // this score, so that candidate is second, the newest joiner.
        JSONObject c = me.call("lounge/candidate", null, "version", "2").getJSONObject("rating");
        me.call("lounge/rate", null, "idx", c.getString("idx"), "score", "4");
        MainActivity main = ratingTab(me);
        // the newest member, already rated: the score and the time it holds
        waitForCandidate(main, second);
        // The result viewer shows as many stars as the score, so getNumStars reads back the 4
        // given through the API.
        assertEquals(4, ((RatingBar) main.findViewById(R.id.rating_viewer)).getNumStars());
        waitFor(() -> text(main, R.id.text_rating_time).startsWith("23"));
        main.findViewById(R.id.btn_pass).performClick();
        // Passing moves on to first, which has not been rated, so no result layout shows for it.
        waitForCandidate(main, first);
        assertFalse(shown(main, R.id.layout_rating_result));
        rateInTab(main, 5);
        // After first is rated, passing finds nobody left. The NO_RATING title and the
        // WAIT_FOR_RATING text replace layout_rate.
        main.findViewById(R.id.btn_pass).performClick();
        waitFor(() -> text(main, R.id.text_popup_title).equals(main.getString(R.string.NO_RATING)));
        assertFalse(shown(main, R.id.layout_rate));
        assertEquals(main.getString(R.string.WAIT_FOR_RATING), text(main, R.id.text_popup_sub));
    }

    @Test
    public void rateInTheTab() throws Exception {
        Backend me = join("rater");
        rateAll(me);
        Backend one = join("one");
        MainActivity main = ratingTab(me);
        waitForCandidate(main, one);
        RatingBar bar = main.findViewById(R.id.rating);
        // set by the app, not by the user: nothing is sent
        bar.setRating(3);
        // The condition is always true, so this only lets queued work run once. Any request
        // setRating might trigger gets its chance before the checks.
        waitFor(() -> true);
        assertFalse(main.popupController.hasPopupView());
        // The server still reports no score for the candidate after setRating.
        assertFalse(me.call("lounge/candidate", null, "version", "2").getJSONObject("rating").has("score"));
        tapStar(bar, 4);
        // The bar turns read-only as soon as the tap lands, before the reply comes back.
        assertTrue(bar.isIndicator());
        waitFor(() -> shown(main, R.id.layout_rating_result));
        assertEquals(4, ((RatingBar) main.findViewById(R.id.rating_viewer)).getNumStars());
        // A score of 4 opens the like panel and not the report panel.
        // lowRatingAsksToReportThePhoto shows that a score of 1 does the reverse.
        assertTrue(shown(main, R.id.layout_rating_like));
        assertFalse(shown(main, R.id.layout_rating_report));
        assertEquals(4, me.call("lounge/candidate", null, "version", "2").getJSONObject("rating").getInt("score"));
    }

    @Test
    public void rateInTheProfileView() throws Exception {
        Backend me = join("rater");
        rateAll(me);
        Backend one = join("one");
        MainActivity main = ratingTab(me);
        waitForCandidate(main, one);
        main.findViewById(R.id.image_photo).performClick();
        // Under Robolectric the click only records the intent. The test builds ProfileViewActivity
        // from it by hand, with profile_type "rating".
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals("rating", next.getStringExtra("profile_type"));
        ProfileViewActivity view = Robolectric.buildActivity(ProfileViewActivity.class, next).setup().get();
        assertTrue(text(view, R.id.text_profile_username).startsWith(one.username() + ", "));
        tapStar(view.findViewById(R.id.rating), 2);
        // Rating in the profile view closes it. The tab then shows the 2 stars, and the server
        // holds a score of 2.
        assertTrue(view.isFinishing());
        waitFor(() -> shown(main, R.id.layout_rating_result));
        assertEquals(2, ((RatingBar) main.findViewById(R.id.rating_viewer)).getNumStars());
        assertEquals(2, me.call("lounge/candidate", null, "version", "2").getJSONObject("rating").getInt("score"));
    }

    /** The username of the member the member draws next in the lounge (a reported member is never drawn). */
    static String draw(Backend me) throws Exception {
        // Asks for a new card, then reads the lounge; the newest card is the last element of the
        // lounge array.
        me.call("lounge/new", null, "version", "2");
        JSONArray cards = me.call("lounge/lounge", null, "version", "2").getJSONArray("lounge");
        return cards.getJSONObject(cards.length() - 1).getJSONObject("info").getString("username");
    }

    @Test
    public void lowRatingAsksToReportThePhoto() throws Exception {
        // older joins before the rater, so rateAll rates it, and it is never a tab candidate. It
        // comes back later only as a lounge draw.
        Backend older = join("older"), me = join("rater");
        rateAll(me);
        Backend first = join("first"), second = join("second");
        MainActivity main = ratingTab(me);
        waitForCandidate(main, second);
        rateInTab(main, 1);
        assertTrue(shown(main, R.id.layout_rating_report));
        assertFalse(shown(main, R.id.layout_rating_like));
        // No: the next candidate, nothing reported
        main.findViewById(R.id.btn_report_no).performClick();
        waitForCandidate(main, first);
        rateInTab(main, 1);
        main.findViewById(R.id.btn_report_yes).performClick();
        waitFor(() -> text(main, R.id.text_popup_title).equals(main.getString(R.string.NO_RATING)));
        // second was given 1 star but not reported, so it is still drawn. first was reported and
        // is skipped, so the draws give second and then older.
        assertEquals(second.username(), draw(me));
        assertEquals(older.username(), draw(me));
    }

    /** The Rating tab on the candidate, rated 4 stars, with the like popup open. */
    static MainActivity likePopup(Backend me, Backend one) throws Exception {
        MainActivity main = ratingTab(me);
        waitForCandidate(main, one);
        rateInTab(main, 4);
        main.findViewById(R.id.btn_like).performClick();
        // The like popup's two options show their prices: 200 for a like and 300 for a like with
        // chat.
        assertEquals("200", ((TextView) popup(main).findViewById(R.id.text_like_credit)).getText().toString());
        assertEquals("300", ((TextView) popup(main).findViewById(R.id.text_like_chat_credit)).getText().toString());
        return main;
    }

    @Test
    public void likeOpensTheProfileInTheLounge() throws Exception {
        Backend me = join("rater");
        // Both like tests buy gems first, and the balances they end with differ by the option
        // prices.
        me.buyGems();
        rateAll(me);
        Backend one = join("one");
        MainActivity main = likePopup(me, one);
        popup(main).findViewById(R.id.layout_like).performClick();
        // The confirmation popup is the one with a text_time view; its OK moves the app to the
        // lounge card of one.
        waitFor(() -> popup(main).findViewById(R.id.text_time) != null);
        popup(main).findViewById(R.id.btn_ok).performClick();
        waitFor(() -> main.findViewById(R.id.text_profile_text) != null
                && text(main, R.id.text_profile_text).startsWith(one.username() + ", "));
        assertTrue(shown(main, R.id.layout_chat_now));
        // 300 is left after the 200 like. The chat test spends 300 from the same purchase and ends
        // at 200, so both start from 500.
        assertEquals("300", text(main, R.id.text_credit));
    }

    @Test
    public void likeWithChatOpensTheChat() throws Exception {
        Backend me = join("rater");
        me.buyGems();
        rateAll(me);
        Backend one = join("one");
        MainActivity main = likePopup(me, one);
        popup(main).findViewById(R.id.layout_like_chat_now).performClick();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can still
        // take it afterwards.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatMessageActivity.class.getName(), next.getComponent().getClassName());
        JSONArray chats = me.call("lounge/match", null, "version", "2").getJSONArray("match");
        // The first entry of the match list is the chat the like just made. Its idx is the matchId
        // handed to ChatMessageActivity.
        assertEquals(chats.getJSONObject(0).getString("idx"), next.getStringExtra("matchId"));
        assertEquals(200, me.call("lounge/lounge", null, "version", "2").getJSONObject("member").getInt("credit"));
    }

    @Test
    public void likeWithoutPhotoOrGems() throws Exception {
        // A member without a photo gets a popup whose btn_later simply closes it.
        Backend bare = Backend.joinWithoutPhoto(Backend.unique("bare"), "male");
        rateAll(bare);
        Backend one = join("one");
        MainActivity main = ratingTab(bare);
        waitForCandidate(main, one);
        rateInTab(main, 5);
        main.findViewById(R.id.btn_like).performClick();
        popup(main).findViewById(R.id.btn_later).performClick();
        assertFalse(main.popupController.hasPopupView());

        // A second rater with a photo but no gems: the like fails with the SERVER_CODE_60 message,
        // and OK opens StoreActivity.
        Backend me = join("rater");
        rateAll(me);
        one = join("one");
        main = ratingTab(me);
        waitForCandidate(main, one);
        rateInTab(main, 5);
        main.findViewById(R.id.btn_like).performClick();
        popup(main).findViewById(R.id.layout_like).performClick();
        assertEquals(main.getString(R.string.SERVER_CODE_60), ((TextView) popup(main).findViewById(R.id.text_message)).getText().toString());
        popup(main).findViewById(R.id.btn_ok).performClick();
        assertEquals(StoreActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
