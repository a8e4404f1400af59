/*
 * Robolectric tests of the chat list on MainActivity's chat tab and of ChatMessageActivity. Each
 * test sets up server state through Backend calls: chats paid with a like of type chat, messages
 * through lounge/send, and quits. It then resets the app's singletons, logs in and drives the
 * screens. Results are read from row views, from the popup on top of the activity's content view,
 * from the server's lounge/match and lounge/chat answers, and from the app's SQLite database.
 * InboxTest reuses the static helpers chats, start, click and shows.
 */
package kr.co.dalrino.starg;

import static kr.co.dalrino.starg.Backend.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.pattern.EventDispatcher;
import app.util.AlertUtil;

import kr.co.dalrino.starg.chat.ChatMessage;
import kr.co.dalrino.starg.chat.MatchInfo;
import kr.co.dalrino.starg.chat.MessageMngr;
import kr.co.dalrino.starg.chat.TinDBHelper;
import kr.co.dalrino.starg.controls.LightPopupView;
import kr.co.dalrino.starg.ui.main.MainActivity;
import kr.co.dalrino.starg.ui.main.chat.ChatMessageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

public class ChatTest extends AppTest {

    /** The member buys gems, draws each partner in the lounge (newest first) and pays a chat with each. */
    static String[] chats(Backend me, Backend... partners) throws Exception {
        me.buyGems();
        // One draw per partner. Partners are matched to cards by username below, so idx[i] belongs
        // to partners[i] whatever order the lounge lists the cards in.
        for (Backend p : partners)
            me.call("lounge/new", null);
        JSONArray cards = me.call("lounge/lounge", null).getJSONArray("lounge");
        String[] idx = new String[partners.length];
        // For each partner, every card is scanned. idx[i] stays null if no card carries that
        // username. If two cards carried it, both would be liked and the last one's chat_idx kept.
        // Example: chats(me, b, c) returns {chat with b, chat with c}.
        for (int i = 0; i < partners.length; i++)
            for (int j = 0; j < cards.length(); j++)
                if (cards.getJSONObject(j).getJSONObject("info").getString("username").equals(partners[i].username()))
                    idx[i] = me.call("lounge/like", null, "idx", cards.getJSONObject(j).getString("idx"), "type", "chat")
                            .getString("chat_idx");
        return idx;
    }

    /** The member's chat with that idx as the server lists it to the member, or null. */
    static JSONObject match(Backend member, String idx) throws Exception {
        // A linear scan of the member's list. It returns null when the chat is no longer listed to
        // that member, as after the member reports the partner.
        JSONArray list = member.call("lounge/match", null).getJSONArray("match");
        for (int i = 0; i < list.length(); i++)
            if (list.getJSONObject(i).getString("idx").equals(idx))
                return list.getJSONObject(i);
        return null;
    }

    /** Clears what the app's singletons kept from earlier tests and logs the app in as the member. */
    static void start(Backend me) {
        // All clearing happens before logIn, so nothing the new login starts is closed or hidden
        // by these calls.
        EventDispatcher.getInstance().close();
        AlertUtil.hideProgress();
        MessageMngr.getInstance().logout();
        logIn(me);
    }

    /** MainActivity logged in as the member, on the chat tab once its list is loaded. */
    static MainActivity chatTab(Backend me) {
        start(me);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab is clicked only once MessageMngr holds at least one match info, so the tab
        // builds its list from loaded data rather than an empty manager.
        waitFor(() -> main.findViewById(R.id.tab_chat) != null && MessageMngr.getInstance().getMatchInfos().length > 0);
        main.findViewById(R.id.tab_chat).performClick();
        // The wait lasts until every adapter row has a child view, because callers read rows
        // through getChildAt(i), which only covers laid-out children.
        waitFor(() -> list(main) != null && list(main).getCount() > 0 && list(main).getChildCount() == list(main).getCount());
        return main;
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.list_view);
    }

    /** The chat screen as the chat list's row for that chat opens it. */
    static ActivityController<ChatMessageActivity> open(MainActivity main, String idx) {
        // The row is found through the MatchInfo behind each position, not by its text. If no row
        // matches, nothing is started and getNextStartedActivity returns null, so the assertion
        // below fails.
        ListView list = list(main);
        for (int i = 0; i < list.getCount(); i++)
            if (idx.equals(((MatchInfo) list.getItemAtPosition(i)).idx))
                list.performItemClick(list.getChildAt(i), i, i);
        // Robolectric records the started intent instead of launching it. The test builds
        // ChatMessageActivity itself from that intent, and setup takes it through create, start
        // and resume.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(idx, next.getStringExtra("matchId"));
        ActivityController<ChatMessageActivity> c = Robolectric.buildActivity(ChatMessageActivity.class, next).setup();
        // Returns only once the screen has no popup left, so callers start from a screen with
        // nothing on top.
        waitFor(() -> !c.get().popupController.hasPopupView());
        return c;
    }

    /** The topmost popup of the activity (popups are the last views added to its content), or null. */
    static LightPopupView popup(Activity a) {
        // getChildAt returns null for index -1, so an empty content view yields null here rather
        // than throwing.
        ViewGroup content = a.findViewById(android.R.id.content);
        View v = content.getChildAt(content.getChildCount() - 1);
        return v instanceof LightPopupView ? (LightPopupView) v : null;
    }

    /** Whether the topmost popup shows the text. */
    static boolean shows(Activity a, String text) {
        return popup(a) != null && texts(popup(a)).contains(text);
    }

    static void click(Activity a, int id) {
        // Assumes a popup is on top. With none, popup(a) is null and this throws.
        popup(a).findViewById(id).performClick();
        waitFor(() -> true);
    }

    static List<String> messages(ChatMessageActivity chat) {
        return texts(list(chat));
    }

    /** The time of the chat's last message on the server (0: none yet). */
    static double last(Backend member, String idx) {
        // The checked exception is wrapped so that last can be called inside waitFor conditions.
        // If the chat is not listed, match returns null, and the resulting NullPointerException is
        // wrapped the same way.
        try {
            return match(member, idx).getDouble("last");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The chat's newest message in the app's database. */
    static ChatMessage lastLocal(String idx) {
        // A fresh helper is opened and its database closed after the single read. The test holds
        // no connection between calls.
        SQLiteDatabase db = new TinDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        ChatMessage m = TinDBHelper.getLastChatMessage(db, idx);
        db.close();
        return m;
    }

    /** The chat me pays with the partner, once the app, logged in as me, has loaded it. */
    static String loadedChat(Backend me, Backend partner) throws Exception {
        // Only the first chat is used. The wait makes sure later findMatchInfo(idx) calls in the
        // tests do not return null.
        String idx = chats(me, partner)[0];
        start(me);
        waitFor(() -> MessageMngr.getInstance().findMatchInfo(idx) != null);
        return idx;
    }

    /** Goes offline and sends the text as the chat screen does; returns once its send waits for the network. */
    static void sendOffline(String idx, String text) {
        // A one-element array, so the observer lambda can set a flag that the wait below reads.
        boolean[] sending = {false};
        // Registered before the network goes down and the send starts, so the event cannot be
        // dispatched before anyone listens. The observer sets the flag on any dispatch of event
        // 17.
        EventDispatcher.getInstance().registerObserver(17, (id, data) -> sending[0] = true);
        // The network stays off after this returns. Callers turn it back on, one of them in a
        // finally block.
        LoungeTest.network(false);
        MessageMngr.getInstance().sendChatMessage(MessageMngr.getInstance().findMatchInfo(idx), text);
        waitFor(() -> sending[0]);
    }

    @Test
    public void chatListShowsEachChatWithItsUnreadMarker() throws Exception {
        Backend b = join("bora"), c = join("chan"), me = join("mina");
        // idx[0] is the chat with b and idx[1] the chat with c. Only b sends a message, so only
        // b's row should be unread.
        String[] idx = chats(me, b, c);
        b.call("lounge/send", null, "idx", idx[0], "text[]", "hello");
        MainActivity main = chatTab(me);

        ListView list = list(main);
        assertEquals(2, list.getCount());
        View rowB = list.getChildAt(0), rowC = list.getChildAt(1);
        assertEquals(b.username(), texts(rowB).get(0));
        // c's chat has no message yet, so its second text is the CHAT_START_MATCH string instead
        // of a last message.
        assertEquals(List.of(c.username(), main.getString(R.string.CHAT_START_MATCH)), texts(rowC).subList(0, 2));
        assertEquals(View.VISIBLE, rowB.findViewById(R.id.iv_new_image).getVisibility());
        // The badge is looked up from the chat tab's parent, so the view_unread checked is the one
        // next to that tab.
        View badge = ((View) main.findViewById(R.id.tab_chat).getParent()).findViewById(R.id.view_unread);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
    }

    @Test
    public void emptyChatListShowsDisabledPlaceholder() throws Exception {
        MainActivity main = chatTab(join("nobody"));
        assertEquals(List.of(main.getString(R.string.CHAT_EMPTY)), texts(list(main)));
        // The placeholder row is the only row and is disabled, so it cannot be clicked like a
        // chat.
        assertFalse(list(main).getAdapter().isEnabled(0));
    }

    @Test
    public void longPressDeletesChatOnlyAfterConfirm() throws Exception {
        Backend b = join("dara"), me = join("mina");
        String idx = chats(me, b)[0];
        MainActivity main = chatTab(me);
        ListView list = list(main);

        // The long-click listener is called directly with row 0, the only chat.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertTrue(shows(main, main.getString(R.string.CONFIRM_QUIT)));
        click(main, R.id.btn_cancel);
        // quit is still 0 on b's side, so cancelling sent nothing to the server.
        assertEquals(0, match(b, idx).getLong("quit"));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        click(main, R.id.btn_ok);
        // After OK the list falls back to the single empty placeholder row.
        waitFor(() -> texts(list).equals(List.of(main.getString(R.string.CHAT_EMPTY))));
        assertTrue(match(b, idx).getLong("quit") > 0);
    }

    @Test
    public void openingChatReadsItsMessagesAndMarksThemRead() throws Exception {
        Backend b = join("eunji"), me = join("mina");
        String idx = chats(me, b)[0];
        // Two text[] values in one call send two messages, in that order.
        b.call("lounge/send", null, "idx", idx, "text[]", "hello", "text[]", "how are you");
        MainActivity main = chatTab(me);

        ActivityController<ChatMessageActivity> c = open(main, idx);
        ChatMessageActivity chat = c.get();
        waitFor(() -> messages(chat).contains("how are you"));
        assertTrue(messages(chat).contains("hello"));
        // Besides the messages, the screen shows a start line built from CHAT_START and the
        // partner's username.
        assertTrue(messages(chat).contains(String.format(chat.getString(R.string.CHAT_START), b.username())));
        // Opening the screen changes the server's record: the second entry of the read array on
        // b's side becomes positive.
        assertTrue(match(b, idx).getJSONArray("read").getDouble(1) > 0);

        // back on the list, read: the last message; a newer one from the partner shows as new
        c.pause().stop().destroy();
        main.findViewById(R.id.tab_chat).performClick();
        waitFor(() -> texts(list(main)).contains("how are you"));
        // The new-message marker is INVISIBLE rather than GONE once the chat is read.
        assertEquals(View.INVISIBLE, list(main).getChildAt(0).findViewById(R.id.iv_new_image).getVisibility());
        b.call("lounge/send", null, "idx", idx, "text[]", "are you there");
        main.findViewById(R.id.tab_chat).performClick();
        waitFor(() -> texts(list(main)).contains(main.getString(R.string.CHAT_NEW_MESSAGE)));
    }

    @Test
    public void chatThatCannotBeFoundShowsReadErrorAndCloses() throws Exception {
        start(join("mina"));
        // No chat with this idx exists for the member, which is what leads to the read error.
        ChatMessageActivity chat = Robolectric.buildActivity(ChatMessageActivity.class,
                new Intent().putExtra("matchId", "999999")).setup().get();
        waitFor(() -> shows(chat, chat.getString(R.string.CHAT_READ_ERROR)));
        click(chat, R.id.btn_ok);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void sendsMessagesAndReceivesReplies() throws Exception {
        Backend b = join("gaeun"), me = join("mina");
        String idx = chats(me, b)[0];
        ChatMessageActivity chat = open(chatTab(me), idx).get();
        EditText edit = chat.findViewById(R.id.edit_chat_message);
        View send = chat.findViewById(R.id.btn_send);

        // Text made only of spaces leaves the send button disabled.
        edit.setText("   ");
        assertFalse(send.isEnabled());
        edit.setText("hi");
        send.performClick();
        // The field is emptied as soon as send is clicked, before the server confirms anything.
        assertEquals("", edit.getText().toString());
        // Waits on both sides: the app lists the message, and the server records a last message
        // time.
        waitFor(() -> messages(chat).contains("hi") && last(b, idx) > 0);
        b.call("lounge/send", null, "idx", idx, "text[]", "hi, nice to meet you");
        edit.setText("me too");
        send.performClick();
        waitFor(() -> messages(chat).contains("me too") && messages(chat).contains("hi, nice to meet you"));

        JSONArray seen = b.call("lounge/chat", null, "idx", idx, "last", "0").getJSONArray("chat");
        // Each entry is [sender flag, text, time]. The regex strips the trailing number of each
        // entry: [0,"hi",12.5] becomes [0,"hi"]. The E in the class also covers times printed like
        // 1.2E9. What stays is the order and the senders: me, b, me.
        assertEquals("[[0,\"hi\"],[1,\"hi, nice to meet you\"],[0,\"me too\"]]", seen.toString().replaceAll(",[0-9.E]+]", "]"));
    }

    @Test
    public void leavesChatOnlyAfterConfirm() throws Exception {
        Backend b = join("hana"), me = join("mina");
        String idx = chats(me, b)[0];
        ChatMessageActivity chat = open(chatTab(me), idx).get();

        // btn_more opens the menu popup, and the exit item then asks for confirmation.
        chat.findViewById(R.id.btn_more).performClick();
        click(chat, R.id.btn_chat_exit);
        assertTrue(shows(chat, chat.getString(R.string.LEAVE_CHAT_ALERT)));
        click(chat, R.id.btn_cancel);
        // Cancel leaves the screen open, and nothing is sent.
        assertFalse(chat.isFinishing());

        chat.findViewById(R.id.btn_more).performClick();
        click(chat, R.id.btn_chat_exit);
        click(chat, R.id.btn_ok);
        waitFor(chat::isFinishing);
        assertTrue(match(b, idx).getLong("quit") > 0);
    }

    @Test
    public void reportsPartnerOnlyWhenAReasonIsChosen() throws Exception {
        Backend b = join("jiwoo"), me = join("mina");
        String idx = chats(me, b)[0];
        ChatMessageActivity chat = open(chatTab(me), idx).get();

        chat.findViewById(R.id.btn_more).performClick();
        click(chat, R.id.btn_chat_report);
        // Closing the report popup without picking a reason closes it and keeps the screen open.
        click(chat, R.id.btn_popup_close);
        assertFalse(chat.popupController.hasPopupView());
        assertFalse(chat.isFinishing());

        chat.findViewById(R.id.btn_more).performClick();
        click(chat, R.id.btn_chat_report);
        click(chat, R.id.btn_report_spam);
        waitFor(chat::isFinishing);
        // After a report the reporter's list no longer has the chat, while the partner's shows it
        // as quit.
        assertEquals(null, match(me, idx));
        assertTrue(match(b, idx).getLong("quit") > 0);
    }

    @Test
    public void collectsRewardOfChatThePartnerLeft() throws Exception {
        Backend b = join("kyung"), me = join("mina");
        String idx = chats(me, b)[0];
        // The message is sent through the server before the app starts, so the chat has a last
        // message when the screen opens.
        me.call("lounge/send", null, "idx", idx, "text[]", "hi");
        MainActivity main = chatTab(me);
        ActivityController<ChatMessageActivity> first = open(main, idx);
        waitFor(() -> messages(first.get()).contains("hi"));
        first.pause().stop().destroy();
        // b quits only after the first screen is destroyed, so the app learns of it on the next
        // list load.
        b.call("lounge/quit", null, "idx", idx);
        main.findViewById(R.id.tab_chat).performClick();
        waitFor(() -> texts(list(main)).contains(String.format(main.getString(R.string.CHAT_QUIT), b.username())));

        ChatMessageActivity chat = open(main, idx).get();
        List<String> shown = messages(chat);
        // 150 and 2 days 23 hours are the values expected right after the partner quit.
        assertTrue(shown.contains(String.format(chat.getString(R.string.CHAT_REWARD_INFO), 150)));
        assertTrue(shown.contains(String.format(chat.getString(R.string.DAY_HOUR_LEFT), 2, 23)));
        // the partner left on the day of the last message: the quit footer shows no day line of its own
        assertEquals(View.GONE, chat.findViewById(R.id.tv_last_row_day).getVisibility());

        // Collecting the reward shows COMPENSATION_COMPLETE_TEXT, and OK then closes the screen.
        chat.findViewById(R.id.btn_reward).performClick();
        waitFor(() -> shows(chat, chat.getString(R.string.COMPENSATION_COMPLETE_TEXT)));
        click(chat, R.id.btn_ok);
        assertTrue(chat.isFinishing());
        assertEquals(500, me.call("lounge/lounge", null).getJSONObject("member").getInt("credit"));
    }

    @Test
    public void expiredRewardCannotBeCollected() throws Exception {
        Backend b = join("kyung"), me = join("mina");
        String idx = chats(me, b)[0];
        b.call("lounge/quit", null, "idx", idx);
        start(me);
        waitFor(() -> MessageMngr.getInstance().findMatchInfo(idx) != null);
        // The manager's cached MatchInfo gets an expiry one second in the past, so the screen
        // treats the reward as expired without any wait.
        MessageMngr.getInstance().findMatchInfo(idx).expiry_time = System.currentTimeMillis() - 1000;
        ChatMessageActivity chat = Robolectric.buildActivity(ChatMessageActivity.class,
                new Intent().putExtra("matchId", idx)).setup().get();
        waitFor(() -> messages(chat).contains(chat.getString(R.string.EXPIRED)));
        // With the reward expired, the button gets no click listener at all.
        assertFalse(chat.findViewById(R.id.btn_reward).hasOnClickListeners());
    }

    @Test
    public void matchAndItsLastMessageSurviveAParcel() {
        MatchInfo info = new MatchInfo();
        // last equals localLast. After the round trip, needRequestChat is expected to report
        // false.
        info.last = 20;
        info.localLast = 20;
        info.related = true;
        info.lastMessage = new ChatMessage(true, 3, 20, "hi", null, "T", ChatMessage.Status.Sent);
        Parcel p = Parcel.obtain();
        info.writeToParcel(p, 0);
        // The parcel is rewound to its start before CREATOR reads it back.
        p.setDataPosition(0);
        MatchInfo back = MatchInfo.CREATOR.createFromParcel(p);
        assertFalse(back.needRequestChat());
        assertTrue(back.related);
        assertEquals(ChatMessage.Direction.Send, back.lastMessage.getDirection());
        assertEquals(ChatMessage.Status.Sent, back.lastMessage.getStatus());
    }

    @Test
    public void waitingMessagesKeepTheirTimeAndOnlyTheyAreMarkedSending() throws Exception {
        Backend b = join("sora"), me = join("mina");
        String idx = loadedChat(me, b);
        try {
            // Seconds since the epoch, compared below with a tolerance of 2 seconds, so the queued
            // message kept its time of sending.
            double now = System.currentTimeMillis() / 1000.0;
            sendOffline(idx, "later");
            assertEquals(now, lastLocal(idx).getTime(), 2);

            // a reply that came in between two messages still waiting keeps its status
            SQLiteDatabase db = new TinDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
            // A separate chat "7" is written directly: two NeedSend messages with a Received one
            // between them.
            TinDBHelper.addChatMessage(db, "7", new ChatMessage(true, 0, 1, "a", null, "T", ChatMessage.Status.NeedSend));
            TinDBHelper.addChatMessage(db, "7", new ChatMessage(false, 0, 2, "x", null, "T", ChatMessage.Status.Received));
            TinDBHelper.addChatMessage(db, "7", new ChatMessage(true, 0, 3, "b", null, "T", ChatMessage.Status.NeedSend));
            ArrayList<ChatMessage> waiting = new ArrayList<>();
            // getNeedSendMessages returns the chat id and fills waiting with that chat's messages
            // to send. Only those get marked Sending below.
            assertEquals("7", TinDBHelper.getNeedSendMessages(db, waiting));
            TinDBHelper.updateMessageStatusToSending(db, "7", waiting);
            List<ChatMessage.Status> status = new ArrayList<>();
            Cursor c = TinDBHelper.getChatMessageCursor(db, "7");
            while (c.moveToNext())
                status.add(new ChatMessage(c).getStatus());
            c.close();
            db.close();
            // The Received message keeps its status, so only the waiting ones changed.
            assertEquals(List.of(ChatMessage.Status.Sending, ChatMessage.Status.Received, ChatMessage.Status.Sending), status);

            // the send fails; a minute later, back online, it goes out
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            LoungeTest.network(true);
            ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
            waitFor(() -> last(b, idx) > 0);
        } finally {
            // Restores the network even if an assertion fails, so later tests do not run offline.
            LoungeTest.network(true);
        }
    }

    @Test
    public void sendsAfterLoggingOutWhileASendWaited() throws Exception {
        Backend b = join("yuna"), me = join("mina");
        String idx = loadedChat(me, b);
        // The offline message is still queued when the app logs out and back in below.
        sendOffline(idx, "lost");
        LoungeTest.network(true);

        start(me);
        waitFor(() -> MessageMngr.getInstance().findMatchInfo(idx) != null);
        // A new send after the fresh login still has to reach the server, which the wait on last
        // checks.
        MessageMngr.getInstance().sendChatMessage(MessageMngr.getInstance().findMatchInfo(idx), "again");
        waitFor(() -> last(b, idx) > 0);
    }
}
