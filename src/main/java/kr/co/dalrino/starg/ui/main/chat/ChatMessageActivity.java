/*
 * A chat screen for one match that shows its stored messages, sends new ones and handles leaving,
 * reporting and claiming a reward. onCreate looks up the MatchInfo; when the message manager has
 * not loaded it yet, setup waits for EVTID_MSGMNGR_READY before initActivity builds the controls
 * and starts the first reloadMessages. reloadMessages queries the local database, binds the cursor
 * to a CursorAdapter and keeps that query's SQLiteDatabase open in the database field until the
 * next reload or onDestroy replaces it. New-message and sending events call reloadMessages again.
 * Quit, report and reward go out as JSONCommands, and onCommandCompleted routes each result by its
 * tag.
 */
package kr.co.dalrino.starg.ui.main.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.format.Time;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.AlertUtil;
import app.util.ControlUtil;
import app.util.Logger;
import app.util.SimpleTextWatcher;
import app.util.TextUtil;
import app.util.TimeUtils;

import com.facebook.drawee.view.SimpleDraweeView;

import java.text.DateFormat;
import java.util.GregorianCalendar;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.chat.ChatMessage;
import kr.co.dalrino.starg.chat.DBTask;
import kr.co.dalrino.starg.chat.MatchInfo;
import kr.co.dalrino.starg.chat.MessageMngr;
import kr.co.dalrino.starg.chat.TinDBHelper;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.gcm.PushNotiManager;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.UICommandIntf;
import kr.co.dalrino.starg.ui.popup.ChatMenuPopup;
import kr.co.dalrino.starg.ui.popup.ChatReportMenuPopup;
import kr.co.dalrino.starg.ui.profile.ProfileViewActivity;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ChatMessageActivity extends BaseActivity implements View.OnClickListener, Command.OnCommandCompletedListener, EventDispatcher.OnEventDispatchedListener, UICommandIntf {
    String matchId;
    MatchInfo matchInfo;
    /**
     * Connection behind the adapter's current cursor. It stays open while the list shows rows and
     * is closed only when a newer query replaces it or the screen is destroyed.
     */
    SQLiteDatabase database;
    /**
     * False while the screen waits for the message manager. It becomes true once initActivity
     * runs, so a later ready event does not build the views a second time.
     */
    boolean isManagerReady;

    /**
     * Tags set on JSONCommands so onCommandCompleted can tell which request finished.
     */
    final int CID_QUIT = 1;
    final int CID_REPORT = 2;
    final int CID_REWARD = 3;
    /**
     * Pending one-second tick for the reward countdown. It is null when no tick is scheduled, and
     * at most one is kept at a time.
     */
    DelayedCommand updateRewardTimeCommand;

    CursorAdapter adapter;
    Uri captureUri;

    ListView listView;
    View rewardFooterView;
    View sendButton;
    EditText editText;

    /**
     * Ensures the quit footer is added only once, across every reload.
     */
    boolean hasQuitFooterView;
    /**
     * Set in onDestroy and checked by async callbacks, which can finish after the screen is gone.
     */
    boolean isActivityDestroyed;

    /**
     * Raw screen position of the last ACTION_DOWN on the list, used to tell a tap from a drag.
     */
    Point downPos;

    /**
     * Time of the newest stored message in milliseconds, or 0 when there are none. The quit footer
     * compares its day with this.
     */
    long lastItemTime;

    /**
     * Match id of the chat screen now open, shared across instances. It is null when none is open.
     */
    static String currentMatchId;

    @Override
    protected String getScreenName() {
        return "채팅";
    }

    /**
     * Opens a chat screen for matchId unless that match is already on screen. matchId must not be
     * null, because equals is called on it.
     */
    public static void notiNewMessageFrom(String matchId, Activity mainActivity) {
        if (!matchId.equals(currentMatchId)) {
            Intent intent = new Intent(mainActivity, ChatMessageActivity.class);

            intent.putExtra("matchId", matchId);
            mainActivity.startActivity(intent);
        }
    }

    /**
     * True only while a screen for this match is open, because onDestroy clears currentMatchId.
     */
    public static boolean isCurrentShowing(String matchId) {
        return matchId.equals(currentMatchId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.writeLog(Logger.TAG_LIFECYCLE, "onCreate");

        isActivityDestroyed = false;

        // Restores the capture Uri saved in onSaveInstanceState when the activity is recreated.
        if (savedInstanceState != null) {
            String uriStr = savedInstanceState.getString("captureUri");
            if (uriStr != null) {
                captureUri = Uri.parse(uriStr);
            }
        }

        // The progress indicator stays up until the first reloadMessages finishes or
        // handleMsgMngrReady shows its error alert.
        AlertUtil.showProgress(this);

        // EVTID_NEW_MESSAGE is registered only after the first load, in reloadMessages.
        EventDispatcher.getInstance().registerObserver(Constants.EVTID_MSGMNGR_READY, this);
        EventDispatcher.getInstance().registerObserver(Constants.EVTID_SENDING_MESSAGE, this);

        matchId = getIntent().getStringExtra("matchId");

        // The static field records which match is on screen, so notiNewMessageFrom and
        // isCurrentShowing can skip opening a second screen for the same match.
        currentMatchId = matchId;

        matchInfo = MessageMngr.getInstance().findMatchInfo(matchId);
        // Match data is not loaded yet. The screen waits for EVTID_MSGMNGR_READY
        // (handleMsgMngrReady) before building its views, and the progress shown above stays up
        // until then.
        if (matchInfo == null) {
            isManagerReady = false;

            Logger.writeLog(Logger.TAG_LIFECYCLE, "Wait MsgMngrReady");

            MessageMngr.getInstance().reload(this);
        } else {
            initActivity();
        }
    }

    /**
     * Builds the screen once match data exists. It inflates the layout, wires the controls (which
     * adds the list header), then starts the first async load, which sets the adapter.
     */
    void initActivity() {
        isManagerReady = true;

        removeNotification();

        setContentView(R.layout.activity_chat_message);

        initControls();

        reloadMessages();

        // Asks the manager to fetch chat data when this match still needs it.
        if (matchInfo.needRequestChat()) {
            MessageMngr.getInstance().requestChat(this, matchInfo);
        }
    }

    /**
     * Clears pending push notifications for this match from each of the three chat-related
     * locations.
     */
    void removeNotification() {

        String locs[] = {"LOC_MATCH", "LOC_CHAT", "LOC_MESSAGE"};
        for (String loc : locs) {
            PushNotiManager.removeNotification(this, loc, "chat", this.currentMatchId, true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (captureUri != null) {
            outState.putString("captureUri", captureUri.toString());
        }
    }

    /**
     * Tears down in dependency order. It stops the countdown, stops listening for events, detaches
     * the cursor from the adapter, and only then closes the database that cursor reads from.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        isActivityDestroyed = true;

        if (updateRewardTimeCommand != null) {
            updateRewardTimeCommand.cancel();
        }

        EventDispatcher.getInstance().unregisterObserver(Constants.EVTID_MSGMNGR_READY, this);
        EventDispatcher.getInstance().unregisterObserver(Constants.EVTID_NEW_MESSAGE, this);
        EventDispatcher.getInstance().unregisterObserver(Constants.EVTID_SENDING_MESSAGE, this);

        if (adapter != null) {
            // Swapping in null makes CursorAdapter close the old cursor before clearDatabase
            // closes its connection.
            adapter.changeCursor(null);
            adapter = null;
        }
        clearDatabase();


        // This compares references, so the shared field is cleared only when it still holds the
        // string this instance stored. A newer chat screen that set its own id keeps it.
        if (matchId == this.currentMatchId) {
            currentMatchId = null;
        }
    }

    void clearDatabase() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * Asks the server to leave this match. handleQuitCommand deletes the local messages and closes
     * the screen when it succeeds.
     */
    void sendQuitRequest() {
        AlertUtil.showProgress(this);

        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("lounge/quit"));

        command.setTag(CID_QUIT);
        command.addPostBodyVariable("idx", matchId);
        command.setOnCommandResult(this);
        command.execute();
    }

    /**
     * Queries this match's messages and rebinds the list. On the first call it creates the adapter
     * and keeps the query's database. Later calls swap in the new cursor and close the previous
     * database. Every call also refreshes lastItemTime, scrolling and the footers.
     */
    void reloadMessages() {
        new DBTask<Void>(false, true) {

            Cursor cursor;
            SQLiteDatabase newDB;

            @Override
            protected Boolean handleDBTask(SQLiteDatabase db, Void... params) {
                // The connection is kept, not closed here, because the returned cursor reads
                // through it after this method returns.
                newDB = db;

                cursor = TinDBHelper.getChatMessageCursor(db, matchId);
                return null;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                // The screen was left while loading: nothing shows this cursor.
                if (isActivityDestroyed) {
                    cursor.close();
                    newDB.close();
                    return;
                }

                // isFirst means no adapter exists yet. needScroll means the list should jump to
                // the newest message afterwards.
                boolean isFirst = true;
                boolean needScroll = true;

                if (adapter != null) {
                    int lastP = listView.getLastVisiblePosition();
                    int count = adapter.getCount();

                    // Keeps following new messages only when the user was already viewing the last
                    // rows. If they had scrolled up to read history, their position is left alone.
                    if (lastP >= (count - 1)) {
                        needScroll = true;
                    } else {
                        needScroll = false;
                    }
                    isFirst = false;
                } else {
                    // Cursor columns used by the adapter: 1 time in seconds (a double), 2 action,
                    // 3 Direction ordinal, 4 Status ordinal, 5 message text.
                    adapter = new CursorAdapter(ChatMessageActivity.this, cursor) {
                        @Override
                        public boolean isEnabled(int position) {
                            return false;
                        }

                        @Override
                        public int getViewTypeCount() {
                            return 3;
                        }

                        // Type 2 marks quit and point notices. Every other row uses its Direction
                        // ordinal, which must stay 0 or 1 to fit in the count of 3 without
                        // colliding with type 2. newView must pick layouts by the same rule so
                        // recycled views match their type.
                        @Override
                        public int getItemViewType(int position) {
                            Cursor cursor = (Cursor) getItem(position);
                            String action = cursor.getString(2);

                            if ("quit".equals(action) || "point".equals(action)) {
                                return 2;
                            } else {
                                ChatMessage.Direction direction = ChatMessage.Direction.values()[cursor.getInt(3)];
                                return direction.ordinal();
                            }
                        }

                        @Override
                        public View newView(Context context, Cursor cursor, ViewGroup parent) {
                            View view;
                            String action = cursor.getString(2);

                            if ("quit".equals(action) || "point".equals(action)) {
                                view = getLayoutInflater().inflate(R.layout.row_quit_message, parent, false);
                            } else {
                                ChatMessage.Direction direction = ChatMessage.Direction.values()[cursor.getInt(3)];

                                if (direction == ChatMessage.Direction.Send) {
                                    view = getLayoutInflater().inflate(R.layout.row_sent_message, parent, false);
                                } else {
                                    view = getLayoutInflater().inflate(R.layout.row_received_message, parent, false);
                                }
                            }

                            return view;
                        }

                        @Override
                        public void bindView(View view, Context context, Cursor cursor) {
                            // Times are stored as seconds. The cast drops the fraction before
                            // scaling to milliseconds, so 12.9 s becomes 12000 ms.
                            double realTime = cursor.getDouble(1);
                            long time = 1000L * (long) realTime;
                            String action = cursor.getString(2);
                            ChatMessage.Direction direction = ChatMessage.Direction.values()[cursor.getInt(3)];
                            ChatMessage.Status status = ChatMessage.Status.values()[cursor.getInt(4)];
                            String message = cursor.getString(5);

                            Spanned htmlMessage = ChatMessage.getHtmlChatMessage(action, message, null, direction);

                            boolean showDayLine;
                            boolean isFirst = cursor.isFirst();
                            boolean isLast = cursor.isLast();

                            // Show the day line when this message falls on a different day than the previous one
                            if (!isFirst) {
                                // The cursor is stepped back to read the previous row's time and
                                // then forward again. bindView must leave it on the row being
                                // bound, because the remaining reads come from that position.
                                cursor.moveToPrevious();
                                Time prevTime = new Time();

                                prevTime.set(1000L * (long) cursor.getDouble(1));
                                cursor.moveToNext();

                                Time rowTime = new Time();

                                rowTime.set(1000L * (long) cursor.getDouble(1));

                                if (prevTime.year == rowTime.year &&
                                        prevTime.month == rowTime.month &&
                                        prevTime.monthDay == rowTime.monthDay) {
                                    showDayLine = false;
                                } else {
                                    showDayLine = true;
                                }
                            } else {
                                // The first message is compared with the match's own day, which
                                // the header row already shows. A first message sent on a later
                                // day still gets its own day line.
                                if (!TimeUtils.isEqualDay(time, matchInfo.getTimeMilli())) {
                                    showDayLine = true;
                                } else {
                                    showDayLine = false;
                                }
                            }
                            view.findViewById(R.id.day_line).setVisibility(showDayLine ? View.VISIBLE : View.GONE);
                            if (showDayLine) {
                                Time time1 = new Time();
                                time1.set(time);
                                // A calendar built from year, month and day only, so the label
                                // formats just the date of this message, with no time of day.
                                GregorianCalendar calendar = new GregorianCalendar(time1.year, time1.month, time1.monthDay);

                                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
                                ControlUtil.setTextView(view, R.id.tv_row_day, dateFormat.format(calendar.getTime()));
                            }

                            String url = null;
                            // Every received row shows the other person's first photo, when the
                            // profile has any photos.
                            if (matchInfo.profile.photo != null && matchInfo.profile.photo.length > 0) {
                                url = Constants.getPhotoUrl(matchInfo.profile.photo[0]);
                            }

                            SimpleDraweeView photo = view.findViewById(R.id.iv_photo);
                            if (photo != null) {
                                if (TextUtil.isEmpty(url)) {
                                    photo.setImageURI("");
                                } else {
                                    photo.setImageURI(Uri.parse(url));
                                }
                                photo.setOnClickListener(ChatMessageActivity.this);
                            }

                            TextView messageView = view.findViewById(R.id.tv_row_message);
                            messageView.setLinksClickable(true);
                            messageView.setLinkTextColor(Color.BLUE);

                            // Makes web URLs inside the message clickable in blue.
                            messageView.setAutoLinkMask(Linkify.WEB_URLS);

                            messageView.setText(htmlMessage);

                            switch (status) {
                                case NeedSend:
                                    messageView.setTextColor(Color.WHITE);
                                    break;
                                case Sending:
                                    messageView.setTextColor(Color.WHITE);
                                    break;
                                default:
                                    messageView.setTextColor(Color.WHITE);
                                    break;
                            }

                            // Short time of day for the row, formatted from the millisecond
                            // timestamp.
                            DateTimeFormatter formatter = DateTimeFormat.shortTime();

                            String dateStr = formatter.print(time);

                            ControlUtil.setTextView(view, R.id.tv_row_date, dateStr);

                            View isReadView = view.findViewById(R.id.tv_row_is_read);
                            if (isReadView != null) {
                                boolean isRead;

                                // Both values are in seconds. A message at or before the other
                                // side's read time counts as read and hides the marker, and a
                                // newer one shows it. Only layouts that contain the view get this
                                // marker.
                                if (realTime <= matchInfo.read[1]) {
                                    isRead = true;
                                } else {
                                    isRead = false;
                                }
                                isReadView.setVisibility(isRead ? View.INVISIBLE : View.VISIBLE);
                            }
                        }
                    };

                    listView.setAdapter(adapter);
                }

                lastItemTime = 0;

                if (cursor.getCount() > 0) {
                    cursor.moveToLast();

                    // The cursor stores times in seconds; kept in milliseconds like the quit time.
                    lastItemTime = 1000L * (long) cursor.getDouble(1);
                }

                if (isFirst) {
                    database = newDB;
                    // Unregistering first keeps the observer from being registered twice if this
                    // path ever runs again.
                    EventDispatcher.getInstance().unregisterObserver(Constants.EVTID_NEW_MESSAGE, ChatMessageActivity.this);
                    EventDispatcher.getInstance().registerObserver(Constants.EVTID_NEW_MESSAGE, ChatMessageActivity.this);
                } else {
                    // changeCursor closes the previous cursor before its database is closed on the
                    // next line. The new connection then backs the list.
                    adapter.changeCursor(cursor);
                    database.close();
                    database = newDB;
                }

                if (needScroll) {
                    // The header row sits at position 0, so with 10 messages the rows are at
                    // positions 1 to 10 and setSelection(10) shows the newest one.
                    listView.setSelection(cursor.getCount());
                }

                // Each footer method adds its view at most once, so calling both on every reload
                // is harmless. The reward footer comes first and sits above the quit footer.
                addRewardFooterView();
                addQuitFooterView();

                AlertUtil.hideProgress();
            }
        }.execute();

    }

    /**
     * After the other side leaves (quitTime is not 0), adds a closing row under the messages. It
     * carries a date label only when the quit fell on a different day than the newest message.
     */
    @SuppressWarnings("ConstantConditions")
    void addQuitFooterView() {
        if (matchInfo.quitTime != 0 && !hasQuitFooterView) {
            View convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.row_last_message, null);

            if (!TimeUtils.isEqualDay(matchInfo.getQuitTimeMilli(), lastItemTime)) {
                Time time = new Time();
                time.set(matchInfo.getQuitTimeMilli());

                GregorianCalendar calendar = new GregorianCalendar(time.year, time.month, time.monthDay);

                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
                ControlUtil.setTextView(convertView, R.id.tv_last_row_day, dateFormat.format(calendar.getTime()));
                convertView.findViewById(R.id.tv_last_row_day).setVisibility(View.VISIBLE);
            } else {
                convertView.findViewById(R.id.tv_last_row_day).setVisibility(View.GONE);
            }
            listView.addFooterView(convertView);

            hasQuitFooterView = true;
        }
    }

    void addRewardFooterView() {
        // A reward footer appears only when the match has a positive compensation credit. The null
        // check keeps reloads from adding it twice.
        if (matchInfo.compensationCredit > 0 && rewardFooterView == null) {
            View convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.row_reward_message, null);

            rewardFooterView = convertView;

            String formatString = getString(R.string.CHAT_REWARD_INFO);
            String message = String.format(formatString, matchInfo.compensationCredit);

            ControlUtil.setTextView(convertView, R.id.tv_row_message, message);

            convertView.findViewById(R.id.btn_reward).setOnClickListener(this);

            // Fills the expiry text at once and starts the once-per-second refresh.
            updateRewardExpireTime();

            listView.addFooterView(convertView);
        }
    }

    /**
     * Shows how long the reward can still be claimed and reschedules itself one second later until
     * it expires or the screen is destroyed. Once expired, the claim button's click listener is
     * removed and no more ticks are scheduled.
     */
    void updateRewardExpireTime() {
        if (rewardFooterView == null || this.isActivityDestroyed) {
            return;
        }

        String message;
        long now = System.currentTimeMillis();
        // expiry_time is treated as epoch milliseconds, the same unit as currentTimeMillis.
        long diffTime = matchInfo.expiry_time - now;
        boolean isExpired = (diffTime <= 0);

        if (isExpired) {
            message = getString(R.string.EXPIRED);
            ControlUtil.setTextView(rewardFooterView, R.id.tv_expire_time, message);

            rewardFooterView.findViewById(R.id.btn_reward).setOnClickListener(null);
        } else {
            // For example, 90,061,000 ms is 90061 s, which gives 1501 minutes, then 25 hours and 1
            // minute, then 1 day and 1 hour. That selects DAY_HOUR_LEFT with 1 and 1, and the
            // leftover minute is not shown.
            int diffSeconds = (int) (diffTime / 1000);
            int diffMinutes;

            // Less than a minute left is rounded up, so 30 s shows as 1 minute.
            if (diffSeconds < 60) {
                diffMinutes = 1;
                diffSeconds = 60;
            } else {
                diffMinutes = diffSeconds / 60;
            }

            int diffHours = diffMinutes / 60;
            diffMinutes -= diffHours * 60;

            int diffDays = diffHours / 24;
            diffHours -= diffDays * 24;

            // Only the two largest non-zero units are shown: days with hours, or hours with
            // minutes, or minutes alone.
            if (diffDays > 0) {
                if (diffHours == 0) {
                    message = String.format(getString(R.string.DAY_LEFT), diffDays);
                } else {
                    message = String.format(getString(R.string.DAY_HOUR_LEFT), diffDays, diffHours);
                }
            } else if (diffHours > 0) {
                if (diffMinutes == 0) {
                    message = String.format(getString(R.string.HOUR_LEFT), diffHours);
                } else {
                    message = String.format(getString(R.string.HOUR_MINUTE_LEFT), diffHours, diffMinutes);
                }
            } else {
                if (diffMinutes == 0) {
                    message = String.format(getString(R.string.SECOND_LEFT), diffSeconds);
                } else {
                    message = String.format(getString(R.string.MINUTE_LEFT), diffMinutes);
                }
            }
            ControlUtil.setTextView(rewardFooterView, R.id.tv_expire_time, message);

            // Cancelling the old tick keeps a single countdown chain running when this is called
            // from outside the timer.
            if (updateRewardTimeCommand != null) {
                updateRewardTimeCommand.cancel();
            }

            // Refresh the remaining time every second
            updateRewardTimeCommand = new DelayedCommand(1000);
            updateRewardTimeCommand.setOnCommandResult(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command command) {
                    updateRewardTimeCommand = null;

                    updateRewardExpireTime();
                }
            });

            updateRewardTimeCommand.execute();
        }
    }

    /**
     * Wires the list, input box and top bar, and adds the header row that shows the match start.
     * The header is added here, before reloadMessages sets the adapter.
     */
    void initControls() {
        listView = findViewById(R.id.list_view);
        // Listens for taps on the list to hide the keyboard. It returns false, so the list still
        // scrolls and handles the events itself.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consumed = false;

                int action = event.getAction() & MotionEvent.ACTION_MASK;

                if (action == MotionEvent.ACTION_DOWN) {
                    downPos = new Point((int) event.getRawX(), (int) event.getRawY());
                } else if (action == MotionEvent.ACTION_UP) {
                    if (downPos != null && adapter != null) {
                        int diffX = (int) (event.getRawX() - downPos.x);
                        int diffY = (int) (event.getRawY() - downPos.y);

                        // Squared distance in pixels. A move under 10 px, since 10 squared is 100,
                        // counts as a tap.
                        int dist = diffX * diffX + diffY * diffY;

                        // A tap (not a drag) hides the keyboard
                        if (dist < 100) {
                            View view = getCurrentFocus();

                            if (view != null) {
                                try {
                                    int lastP = listView.getLastVisiblePosition();
                                    int count = adapter.getCount();
                                    boolean needScroll = true;

                                    // Remembers whether the newest row was in view before the
                                    // keyboard closes, so the list can stay pinned to the bottom
                                    // after the keyboard is hidden.
                                    if (lastP < (count - 1)) {
                                        needScroll = false;
                                    }

                                    InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

                                    manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                                    if (needScroll) {
                                        listView.setSelection(count);
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                        }
                    }
                }

                return consumed;
            }
        });
        // In normal transcript mode the list scrolls to new rows on its own only if it is already
        // at the bottom.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        sendButton = findViewById(R.id.btn_send);
        // Disabled until the text watcher sees non-blank input.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(this);

        editText = findViewById(R.id.edit_chat_message);
        editText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Text made only of whitespace keeps Send disabled, matching the trim in
                // handleSendClick.
                boolean enable = s.toString().trim().length() > 0;

                sendButton.setEnabled(enable);
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(this);

        String nickName;

        if (TextUtil.isEmpty(matchInfo.profile.username)) {
            nickName = getString(R.string.UNKNOWN);
        } else {
            nickName = matchInfo.profile.username;
        }

        ControlUtil.setTextView(this, R.id.tv_nickname, nickName);

        SimpleDraweeView iv = findViewById(R.id.iv_profile);

        ControlUtil.setPhotoImageViewFromArray(iv, matchInfo.profile.photo);

        iv.setOnClickListener(this);

        findViewById(R.id.btn_more).setOnClickListener(this);

        // The header shows the other person's photo, a start message with their nickname and the
        // day the match was made. Clicking the photo opens their profile.
        View convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.row_first_message, null);

        String startText = String.format(getString(R.string.CHAT_START), nickName);

        ControlUtil.setTextView(convertView, R.id.tv_start, startText);

        SimpleDraweeView ivMain = convertView.findViewById(R.id.iv_main_profile);
        ivMain.setOnClickListener(this);
        ControlUtil.setPhotoImageViewFromArray(ivMain, matchInfo.profile.photo);

        Time time = new Time();
        time.set(matchInfo.getTimeMilli());
        GregorianCalendar calendar = new GregorianCalendar(time.year, time.month, time.monthDay);

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
        ControlUtil.setTextView(convertView, R.id.tv_first_row_day, dateFormat.format(calendar.getTime()));

        listView.addHeaderView(convertView);
    }

    @Override
    public void onClick(View v) {
        // The header photo, the top-bar photo and any received-message photo all open the same
        // profile.
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.iv_profile:
            case R.id.iv_main_profile:
            case R.id.iv_photo:
                startProfileActivity();
                break;
            case R.id.btn_more:
                handleMoreClick();
                break;

            case R.id.btn_send:
                handleSendClick();
                break;

            case R.id.btn_reward:
                sendRewardRequest();
                break;
        }
    }

    /**
     * Claims the compensation credit for this match's profile. handleRewardCommand reports the
     * result.
     */
    void sendRewardRequest() {
        AlertUtil.showProgress(this);

        JSONCommand command = new JSONCommand(this, Constants.getAPIUrl("lounge/compensation"));

        command.setOnCommandResult(this);
        command.addPostBodyVariable("idx", matchInfo.profile.idx);
        command.setTag(CID_REWARD);
        command.execute();
    }

    void handleMoreClick() {
        new ChatMenuPopup(this, popupController, this).show();
    }

    /**
     * Sends nothing after the other side has left or before the first load has created the
     * adapter. The list is scrolled to the end first, and the input is cleared before the manager
     * sends the message.
     */
    void handleSendClick() {
        if (matchInfo.quitTime == 0 && adapter != null) {
            String message = editText.getText().toString().trim();

            int len = message.length();

            if (len != 0) {
                listView.setSelection(adapter.getCount());
                editText.setText("");

                // The manager is expected to raise EVTID_SENDING_MESSAGE, which reloads the list
                // so the outgoing row appears.
                MessageMngr.getInstance().sendChatMessage(matchInfo, message);
            }
        }
    }

    /**
     * Handles every JSONCommand this screen starts. Results that arrive after destruction are
     * dropped, so no dialog appears on a finished screen. Otherwise the progress shown by the
     * request is hidden and the result is routed by its tag.
     */
    @Override
    public void onCommandCompleted(Command command) {
        if (isActivityDestroyed) {
            return;
        }

        AlertUtil.hideProgress();

        int cid = command.getTag();

        switch (cid) {
            case CID_QUIT:
                handleQuitCommand((JSONCommand) command);
                break;
            case CID_REPORT:
                handleReportCommand((JSONCommand) command);
                break;
            case CID_REWARD:
                handleRewardCommand((JSONCommand) command);
                break;
        }
    }

    /**
     * After a successful report the local history of this match is deleted and the screen closes.
     * An error only shows the server's message.
     */
    void handleReportCommand(JSONCommand command) {
        int errorCode = command.getErrorCode();

        if (errorCode != 0) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
        } else {
            removeAllMessage();

            finish();
        }
    }

    /**
     * After a successful claim the local history is deleted and a confirmation is shown. The
     * screen closes when the user dismisses it.
     */
    void handleRewardCommand(JSONCommand command) {
        int errorCode = command.getErrorCode();

        if (errorCode != 0) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
        } else {
            removeAllMessage();

            String message = getString(R.string.COMPENSATION_COMPLETE_TEXT);
            AlertUtil.showAlertOK(this, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }
    }

    void handleQuitCommand(JSONCommand command) {
        int errorCode = command.getErrorCode();

        if (errorCode != 0) {
            AlertUtil.showAlertOK(this, command.getErrorMsg());
        } else {
            removeAllMessage();

            finish();
        }
    }

    /**
     * Deletes every stored message of this match in the background. Callers finish the screen
     * without waiting for it to complete.
     */
    void removeAllMessage() {
        new DBTask<String>(true) {
            @Override
            protected Boolean handleDBTask(SQLiteDatabase db, String... params) {
                TinDBHelper.removeAllTargetChatMessage(db, params[0]);
                return true;
            }
        }.execute(matchId);
    }

    /**
     * Event callback for the three events this screen registers.
     */
    @Override
    public void onEventDispatched(int eventId, Object param) {
        switch (eventId) {
            case Constants.EVTID_NEW_MESSAGE:
                handleNewMessage((MatchInfo) param);
                break;
            case Constants.EVTID_MSGMNGR_READY:
                handleMsgMngrReady();
                break;
            case Constants.EVTID_SENDING_MESSAGE:
                reloadMessages();
                break;
        }
    }

    /**
     * Ignores updates for other matches. For this match the fresh MatchInfo replaces the old one
     * before the reload, so read marks and footers use the new state.
     */
    void handleNewMessage(MatchInfo roomInfo) {
        if (roomInfo != null && matchId.equals(roomInfo.idx)) {
            matchInfo = roomInfo;

            reloadMessages();
        }
    }

    /**
     * Handles the manager's ready event in three cases. If the match no longer exists, an error is
     * shown and the screen closes. On the first ready event the screen is built. On any later one,
     * chat data is only requested again when needed.
     */
    void handleMsgMngrReady() {
        Logger.writeLog(Logger.TAG_LIFECYCLE, "handleMsgMngrReady");
        matchInfo = MessageMngr.getInstance().findMatchInfo(matchId);

        if (matchInfo == null) {
            AlertUtil.hideProgress();

            AlertUtil.showAlertOK(this, Constants.getString(R.string.CHAT_READ_ERROR), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else if (!isManagerReady) {
            initActivity();
        } else {
            if (matchInfo.needRequestChat()) {
                MessageMngr.getInstance().requestChat(this, matchInfo);
            }
        }
    }

    /**
     * Entry point for ChatMenuPopup, ChatReportMenuPopup and the profile screen. For a report,
     * intParam1 carries the id of the report button that was clicked.
     */
    @Override
    public void onUICommand(int uiCommandId, Object objParam, int intParam1, int intParam2) {
        switch (uiCommandId) {
            case Constants.UICMD_CHAT_EXIT:
                confirmExit();
                break;

            case Constants.UICMD_CHAT_REPORT_MENU:
                showReportMenu();
                break;
            case Constants.UICMD_CHAT_REPORT:
                sendChatReport(intParam1);
                break;
        }
    }

    /**
     * Asks the user to confirm before leaving the chat. Only the Leave button sends the quit
     * request, and Cancel does nothing.
     */
    void confirmExit() {
        AlertUtil.showAlertConfirm(this, true, getString(R.string.LEAVE_CHAT_ALERT), getString(R.string.LEAVE), getString(R.string.CANCEL),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendQuitRequest();
                    }
                },
                null);
    }

    void showReportMenu() {
        new ChatReportMenuPopup(this, popupController, this).show();
    }

    /**
     * Maps the clicked report button to a report type sent to the server. Any other id leaves
     * reportType null.
     */
    void sendChatReport(int ctrlId) {
        String reportType = null;

        switch (ctrlId) {
            case R.id.btn_report_bad_photo:
                reportType = "photo";
                break;
            case R.id.btn_report_spam:
                reportType = "spam";
                break;
            case R.id.btn_report_etc:
                reportType = "etc";
                break;
        }


        AlertUtil.showProgress(this);
        String url = Constants.getAPIUrl("lounge/report");
        JSONCommand command = new JSONCommand(this, url);

        command.setTag(CID_REPORT);
        command.setOnCommandResult(this);
        command.addPostBodyVariable("target", "profile");
        command.addPostBodyVariable("idx", matchInfo.profile.idx);
        command.addPostBodyVariable("type", reportType);

        command.execute();
    }

    /**
     * Opens the profile only when its JSON has an "info" entry, and passes the whole profile JSON
     * as a string.
     */
    void startProfileActivity() {
        if (matchInfo.profile.jsonObject.has("info")) {
            Intent intent = new Intent(this, ProfileViewActivity.class);

            intent.putExtra("profile_type", "chat");
            intent.putExtra("profile", matchInfo.profile.jsonObject.toString());
            // Registered statically so ProfileViewActivity can send UI commands back to this
            // screen through onUICommand.
            ProfileViewActivity.mUICommandIntf = this;
            startActivity(intent);
        }
    }
}
