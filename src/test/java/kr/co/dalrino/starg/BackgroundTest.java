/*
 * Exercises the app's background paths under Robolectric: pushes enter as broadcasts, the service
 * each one starts is run by hand, and the outcome is read from the shadow notification, window and
 * alarm managers, the broadcast list and the log. Backend members create the server-side state,
 * and logIn signs the app in as one of them. push clears earlier started services first, so the
 * next started service after it is always the one that push caused. The life-charge flag is reset
 * before and after each test because one test turns it on.
 */
package kr.co.dalrino.starg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;

import app.util.Logger;
import app.util.PrefUtil;

import java.util.List;

import kr.co.dalrino.starg.chat.MessageMngr;
import kr.co.dalrino.starg.gcm.GcmIntentService;
import kr.co.dalrino.starg.gcm.PushNotiActivity;
import kr.co.dalrino.starg.gcm.PushNotiManager;
import kr.co.dalrino.starg.gcm.PushNotiService;
import kr.co.dalrino.starg.global.AppInfo;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.ui.main.MainActivity;
import kr.co.dalrino.starg.ui.main.chat.ChatMessageActivity;
import kr.co.dalrino.starg.ui.settings.AccountSettingActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Push notifications, the new-message alert and badge, the hearts-full reminder. */
public class BackgroundTest extends AppTest {

    /**
     * Set afresh in setUp; the shadows keep every notification and alarm posted during the current
     * test.
     */
    Application app;
    ShadowNotificationManager notifications;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // heartAlarmOnlyWhileHeartsRecharge turns this on, and the other tests expect it off, so
        // it is reset here and in tearDown.
        AppInfo.getInstance().setLifeCharge(false);
    }

    @After
    public void tearDown() {
        AppInfo.getInstance().setLifeCharge(false);
    }

    /** Delivers a push as GCM does: a RECEIVE broadcast to the manifest's GcmReceiver, which starts GcmIntentService. */
    void push(String... extras) {
        // Drops services started by earlier pushes, so getNextStartedService below pops the
        // GcmIntentService start and the next call pops what that service itself started.
        shadowOf(app).clearStartedServices();
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras come as key/value pairs, for example ("cmd", "lounge") becomes the extra
        // cmd=lounge; an odd count throws on the last key.
        for (int i = 0; i < extras.length; i += 2)
            gcm.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(gcm);
        // Delivers the broadcast to its receiver, which only records the service start;
        // Robolectric does not run the service on its own.
        shadowOf(Looper.getMainLooper()).idle();
        runService(shadowOf(app).getNextStartedService());
    }

    /** Runs a started GcmIntentService intent (a push or a dismissed notification). */
    void runService(Intent intent) {
        // Checks the intent resolves through the manifest to GcmIntentService; with no matching
        // entry resolveService returns null and this line throws.
        assertEquals(GcmIntentService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // handleIntent runs the service's work synchronously on the test thread, so its effects
        // can be asserted right after.
        Robolectric.buildIntentService(GcmIntentService.class, intent).create().handleIntent();
    }

    String text(Notification n) {
        // Throws if the notification has no text extra.
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void pushShowsPanelAndNotification() throws Exception {
        Backend alice = Backend.join("alice");
        String photo = alice.call("member/profile", null).getJSONArray("photo").getString(0);
        // loc_args is a JSON array string; its single name goes into the LOC_LIKE message checked
        // below.
        push("cmd", "lounge", "loc_key", "LOC_LIKE", "loc_args", "[\"" + alice.username() + "\"]", "idx", "7", "photo", photo);

        // the floating panel
        Intent panel = shadowOf(app).getNextStartedService();
        assertEquals(PushNotiService.class.getName(), panel.getComponent().getClassName());
        // Passing the panel intent as a start command makes the service add its view; the newest
        // view in the window manager is that panel.
        Robolectric.buildService(PushNotiService.class, panel).create().startCommand(0, 1);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(List.of("starg", alice.username() + "님이 좋아요를 보냈습니다."), texts(views.get(views.size() - 1)));

        // the system notification: a second push replaces it and counts 2
        push("cmd", "lounge", "loc_key", "LOC_LIKE", "loc_args", "[\"bob\"]", "idx", "8");
        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("bob님이 좋아요를 보냈습니다.", text(n));
        // The count is per loc_key, so both LOC_LIKE pushes add to it: 1 after alice's, 2 after
        // bob's.
        assertEquals(2, n.number);
        // getSavedIntent returns the intent wrapped in the PendingIntent, so the tap's target and
        // extras can be checked.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("lounge", tap.getStringExtra("cmd"));
        assertEquals("8", tap.getStringExtra("idx"));

        // swiping it away reaches GcmIntentService, which clears the count
        Intent delete = shadowOf(n.deleteIntent).getSavedIntent();
        assertEquals(PushNotiManager.ACTION_DELETE_NOTIFICATION, delete.getAction());
        runService(delete);
        assertEquals(0, PushNotiManager.getNotificationCount(app, "LOC_LIKE"));
    }

    @Test
    public void lockedScreenShowsPushNotiActivity() {
        // With the keyguard reporting restricted input, the push opens PushNotiActivity as well as
        // posting the notification.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        push("cmd", "lounge", "loc_key", "LOC_LIKE", "loc_args", "[\"carol\"]", "idx", "9");
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(PushNotiActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(1, notifications.size());

        // Fails unless the manifest declares the activity the push started.
        assertNotNull(app.getPackageManager().resolveActivity(shown, 0));
        ActivityController<PushNotiActivity> c = Robolectric.buildActivity(PushNotiActivity.class, shown).setup();
        PushNotiActivity a = c.get();
        assertTrue(texts(a.getWindow().getDecorView()).contains("carol님이 좋아요를 보냈습니다."));
        // OK opens MainActivity with the push's idx and removes the notification, as the next
        // asserts show.
        a.findViewById(R.id.btn_ok).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("9", open.getStringExtra("idx"));
        assertEquals(0, notifications.size());
        c.pause().stop().destroy();
    }

    @Test
    public void silentPushesOnlyReloadChats() throws Exception {
        Backend x = Backend.join("x");
        Backend me = Backend.join("me");
        logIn(me);
        // Waits for the login's chat list to load, so the later pushes reload an existing list.
        waitFor(() -> MessageMngr.getInstance().getMatchInfos().length > 0);
        // First id ChatTest.chats returns for this pair; x's message is sent into it.
        String chat = ChatTest.chats(x, me)[0];
        x.call("lounge/send", null, "idx", chat, "text[]", "hello");

        // notifications off: a chat push reloads the chats and shows nothing
        MyProfile.getInstance().updateNotificationBlocked(true);
        push("cmd", "chat", "loc_key", "LOC_CHAT", "loc_args", "[\"" + x.username() + "\"]", "idx", chat);
        // A non-null match for the chat proves the reload happened even though nothing was shown.
        waitFor(() -> MessageMngr.getInstance().findMatchInfo(chat) != null);
        assertEquals(0, notifications.size());

        // notifications on: chat-read reloads silently; an unknown loc_key shows nothing
        MyProfile.getInstance().updateNotificationBlocked(false);
        // Holds the array object itself: the wait below compares by identity, so it ends only when
        // a reload stores a new array.
        Object before = MessageMngr.getInstance().getMatchInfos();
        push("cmd", "chat-read", "loc_key", "LOC_MESSAGE", "loc_args", "[\"x\"]", "idx", chat);
        waitFor(() -> MessageMngr.getInstance().getMatchInfos() != before);
        push("cmd", "lounge", "loc_key", "LOC_NONE", "idx", "1");
        assertEquals(0, notifications.size());
        // Null means neither the chat-read push nor the LOC_NONE push started anything beyond the
        // GcmIntentService this helper already consumed.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void registrationTokenGoesToLoginAndLogout() throws Exception {
        Backend me = Backend.join("tok");
        // The app's request parameters reach ShadowLog only while logging is on; finally turns it
        // off again for the other tests.
        Logger.canLog = true;
        try {
            // Starting MainActivity obtains the device token, which is also stored in preferences
            // under "deviceToken".
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> AppInfo.getInstance().getDeviceToken() != null);
            String token = AppInfo.getInstance().getDeviceToken();
            assertEquals(token, PrefUtil.getConfigString(app, "deviceToken", null));

            logIn(me);
            assertTrue(sent("device_token-" + token));
            AccountSettingActivity s = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
            s.findViewById(R.id.layout_logout).performClick();
            // The logout row only opens a confirmation; its OK button starts the actual logout.
            s.findViewById(R.id.btn_ok).performClick();
            waitFor(() -> sent("token-" + token) && !MyProfile.getInstance().hasLoginData());
        } finally {
            Logger.canLog = false;
        }
    }

    /** Whether the app's request log shows the field sent. */
    static boolean sent(String field) {
        // Matches the whole message, so "token-abc" matches "Param : token-abc" but not the
        // login's "Param : device_token-abc".
        return ShadowLog.getLogsForTag("Comm").stream().anyMatch(l -> l.msg.equals("Param : " + field));
    }

    @Test
    public void newMessageAlertAndBadge() throws Exception {
        Backend x = Backend.join("x");
        Backend y = Backend.join("y");
        Backend me = Backend.join("me");
        String a = ChatTest.chats(x, me)[0], b = ChatTest.chats(y, me)[0];
        x.call("lounge/send", null, "idx", a, "text[]", "hello");
        y.call("lounge/send", null, "idx", b, "text[]", "hi there");
        // a launcher that takes badges (ShortcutBadger's default broadcast)
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "launcher";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);

        logIn(me);
        waitFor(() -> MessageMngr.getInstance().findMatchInfo(b) != null);
        // Two chats with one unread message each give 2.
        assertEquals(2, badge());
        // each chat opened on screen gets its message without an alert, and leaves the badge count
        ActivityController<ChatMessageActivity> chatA = open(a, "hello");
        assertEquals(1, badge());
        ActivityController<ChatMessageActivity> chatB = open(b, "hi there");
        assertEquals(0, badge());
        assertEquals(0, notifications.size());

        // x writes again while chat b is on top; the next reload (here after a silent push) fetches it
        x.call("lounge/send", null, "idx", a, "text[]", "are you there");
        // Chat b is on top, so only x's new message in chat a raises an alert.
        push("cmd", "chat-read", "idx", b);
        waitFor(() -> notifications.size() == 1);
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(x.username() + "님이 메시지를 보냈습니다.", text(n));
        assertEquals(a, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("idx"));
        chatB.pause().stop().destroy();
        chatA.pause().stop().destroy();
    }

    ActivityController<ChatMessageActivity> open(String chat, String message) {
        ActivityController<ChatMessageActivity> c = Robolectric.buildActivity(ChatMessageActivity.class,
                new Intent(app, ChatMessageActivity.class).putExtra("matchId", chat)).setup();
        waitFor(() -> texts(c.get().getWindow().getDecorView()).contains(message));
        return c;
    }

    int badge() {
        // Scans from the newest broadcast back, so it returns the latest count; -1 if no badge
        // broadcast was sent or it has no count. With counts 2 then 1 sent, it returns 1.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--)
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction()))
                return sent.get(i).getIntExtra("badge_count", -1);
        return -1;
    }

    @Test
    public void heartsFullReminder() throws Exception {
        Backend.join("other");
        Backend me = Backend.join("heart");
        me.call("lounge/new", null); // one heart used: full again in 6 h
        logIn(me);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Six hours is 21,600,000 ms; a minute of tolerance covers the time between the server
        // call and this check.
        assertEquals(System.currentTimeMillis() + 6 * 3600 * 1000, alarm.triggerAtTime, 60000);

        // Sends the alarm's pending intent; idling the main looper lets its receiver post the
        // notification.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("하트가 모두 충전되었습니다!", text(n));
        assertEquals("heart", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("cmd"));
    }

    @Test
    public void heartAlarmOnlyWhileHeartsRecharge() throws Exception {
        MyProfile p = MyProfile.getInstance();
        // The life field is in seconds: now-10 lies in the past, so no alarm is set; now+3600 lies
        // an hour ahead, so one is scheduled.
        long now = System.currentTimeMillis() / 1000;
        p.setLoungeInfo(new JSONObject("{member:{life:" + (now - 10) + ",status:activated}}"));
        assertNull(alarms.peekNextScheduledAlarm());

        p.setLoungeInfo(new JSONObject("{member:{life:" + (now + 3600) + ",status:activated}}"));
        assertNotNull(alarms.peekNextScheduledAlarm());
        p.updateNotificationBlocked(true);
        // Blocking notifications cancels the pending alarm, and unblocking sets it again, which
        // the peek below relies on.
        assertNull(alarms.peekNextScheduledAlarm());
        p.updateNotificationBlocked(false);

        // the alarm goes off while the hearts have just been charged: nothing is shown
        AppInfo.getInstance().setLifeCharge(true);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }
}
