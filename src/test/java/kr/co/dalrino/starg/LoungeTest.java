/*
 * Drives the app's Lounge tab end to end under Robolectric. Static helpers act as other members
 * through Backend calls to build server state: joined members, drawn cards, received gifts and
 * likes. Each test then opens MainActivity as one member, taps views and checks the card text,
 * action rows, popups and started intents. The popup, idle and next helpers wait through waitFor
 * until no LoadingPopupView is up or a start is queued, so requests finish before any assert. The
 * order of the setup calls matters, because the lounge opens on the card drawn last.
 */
package kr.co.dalrino.starg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import app.pattern.EventDispatcher;
import app.util.AlertUtil;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kr.co.dalrino.starg.controls.LightPopupView;
import kr.co.dalrino.starg.controls.LoadingPopupView;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.ui.etc.GalleryActivity;
import kr.co.dalrino.starg.ui.etc.StoreActivity;
import kr.co.dalrino.starg.ui.main.MainActivity;
import kr.co.dalrino.starg.ui.main.chat.ChatMessageActivity;
import kr.co.dalrino.starg.ui.main.lounge.ProfileListActivity;
import kr.co.dalrino.starg.ui.popup.ChatPopup;
import kr.co.dalrino.starg.ui.popup.LifePopup;
import kr.co.dalrino.starg.ui.popup.LikeBackPopup;
import kr.co.dalrino.starg.ui.popup.LikeOkPopup;
import kr.co.dalrino.starg.ui.popup.LikePopup;
import kr.co.dalrino.starg.ui.popup.MatchPopup;
import kr.co.dalrino.starg.ui.popup.NewPopup;
import kr.co.dalrino.starg.ui.profile.ProfileViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The Lounge tab of MainActivity, its grid, profile and gallery screens and popups. */
public class LoungeTest extends AppTest {

    /**
     * Whole years from the fixed birth date to today, so the value moves on each birthday; every
     * expected card text is the name, then ", ", then this number.
     */
    static final int AGE = Period.between(LocalDate.of(1995, 3, 4), LocalDate.now()).getYears();
    /**
     * Filled by start with each controller it builds, so close can tear down every activity a test
     * created.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void close() {
        // Walks each controller back through pause, stop and destroy so no activity from one test
        // stays alive into the next.
        for (ActivityController<?> c : opened)
            c.pause().stop().destroy();
    }

    // ---- backend side (other members, and what the app would have done earlier)

    static Backend join(String name) throws Exception {
        // Every member made here joins as "female".
        return Backend.join(name, "female");
    }

    static void draw(Backend m) throws Exception {
        // Adds one card to m's lounge; several tests count the cards that result after a series of
        // draws.
        m.call("lounge/new", null, "version", "2");
    }

    static void gift(Backend m) throws Exception {
        // Receives only the first inbox entry; an empty inbox makes getJSONObject(0) throw a
        // JSONException. In likesProfile one gift followed by one 100-credit like leaves 0
        // credits.
        JSONObject item = m.call("lounge/inbox", null).getJSONArray("item").getJSONObject(0);
        m.call("lounge/receive", null, "idx", "" + item.getInt("idx"));
    }

    static void like(Backend m, String username) throws Exception {
        // Scans m's current lounge and likes each card with that username; with no match it makes
        // no call and raises no error.
        JSONArray cards = m.call("lounge/lounge", null, "version", "2").getJSONArray("lounge");
        for (int i = 0; i < cards.length(); i++)
            if (cards.getJSONObject(i).getJSONObject("info").getString("username").equals(username))
                m.call("lounge/like", null, "idx", "" + cards.getJSONObject(i).getInt("idx"), "target", "profile", "type", "like");
    }

    /** Member pA, left with 0 credits, whose lounge cards are, oldest first: pC, who liked pA; pB; pD, whom pA liked. */
    static Backend threeCards(String p) throws Exception {
        // Traced order: C draws and receives a gift, then likes A's card; B joins; A draws, D
        // joins, A draws again, and A receives a gift that pays for the like of D.
        Backend a = join(p + "A");
        Backend c = join(p + "C");
        // A is the only other member at this point, and like(c, pA) below needs a card named pA in
        // C's lounge.
        draw(c);
        gift(c);
        like(c, p + "A");
        join(p + "B");
        draw(a);
        // D joins only after A's first draw, which leaves B as the only new member for that draw.
        join(p + "D");
        draw(a);
        gift(a);
        like(a, p + "D");
        return a;
    }

    /**
     * Fails unless m has exactly one match, and returns its idx, which tests compare with the chat
     * intent's matchId and with the other member's match.
     */
    static int matchWith(Backend m) throws Exception {
        JSONArray list = m.call("lounge/match", null, "version", "2").getJSONArray("match");
        assertEquals(1, list.length());
        return list.getJSONObject(0).getInt("idx");
    }

    // ---- app side

    /** Logs the member in and starts the app on the Lounge tab as on a fresh start; waits for lounge/lounge. */
    MainActivity open(Backend me) throws Exception {
        // Clears state left by a previous test before starting the activity.
        logIn(me);
        EventDispatcher.getInstance().close();
        AlertUtil.hideProgress();
        // Clearing the cached lounge info means the waitFor below can pass only after this start's
        // own lounge/lounge answer, not on stale data.
        MyProfile.getInstance().setLoungeInfo(null);
        MainActivity a = start(MainActivity.class, null);
        waitFor(() -> MyProfile.getInstance().loungeInfo() != null && idle(a));
        return a;
    }

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // The controller is recorded before setup so close also tears it down; setup takes the
        // activity through create and resume, and get returns it.
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        opened.add(c);
        return c.setup().get();
    }

    /** No spinner up. */
    static boolean idle(Activity a) {
        // Only direct children of the content frame are checked, so a spinner nested deeper does
        // not count.
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof LoadingPopupView)
                return false;
        return true;
    }

    /** The topmost popup of the activity, once no spinner is up. */
    static View popup(Activity a) {
        // Waits for spinners to go first, so a popup raised when a request returns is already
        // attached.
        waitFor(() -> idle(a));
        ViewGroup content = a.findViewById(android.R.id.content);
        // Only the last child counts: a LightPopupView lying under some other view gives null.
        View top = content.getChildAt(content.getChildCount() - 1);
        return top instanceof LightPopupView ? top : null;
    }

    static void tap(View root, int id) {
        // A missing id makes findViewById return null, and the next line then throws a
        // NullPointerException.
        View v = root.findViewById(id);
        // Hidden controls fail the test here instead of receiving a click the user could not make.
        assertEquals(View.VISIBLE, v.getVisibility());
        v.performClick();
        waitFor(() -> true);
    }

    static void tap(Activity a, int id) {
        // The decor view covers the whole window, the tab bar included, not just one fragment.
        tap(a.getWindow().getDecorView(), id);
    }

    static View lounge(MainActivity a) {
        // Returns whichever fragment fills layout_contents, so once another tab is selected this
        // is that tab's view, not the lounge.
        return a.getSupportFragmentManager().findFragmentById(R.id.layout_contents).getView();
    }

    /** The action row under the card (Like, Like back, Chat now, new card); the pager has a layout_new_profile too. */
    static View actions(MainActivity a) {
        // Looking buttons up inside this row keeps the pager's own layout_new_profile from being
        // matched.
        return (View) lounge(a).findViewById(R.id.btn_like).getParent();
    }

    static String card(MainActivity a) {
        // Holds the "name, age" line of the current card.
        return ((TextView) lounge(a).findViewById(R.id.text_profile_text)).getText().toString();
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String str(int id, Object... args) {
        // Formats args into the string resource, as String.format would.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    /** The countdown text of a card that ends at expiry (epoch seconds). */
    static String timeLeft(long expiry) {
        // Integer division floors, e.g. an expiry 3 h 5 min 59 s away gives 185 minutes and so 3
        // and 5; callers keep retrying with waitFor in case a minute boundary is crossed.
        long minutes = (expiry - System.currentTimeMillis() / 1000) / 60;
        return str(R.string.HOUR_MINUTE_LEFT, minutes / 60, minutes % 60);
    }

    static long expiry(String username) throws Exception {
        // Reads the app's cached lounge info, not the backend, and throws an AssertionError naming
        // the user when no card has that name.
        JSONArray cards = MyProfile.getInstance().loungeInfo().getJSONArray("lounge");
        for (int i = 0; i < cards.length(); i++)
            if (cards.getJSONObject(i).getJSONObject("info").getString("username").equals(username))
                return cards.getJSONObject(i).getLong("expiry_time");
        throw new AssertionError(username);
    }

    static Intent next(Activity a, Class<?> type) {
        // getNextStartedActivity removes the intent it returns, so the following call sees the
        // next start.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing mobile leaves Wi-Fi as the only network, which is connected or absent depending
        // on on.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    // ---- browse today's lounge profiles

    @Test
    public void browsesTodaysProfiles() throws Exception {
        // A holds 0 credits and three cards, and the lounge opens on brwD, the newest one.
        Backend a = threeCards("brw");
        MainActivity main = open(a);
        View top = lounge(main);

        // first load: the newest card, which a liked and may now chat with
        assertEquals("brwD, " + AGE, card(main));
        assertTrue(shown(actions(main), R.id.layout_chat_now) && !shown(actions(main), R.id.btn_like));
        long end = expiry("brwD");
        waitFor(() -> ((TextView) top.findViewById(R.id.text_profile_time)).getText().toString().equals(timeLeft(end)));
        assertEquals("0", ((TextView) top.findViewById(R.id.text_credit)).getText().toString());
        // The unread dot is up because nothing marks the inbox as read yet.
        assertTrue(shown(top, R.id.view_unread));

        tap(top, R.id.image_prev_page_2);
        assertEquals("brwC, " + AGE, card(main));
        assertTrue(shown(actions(main), R.id.layout_like_back) && !shown(actions(main), R.id.btn_like));
        tap(top, R.id.image_next_page_1);
        assertEquals("brwB, " + AGE, card(main));
        assertTrue(shown(actions(main), R.id.btn_like) && !shown(actions(main), R.id.layout_chat_now));

        // the inbox dot goes once the inbox was read after its newest entry
        MyProfile.getInstance().setInboxReadTime(System.currentTimeMillis() / 1000 + 60);
        tap(main, R.id.tab_lounge);
        waitFor(() -> idle(main));
        assertFalse(shown(lounge(main), R.id.view_unread));
        // Reloading the tab keeps the card the user was on.
        assertEquals("brwB, " + AGE, card(main));
    }

    @Test
    public void offlineLoungeOffersRetry() throws Exception {
        // offB is A's only card, so it is the one shown once the retry succeeds.
        Backend a = join("offA");
        join("offB");
        draw(a);
        MainActivity main = open(a);
        network(false);
        // the failure reaches a lounge already left for another tab: nothing shows. No idle between
        // the clicks, so the More tab replaces the lounge before the 10 ms failure arrives
        main.findViewById(R.id.tab_lounge).performClick();
        tap(main, R.id.tab_more);
        // Advancing 100 ms lets the 10 ms failure arrive.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(null, popup(main));

        tap(main, R.id.tab_lounge);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        View dialog = popup(main);
        // The dialog reads the no-connection message, then END and RETRY.
        assertEquals(List.of(str(R.string.json_err_no_connection), str(R.string.END), str(R.string.RETRY)), texts(dialog));

        network(true);
        // btn_ok is tapped only after the network is back on, so the lounge reload it triggers
        // succeeds.
        tap(dialog, R.id.btn_ok);
        waitFor(() -> idle(main) && popup(main) == null);
        assertEquals("offB, " + AGE, card(main));
    }

    // ---- jump to a profile from the grid

    @Test
    public void jumpsToProfileFromGrid() throws Exception {
        Backend a = join("grdA");
        join("grdB");
        draw(a);
        join("grdC");
        draw(a);
        MainActivity main = open(a);
        // grdC was drawn last, so it is shown first.
        assertEquals("grdC, " + AGE, card(main));

        tap(lounge(main), R.id.btn_profile_list);
        Intent grid = next(main, ProfileListActivity.class);
        ProfileListActivity list = start(ProfileListActivity.class, grid);
        GridView cells = list.findViewById(R.id.grid_list);
        // The grid holds both drawn cards, and cell 0 leads to grdB, the earlier draw.
        assertEquals(2, cells.getCount());
        tap(cells.getChildAt(0), R.id.image_profile);
        assertTrue(list.isFinishing());
        // Robolectric does not hand back activity results by itself, so the grid's result code and
        // data are passed to main here.
        shadowOf(main).receiveResult(grid, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        waitFor(() -> card(main).equals("grdB, " + AGE));

        // closing the grid without a pick leaves the lounge where it was
        tap(lounge(main), R.id.btn_profile_list);
        grid = next(main, ProfileListActivity.class);
        list = start(ProfileListActivity.class, grid);
        tap(list, R.id.btn_close);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        // A cancel carries no data, matching what the close button set.
        shadowOf(main).receiveResult(grid, Activity.RESULT_CANCELED, null);
        assertEquals("grdB, " + AGE, card(main));
    }

    // ---- view a profile, its photos full screen

    @Test
    public void viewsProfileAndItsPhotosFullScreen() throws Exception {
        Backend a = join("viwA");
        Backend b = join("viwB");
        // One added photo gives B's profile the two photo pages counted below.
        b.call("member/add.photo", new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});
        draw(a);
        MainActivity main = open(a);
        ViewPager cards = lounge(main).findViewById(R.id.pager_profile);
        // Pages are tagged with their position, so the current item's tag finds the visible card.
        cards.findViewWithTag(cards.getCurrentItem()).performClick();
        Intent intent = next(main, ProfileViewActivity.class);
        assertEquals("lounge", intent.getStringExtra("profile_type"));

        ProfileViewActivity view = start(ProfileViewActivity.class, intent);
        View screen = view.getWindow().getDecorView();
        assertEquals("viwB, " + AGE, ((TextView) screen.findViewById(R.id.text_profile_username)).getText().toString());
        long end = expiry("viwB");
        waitFor(() -> ((TextView) screen.findViewById(R.id.text_title)).getText().toString().equals(timeLeft(end)));
        // A has not liked B, so only the Like control shows.
        assertTrue(shown(screen, R.id.btn_like) && !shown(screen, R.id.layout_like_back) && !shown(screen, R.id.layout_chat_now));
        // the stand-in's places have no geocoder answer here: the place line is hidden
        assertFalse(shown(screen, R.id.text_profile_place));
        ViewPager photos = view.findViewById(R.id.pager_photo);
        assertEquals(2, photos.getAdapter().getCount());

        photos.setCurrentItem(1);
        // The tagged page exists only after the pager lays out the newly selected item.
        waitFor(() -> photos.findViewWithTag(1) != null);
        photos.findViewWithTag(1).performClick();
        Intent full = next(view, GalleryActivity.class);
        // The position of the clicked photo travels with the gallery intent.
        assertEquals(1, full.getIntExtra("photo_position", -1));
        GalleryActivity gallery = start(GalleryActivity.class, full);
        ViewPager pages = gallery.findViewById(R.id.view_pager);
        assertEquals("viwB", ((TextView) gallery.findViewById(R.id.text_title)).getText().toString());
        assertEquals(1, pages.getCurrentItem());
        assertEquals(2, pages.getAdapter().getCount());

        // the page shown when the gallery closes becomes the profile's photo page
        pages.setCurrentItem(0);
        tap(gallery, R.id.btn_close);
        assertTrue(gallery.isFinishing());
        // Closing the gallery moved the profile's pager to page 0, the gallery's last page.
        assertEquals(0, photos.getCurrentItem());
    }

    @Test
    public void galleryOfProfileWithoutPhotosIsEmpty() throws Exception {
        // The profile JSON has only info.username and no photos, so the title still shows the name
        // while the pager has no pages.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("profile", new JSONObject().put("info", new JSONObject().put("username", "nophoto")).toString());
        GalleryActivity gallery = start(GalleryActivity.class, intent);
        assertEquals(0, ((ViewPager) gallery.findViewById(R.id.view_pager)).getAdapter().getCount());
        assertEquals("nophoto", ((TextView) gallery.findViewById(R.id.text_title)).getText().toString());
    }

    // ---- draw a new profile card

    @Test
    public void drawsNewCard() throws Exception {
        Backend a = join("newA");
        MainActivity main = open(a);
        // B joins after the lounge loaded, so the first screen has no card and offers a new one
        // instead.
        join("newB");
        assertTrue(shown(actions(main), R.id.layout_new_profile) && !shown(lounge(main), R.id.layout_profile_text));

        tap(lounge(main), R.id.btn_new_profile);
        View popup = popup(main);
        assertTrue(popup instanceof NewPopup);
        tap(popup, R.id.layout_new);
        waitFor(() -> idle(main) && card(main).equals("newB, " + AGE));
        // One draw gives exactly one card.
        assertEquals(1, MyProfile.getInstance().loungeInfo().getJSONArray("lounge").length());

        // the trailing page of the pager offers the same
        tap(lounge(main), R.id.image_next_page_1);
        ViewPager cards = lounge(main).findViewById(R.id.pager_profile);
        // With one card, item 1 is the trailing new-card page.
        assertEquals(1, cards.getCurrentItem());
        tap(cards, R.id.layout_new_profile);
        assertTrue(popup(main) instanceof NewPopup);
    }

    @Test
    public void noHeartsOpensLifePopup() throws Exception {
        Backend a = join("lifA");
        // Each pass adds one member and one card, three draws in all, which leaves A no hearts.
        for (String name : new String[] {"lifB", "lifC", "lifD"}) {
            join(name);
            draw(a);
        }
        MainActivity main = open(a);
        assertEquals(0, MyProfile.getInstance().heartCount());
        tap(lounge(main), R.id.btn_new_profile);
        tap(popup(main), R.id.layout_new);
        assertTrue(popup(main) instanceof LifePopup);
        // The refused draw added no card.
        assertEquals(3, MyProfile.getInstance().loungeInfo().getJSONArray("lounge").length());
    }

    // ---- like, like back, chat now

    @Test
    public void likesProfile() throws Exception {
        Backend a = join("likA");
        join("likB");
        draw(a);
        gift(a);
        MainActivity main = open(a);
        tap(actions(main), R.id.btn_like);
        View popup = popup(main);
        assertTrue(popup instanceof LikePopup);
        // The popup prices a like at 100 and a like with chat at 200.
        assertEquals(List.of("100", "200"), List.of(((TextView) popup.findViewById(R.id.text_like_credit)).getText().toString(),
                ((TextView) popup.findViewById(R.id.text_like_chat_credit)).getText().toString()));
        tap(popup, R.id.layout_like);

        View ok = popup(main);
        assertTrue(ok instanceof LikeOkPopup);
        // A fresh like's countdown starts just under 72 hours.
        waitFor(() -> ((TextView) ok.findViewById(R.id.text_time)).getText().toString().startsWith("71:59:"));
        tap(ok, R.id.btn_ok);
        assertEquals(null, popup(main));
        assertTrue(shown(actions(main), R.id.layout_chat_now) && !shown(actions(main), R.id.btn_like));
        // The gift's credits went to the like, so 0 remain.
        assertEquals("0", ((TextView) lounge(main).findViewById(R.id.text_credit)).getText().toString());
    }

    @Test
    public void likeBackMatchesAndOpensTheChat() throws Exception {
        Backend a = join("bakA");
        Backend b = join("bakB");
        draw(b);
        gift(b);
        like(b, "bakA");
        // A's gift pays for the 100-credit like back.
        gift(a);
        MainActivity main = open(a);
        assertEquals("bakB, " + AGE, card(main));
        tap(actions(main), R.id.btn_like_back);
        View popup = popup(main);
        assertTrue(popup instanceof LikeBackPopup);
        assertEquals("100", ((TextView) popup.findViewById(R.id.text_like_back_credit)).getText().toString());
        tap(popup, R.id.layout_like_back);

        popup = popup(main);
        assertTrue(popup instanceof MatchPopup);
        tap(popup, R.id.btn_ok);
        Intent chat = next(main, ChatMessageActivity.class);
        assertEquals("" + matchWith(b), chat.getStringExtra("matchId"));
        // Both members see the same match, so the chat opened for A belongs to B's match too.
        assertEquals(matchWith(b), matchWith(a));
    }

    @Test
    public void likeWithChatAndChatNowOpenTheChat() throws Exception {
        Backend a = join("chtA");
        Backend b = join("chtB");
        draw(a);
        Backend c = join("chtC");
        draw(a);
        // buyGems leaves A 500 credits, as the final sum shows.
        a.buyGems();
        like(a, "chtB");
        MainActivity main = open(a);

        // chtC was drawn last and is shown first; chtB sits one page back.
        assertEquals("chtC, " + AGE, card(main));
        tap(actions(main), R.id.btn_like);
        tap(popup(main), R.id.layout_like_chat_now);
        Intent chat = next(main, ChatMessageActivity.class);
        assertEquals("" + matchWith(c), chat.getStringExtra("matchId"));

        tap(main, R.id.tab_lounge);
        // Returning to the tab reloads the lounge, so the wait lasts until the action row exists
        // again.
        waitFor(() -> idle(main) && lounge(main).findViewById(R.id.btn_like) != null);
        tap(lounge(main), R.id.image_prev_page_1);
        assertEquals("chtB, " + AGE, card(main));
        tap(actions(main), R.id.btn_chat_now);
        View popup = popup(main);
        assertTrue(popup instanceof ChatPopup);
        assertEquals("150", ((TextView) popup.findViewById(R.id.text_chat_now_credit)).getText().toString());
        tap(popup, R.id.layout_chat_now);
        chat = next(main, ChatMessageActivity.class);
        assertEquals("" + matchWith(b), chat.getStringExtra("matchId"));
        // 500 minus 100 for liking chtB, 200 for liking chtC with chat and 150 for chatting now
        // with chtB leaves 50.
        assertEquals(500 - 100 - 200 - 150, a.call("lounge/lounge", null, "version", "2").getJSONObject("member").getInt("credit"));
    }

    @Test
    public void tooFewCreditsOfferTheStore() throws Exception {
        Backend a = threeCards("crd");
        MainActivity main = open(a);
        // Each shortfall dialog starts with the store label and the code-60 message.
        List<String> offer = List.of(str(R.string.STORE), str(R.string.SERVER_CODE_60));

        // chat now (150), like (100) and like back (100), each with 0 credits
        tap(actions(main), R.id.btn_chat_now);
        tap(popup(main), R.id.layout_chat_now);
        assertEquals(offer, texts(popup(main)).subList(0, 2));
        tap(popup(main), R.id.btn_ok);
        // Confirming the dialog opens the store; next removes that start, so the last assert can
        // expect none.
        next(main, StoreActivity.class);

        // One page back from crdD is crdB, a card not yet liked.
        tap(lounge(main), R.id.image_prev_page_1);
        tap(actions(main), R.id.btn_like);
        tap(popup(main), R.id.layout_like);
        assertEquals(offer, texts(popup(main)).subList(0, 2));
        tap(popup(main), R.id.btn_cancel);

        // One more page back is crdC, who liked A.
        tap(lounge(main), R.id.image_prev_page_1);
        tap(actions(main), R.id.btn_like_back);
        tap(popup(main), R.id.layout_like_back);
        assertEquals(offer, texts(popup(main)).subList(0, 2));
        tap(popup(main), R.id.btn_cancel);
        assertEquals(null, popup(main));
        // No attempt went through, so A has no match.
        assertEquals(0, a.call("lounge/match", null, "version", "2").getJSONArray("match").length());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
