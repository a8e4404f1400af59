/*
 * Robolectric tests of InboxActivity's notice list and gift tab. Server state is made through
 * Backend calls, such as taking the welcome gift, likes of type like or chat and quits, or by
 * writing a gift file under stubs/server/target/data. The app is then logged in through
 * ChatTest.start. Helpers open the inbox as the main screen's logo does, wait until the expected
 * rows are laid out and read their messages. The tests check row texts, what clicking a notice
 * starts on MainActivity, and receiving gifts.
 */
package kr.co.dalrino.starg;

import static kr.co.dalrino.starg.Backend.join;
import static kr.co.dalrino.starg.ChatTest.click;
import static kr.co.dalrino.starg.ChatTest.shows;
import static kr.co.dalrino.starg.ChatTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kr.co.dalrino.starg.chat.MessageMngr;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.ui.inbox.InboxActivity;
import kr.co.dalrino.starg.ui.main.MainActivity;
import kr.co.dalrino.starg.ui.main.chat.ChatMessageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InboxTest extends AppTest {

    /** The member draws the newest other member in the lounge and returns that card's idx. */
    static String draw(Backend member) throws Exception {
        member.call("lounge/new", null);
        // The card at index 0 is taken as the one just drawn.
        return member.call("lounge/lounge", null).getJSONArray("lounge").getJSONObject(0).getString("idx");
    }

    static String giftIdx(Backend member) throws Exception {
        // The first item of the member's inbox, used for the gift the member receives.
        return member.call("lounge/inbox", null).getJSONArray("item").getJSONObject(0).getString("idx");
    }

    static InboxActivity openFrom(MainActivity main) {
        main.findViewById(R.id.btn_logo).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // The inbox is built from the intent the logo click recorded, so it gets whatever extras
        // MainActivity put in.
        return Robolectric.buildActivity(InboxActivity.class, next).setup().get();
    }

    static ListView list(InboxActivity inbox) {
        return inbox.findViewById(R.id.listview);
    }

    /** Waits for n rows (and the footer on the notice tab) to show; returns the rows' messages. */
    static List<String> rows(InboxActivity inbox, int n) {
        ListView list = list(inbox);
        // getCount includes footer views, so with n = 2 and one footer the wait lasts until the
        // count is 3. It also waits until every row is laid out, since rows are read through
        // getChildAt.
        waitFor(() -> list.getCount() == n + list.getFooterViewsCount() && list.getChildCount() == list.getCount());
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.text_message)).getText().toString());
        return out;
    }

    @Test
    public void inboxListsNoticesAndJumpsToTheChatOrProfileTheyName() throws Exception {
        Backend b = join("bora"), c = join("chan"), me = join("mina");
        // Each liker first takes the first item of its inbox. c buys gems before its like of type
        // chat, as in ChatTest.chats.
        b.call("lounge/receive", null, "idx", giftIdx(b));
        b.call("lounge/like", null, "idx", draw(b), "type", "like");
        c.buyGems();
        String chat = c.call("lounge/like", null, "idx", draw(c), "type", "chat").getString("chat_idx");

        start(me);
        // The wait compares references, so any newly loaded lounge info counts, even with the same
        // content.
        JSONObject old = MyProfile.getInstance().loungeInfo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> MyProfile.getInstance().loungeInfo() != old);
        waitFor(() -> main.findViewById(R.id.view_unread).getVisibility() == View.VISIBLE);
        InboxActivity inbox = openFrom(main);
        // The newest notice comes first: c's chat above b's like, then the bottom info text.
        assertEquals(List.of(inbox.getString(R.string.INBOX_CHAT, c.username()), inbox.getString(R.string.INBOX_LIKE, b.username())),
                rows(inbox, 2));
        assertTrue(texts(list(inbox)).contains(inbox.getString(R.string.INBOX_BOTTOM_INFO)));

        Backend d = join("dahye");
        d.call("lounge/receive", null, "idx", giftIdx(d));
        d.call("lounge/like", null, "idx", draw(d), "type", "like");
        // what a pull on the list calls once its spinner settles (its view animation does not run here)
        inbox.onRefresh();
        rows(inbox, 3);

        // After the refresh, d's newer like is row 0, so row 1 is c's chat notice. Clicking it
        // closes the inbox and makes MainActivity start the chat screen for that chat.
        list(inbox).performItemClick(list(inbox).getChildAt(1), 1, 1);
        assertTrue(inbox.isFinishing());
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatMessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(chat, opened.getStringExtra("matchId"));

        InboxActivity again = openFrom(main);
        rows(again, 3);
        JSONObject shown = MyProfile.getInstance().loungeInfo();
        // Row 2 is b's like. Clicking it closes the inbox, selects the lounge tab and reloads
        // lounge info.
        list(again).performItemClick(list(again).getChildAt(2), 2, 2);
        assertTrue(again.isFinishing());
        assertTrue(main.findViewById(R.id.tab_lounge).isSelected());
        waitFor(() -> MyProfile.getInstance().loungeInfo() != shown);
        waitFor(() -> true);
        assertEquals(0, ((ViewPager) main.findViewById(R.id.pager_profile)).getCurrentItem()); // b's card, the lounge's first
    }

    @Test
    public void noticeOfAChatLeftSinceOpensNothing() throws Exception {
        Backend c = join("chan"), me = join("mina");
        ChatTest.chats(c, me);
        // me quits the chat that c paid, before the app starts, so its notice refers to a chat
        // already left.
        me.call("lounge/quit", null, "idx", me.call("lounge/match", null).getJSONArray("match").getJSONObject(0).getString("idx"));
        start(me);
        JSONObject old = MyProfile.getInstance().loungeInfo();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> MyProfile.getInstance().loungeInfo() != old && MessageMngr.getInstance().getMatchInfos().length > 0);
        InboxActivity inbox = openFrom(main);
        assertEquals(List.of(inbox.getString(R.string.INBOX_CHAT, c.username())), rows(inbox, 1));
        list(inbox).performItemClick(list(inbox).getChildAt(0), 0, 0);
        // Clicking that notice leaves the inbox open.
        assertFalse(inbox.isFinishing());
    }

    @Test
    public void emptyInboxSaysSo() throws Exception {
        start(join("mina"));
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        // With no notices, the message view is shown instead of rows.
        waitFor(() -> inbox.findViewById(R.id.text_message).getVisibility() == View.VISIBLE);
        assertEquals(List.of(inbox.getString(R.string.INBOX_EMPTY)), texts(inbox.findViewById(R.id.text_message)));
    }

    @Test
    public void receivesGift() throws Exception {
        Backend me = join("mina");
        // The file holds one line with the member's email and a life gift of 1.
        Files.write(Paths.get("stubs/server/target/data/gift"), List.of(me.email + " life 1"));
        start(me);
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        inbox.findViewById(R.id.btn_gift).performClick();
        // The gift tab shows two rows: the life gift from the file and a credit gift of 100.
        List<String> rows = rows(inbox, 2);
        assertTrue(rows.contains(inbox.getString(R.string.GIFT_LIFE, 1)));

        // The credit row is found by its text, since the test does not fix the row order.
        int credit = rows.indexOf(inbox.getString(R.string.GIFT_CREDIT, 100));
        list(inbox).getChildAt(credit).findViewById(R.id.btn_receive).performClick();
        waitFor(() -> shows(inbox, inbox.getString(R.string.GIFT_CREDIT, 100)));
        click(inbox, R.id.btn_ok);
        assertEquals(100, me.call("lounge/lounge", null).getJSONObject("member").getInt("credit"));
    }

    @Test
    public void giftGoneMeanwhileShowsServerMessageThenEmptyTab() throws Exception {
        Backend me = join("mina");
        start(me);
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
        inbox.findViewById(R.id.btn_gift).performClick();
        rows(inbox, 1);
        // The only gift is taken through the server while the app still lists it.
        me.call("lounge/receive", null, "idx", giftIdx(me));

        list(inbox).getChildAt(0).findViewById(R.id.btn_receive).performClick();
        // The app's receive then gets the server's refusal, shown as SERVER_CODE_1.
        waitFor(() -> shows(inbox, inbox.getString(R.string.SERVER_CODE_1)));
        click(inbox, R.id.btn_ok);
        inbox.findViewById(R.id.btn_gift).performClick();
        // Reopening the gift tab shows GIFT_EMPTY in the message view.
        waitFor(() -> texts(inbox.findViewById(R.id.text_message)).equals(List.of(inbox.getString(R.string.GIFT_EMPTY))));
    }
}
