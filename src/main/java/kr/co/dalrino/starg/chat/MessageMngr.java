/*
 * Keeps the chat state for the signed-in user: the list of matches, incoming messages and the
 * outgoing send queue. Its server commands report back through onCommandCompleted. reload posts
 * lounge/match; once a DBTask has built MatchInfo objects from the reply, they replace matchInfos,
 * the ready events fire and sending resumes. Replies from requestChat and from successful sends
 * carry chat arrays to addReceivedMessage, which stores only entries newer than the database
 * already holds. Outgoing text is written as a NeedSend row, then retrySendMessages and
 * requestSend post one match's batch at a time, with isSendingMessage keeping a single send in
 * flight; init must run on the main thread before reload is used.
 */
package kr.co.dalrino.starg.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import app.pattern.Command;
import app.pattern.DelayedCommand;
import app.pattern.EventDispatcher;
import app.pattern.JSONCommand;
import app.util.JSONUtil;
import app.util.Logger;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.dalrino.starg.gcm.PushNotiManager;
import kr.co.dalrino.starg.global.AppInfo;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;
import kr.co.dalrino.starg.ui.main.chat.ChatMessageActivity;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageMngr implements Command.OnCommandCompletedListener {

    /**
     * Shared instance, created lazily by getInstance; the handler and the DB task callbacks reach
     * the live state through it.
     */
    static MessageMngr instance;

    // ERROR handle
    int lastErrorCode;
    /**
     * Error code and message of the most recently completed command; every handler overwrites
     * both, so they describe only the last completion.
     */
    String lastErrorMsg;

    /**
     * Set from the moment retrySendMessages starts looking for a batch until that batch's send
     * completes or nothing is found; while it is set, further retrySendMessages calls return at
     * once.
     */
    boolean isSendingMessage;

    /**
     * Id of the thread that called init; reload compares against it to decide whether it may issue
     * the request directly.
     */
    long mainThreadId;
    /**
     * Lets reload be called from any thread: a message posted here calls reload again on this
     * handler's looper thread. The no-argument Handler binds to the Looper of the thread that
     * initializes this class.
     */
    static Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            MessageMngr.getInstance().reload(AppInfo.getInstance().getContext());
        }
    };

    // for load instance;
    public void saveInstanceState(Bundle b){
        // Only the match list is saved; commands, error state and the sending flag are not.
        if(matchInfos != null) {
            b.putParcelableArray("MI", matchInfos);
        }
    }

    public void restoreInstanceState(Bundle b){
        // A missing array restores as an empty list. Elements are cast one by one because the
        // returned array is a Parcelable[], which cannot itself be cast to MatchInfo[].
        Parcelable[] temp = b.getParcelableArray("MI");
        int len = temp == null ? 0 : temp.length;
        matchInfos = new MatchInfo[len];
        for(int i = 0 ; i < len ; i ++){
            matchInfos[i] = (MatchInfo) temp[i];
        }
    }

    public static MessageMngr getInstance(){
        if(instance == null){
            instance = new MessageMngr();
        }
        return instance;
    }
    public MessageMngr(){

    }

    public void init(){
        mainThreadId = Thread.currentThread().getId();
    }

    /**
     * Commands still in progress; each is removed in its completion callback, and logout cancels
     * whatever is left.
     */
    ArrayList<Command> commands = new ArrayList<>();
    /**
     * Starts empty, so findMatchInfo and updateTotalUnreadCount have an array to scan before the
     * first reload finishes.
     */
    MatchInfo[] matchInfos = new MatchInfo[0];

    public MatchInfo[] getMatchInfos(){
        return matchInfos;
    }

    /**
     * Tags set on each command so onCommandCompleted can route the result to the right handler.
     */
    final int CID_MATCH = 1;
    final int CID_CHAT = 2;
    final int CID_SEND = 3;

    public void logout(){
        // Clears all per-user state. The sending flag is reset so a later send can start,
        // outstanding requests and any pending one-minute retry are cancelled, and the database
        // file is deleted together with the in-memory send queue.
        lastErrorCode = 0;
        lastErrorMsg = null;
        matchInfos = new MatchInfo[0];
        isSendingMessage = false;

        for(Command c:commands){
            c.cancel();
        }
        commands.clear();
        TinDBHelper.deleteDBFile();
    }

    public void reload(Context context){
        // Off the main thread the request is re-posted through the handler rather than issued
        // here; nothing is requested while no login data exists.
        if(Thread.currentThread().getId() != mainThreadId){
            handler.sendEmptyMessage(0);
        }
        else if(MyProfile.getInstance().getLoginData() != null) {
            JSONCommand command = new JSONCommand(context, Constants.getAPIUrl("lounge/match"));
            commands.add(command);
            command.addPostBodyVariable("version", "2");
            command.setOnCommandResult(this);
            command.setTag(CID_MATCH);
            command.execute();
        }
    }

    @Override
    public void onCommandCompleted(Command cmmnd) {
        // Removing first keeps commands holding only unfinished requests; tags other than the
        // three ids are ignored.
        commands.remove(cmmnd);
        switch(cmmnd.getTag()){
            case CID_MATCH:
                handleMatchCommand((JSONCommand)cmmnd);
                break;
            case CID_CHAT:
                handleChatCommand((JSONCommand)cmmnd);
                break;
            case CID_SEND:
                handleSendCommand((JSONCommand)cmmnd);
                break;
            default:
                break;
        }
    }

    void handleMatchCommand(JSONCommand cmmnd){
        lastErrorCode = cmmnd.getErrorCode();
        lastErrorMsg = cmmnd.getErrorMsg();

        // On failure the current matchInfos are kept, and listeners get EVTID_READ_MESSAGE_FAILED
        // with the error text.
        if(lastErrorCode != 0){
            fireReadMessageError();
        }
        else {
            JSONObject member = JSONUtil.getJsonObject(cmmnd.getBody(), "member");
            if (member != null) {
                MyProfile.getInstance().setMemberStatus(JSONUtil.getJsonString(member, "status", null));
            }
            // The match array is parsed inside a DBTask because each MatchInfo is built with the
            // open database.
            DBTask<JSONObject> dbTask = new DBTask<JSONObject>(false) {

                MatchInfo infos[];

                @Override
                protected Boolean handleDBTask(SQLiteDatabase pDb, JSONObject... params) {
                    JSONArray match = JSONUtil.getJsonArray(params[0], "match");
                    int len = match == null ? 0 : match.length();
                    // A missing or empty match array still yields one default MatchInfo, so after
                    // a successful reload the list always has at least one entry.
                    if (len == 0) {
                        infos = new MatchInfo[1];
                        infos[0] = new MatchInfo();
                    } else {
                        Context context = AppInfo.getInstance().getContext();
                        infos = new MatchInfo[len];
                        for (int i = 0; i < len; i++) {
                            JSONObject mObject = JSONUtil.getJsonObject(match, i);
                            infos[i] = new MatchInfo(context, mObject, pDb);
                        }
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    Logger.writeLog(Logger.TAG_LIFECYCLE, "ChatRoomInfo!!");
                    // matchInfos is replaced only here, after parsing. EVTID_NEW_MESSAGE goes out
                    // with null, then EVTID_MSGMNGR_READY, then the badge update. Pending sends
                    // resume last because retrySendMessages needs findMatchInfo to resolve the
                    // batch's match.
                    matchInfos = infos;
                    EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_NEW_MESSAGE, null);
                    Logger.writeLog(Logger.TAG_LIFECYCLE, "Fire MsgMngrReady");
                    EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_MSGMNGR_READY, null);
                    updateTotalUnreadCount();
                    // 여기서 보낼 메시지를 전송한다.
                    MessageMngr.getInstance().retrySendMessages();
                }
            };
            dbTask.execute(cmmnd.getBody());
        }
    }

    // chat 정보를 request하는 method
    public void requestChat(Context context, MatchInfo mInfo) {
        // last is the room's local last-message time, formatted with Locale.US and four decimals,
        // so 1712.5 is sent as 1712.5000 with a dot whatever the device locale. The match id is
        // stored as command data so the handler can find the room again.
        String matchId = mInfo.idx;
        JSONCommand command = new JSONCommand(context, Constants.getAPIUrl("lounge/chat"));
        commands.add(command);
        command.addPostBodyVariable("idx", matchId);
        command.addPostBodyVariable("last", String.format(Locale.US, "%.4f", mInfo.localLast));
        command.setTag(CID_CHAT);
        command.setData(matchId);
        command.setOnCommandResult(this);
        command.execute();
    }

    void handleChatCommand(final JSONCommand command){
        lastErrorCode = command.getErrorCode();
        lastErrorMsg = command.getErrorMsg();

        if(lastErrorCode != 0){
            fireReadMessageError();
        }
        else{
            // If the room is no longer in matchInfos, for example after logout, the reply is
            // discarded. read[1] takes the server's read time, or 0.0 when it is absent.
            final String matchId = (String) command.getData();
            final MatchInfo mInfo = findMatchInfo(matchId);
            if(mInfo != null){
                JSONObject body = command.getBody();
                mInfo.read[1] = JSONUtil.getJsonDouble(body, "read", 0.0);
                addReceivedMessage(matchId, command.getBody());
            }
        }
    }

    void handleSendCommand(final JSONCommand command){
        lastErrorCode = command.getErrorCode();
        lastErrorMsg = command.getErrorMsg();
        // Cleared before either branch so the retry, immediate or delayed, can start a new batch.
        isSendingMessage = false;
        if(lastErrorCode != 0){
            // On failure, sending waits 60000 ms (one minute) and then retries. The message rows
            // stay in the Sending state and are no longer marked as handed out, so the retry
            // picks them up first.
            TinDBHelper.sendingMap.clear();
            DelayedCommand dc = new DelayedCommand(60000);
            // The delay is tracked in commands so logout can cancel a pending retry.
            commands.add(dc);
            dc.setOnCommandResult(new Command.OnCommandCompletedListener() {
                @Override
                public void onCommandCompleted(Command cmmnd) {
                    commands.remove(cmmnd);
                    retrySendMessages();
                }
            });
            dc.execute();
            // 전송 중에 오류 났음.
        }
        else{
            String matchId = (String)command.getData();
            final MatchInfo mInfo = findMatchInfo(matchId);
            if(mInfo != null){
                JSONObject body = command.getBody();
                // The reply has two shapes: with a chat array the new messages are stored through
                // addReceivedMessage, and otherwise every Sending row in the table, whatever its
                // match, is marked Sent.
                if(body.has("chat")){
                    // 현재 보여지는 채팅 방 정보가 채팅방인경우. chat 항목에 들어오므로
                    // 그정보를 처리한다.
                    mInfo.read[1] = JSONUtil.getJsonDouble(body, "read", 0.0);
                    addReceivedMessage(matchId, body);
                }
                else{
                    DBTask<Void> dbTask = new DBTask<Void>(true) {
                        @Override
                        protected Boolean handleDBTask(SQLiteDatabase pDb, Void... params) {
                            TinDBHelper.updateMessageStatusToSent(pDb);
                            return true;
                        }
                    };
                    dbTask.execute();
                }
                // 전송 중 메시지를 좀 더 보낼게 있는지 확인 한다. 아니면 false로 바꾼다.
                retrySendMessages();
            }
        }
    }

    // 매칭 정보를 찾아옴.
    public MatchInfo findMatchInfo(String matchId){
        // Linear scan by idx; null entries and entries without an idx are skipped, and null is
        // returned when nothing matches.
        MatchInfo mInfo = null;
        int len = matchInfos.length;
        for(int i = 0 ; i < len ; i ++){
            mInfo = matchInfos[i];
            if(mInfo != null && mInfo.idx != null && mInfo.idx.equals(matchId)){
                return mInfo;
            }
        }
        return null;
    }

    // 서버에서 새로 받아온 메시지를 DB에 추가하는 메소드
    public void addReceivedMessage(String matchId, final JSONObject data){
        // The DBTask takes only JSONObject arguments, so the match id travels as params[1] in a
        // small object under key idx, next to the server reply as params[0].
        JSONObject idxParam = new JSONObject();
        try {
            idxParam.put("idx", matchId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DBTask<JSONObject> dbTask = new DBTask<JSONObject>(true) {

            String matchId;
            String receivedMessage;
            double lastReadTime;
            double lastSendTime;
            double readTime;

            @Override
            protected Boolean handleDBTask(SQLiteDatabase pDb, JSONObject... params) {
                matchId = JSONUtil.getJsonString(params[1], "idx");
                JSONArray chat = JSONUtil.getJsonArray(params[0], "chat");
                if(chat != null){
                    int len = chat.length();
                    // Each entry is an array of direction flag, text, server time and an optional
                    // message id, where flag 1 counts as sent. An entry is stored only if it is
                    // newer than the latest stored time of its direction, and that time advances
                    // as entries are stored. With lastReadTime 100.0, received entries at 99.5 and
                    // 100.0 are skipped, and one at 100.2 is stored and raises lastReadTime to
                    // 100.2.
                    lastReadTime = TinDBHelper.getLastChatTime(pDb, matchId, ChatMessage.Direction.Receive);
                    lastSendTime = TinDBHelper.getLastChatTime(pDb, matchId, ChatMessage.Direction.Send);
                    for (int i = 0; i < len; i++) {
                        JSONArray chatEntry = JSONUtil.getJsonArray(chat, i);
                        boolean isSend = JSONUtil.getJsonInt(chatEntry, 0) == 1;
                        String msg = JSONUtil.getJsonString(chatEntry, 1);
                        double serverTime = JSONUtil.getJsonDouble(chatEntry, 2);
                        // 이미 등록한 메시지인가 ? 등록했으면 패스~
                        if(isSend ? serverTime <= lastSendTime : serverTime <= lastReadTime){
                            continue;
                        }
                        // Without a fourth element the id stays 0, which makes addChatMessage
                        // insert a new row instead of updating one.
                        long msgId = 0;
                        if (chatEntry.length() >= 4) {
                            msgId = JSONUtil.getJsonLong(chatEntry, 3);
                        }
                        // 서버에서 채팅을 이미보냈다고 간주함.
                        ChatMessage.Status status = isSend ? ChatMessage.Status.Sent : ChatMessage.Status.Received;
                        ChatMessage chatMessage = new ChatMessage(isSend,
                                msgId, serverTime, msg, null, "T", status);
                        // Holds the text of the last stored entry only, or null when that entry
                        // was a sent one, so a notification fires only when the newest stored
                        // message was received.
                        receivedMessage = isSend ? null:chatMessage.getMessage();
                        if(isSend){
                            lastSendTime = chatMessage.getTime();
                        }
                        else{
                            lastReadTime = chatMessage.getTime();
                        }
                        TinDBHelper.addChatMessage(pDb, matchId, chatMessage);
                    }
                }
                readTime = JSONUtil.getJsonDouble(params[0], "read", 0.0);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                MatchInfo mInfo = MessageMngr.getInstance().findMatchInfo(matchId);
                if(mInfo != null) {
                    // The server's read time is paired with the newer of the two directions' last
                    // stored times.
                    if(lastReadTime > lastSendTime){
                        mInfo.updateReadTime(readTime, lastReadTime);
                    }
                    else {
                        mInfo.updateReadTime(readTime, lastSendTime);
                    }
                    EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_NEW_MESSAGE, mInfo);

                    // 현재 보고 있는 채팅 방 인경우에는 notification을 보여주지 않는다.
                    if(!ChatMessageActivity.isCurrentShowing(mInfo.idx) && receivedMessage != null){
                        Context context = AppInfo.getInstance().getContext();
                        String matchId = mInfo.idx;
                        String mUsername = mInfo.profile.username;
                        String mPhoto = mInfo.profile.photo[0];
                        PushNotiManager.notificationWithChatMessage(context, matchId, mUsername, mPhoto);
                    }
                    updateTotalUnreadCount();
                }
            }
        };
        dbTask.execute(data, idxParam);
    }

    public int getLastErrorCode(){
        return lastErrorCode;
    }

    public String getLastErrorMsg(){
        return lastErrorMsg;
    }

    void fireReadMessageError(){
        EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_READ_MESSAGE_FAILED, getLastErrorMsg());
    }

    void updateTotalUnreadCount(){
        // Sums unread counts over all matches, sets the launcher badge and dispatches the total
        // with EVTID_NEW_COUNT_UPDATED; the event still fires when the badge call throws.
        if(matchInfos != null){
            int count = 0;
            int len = matchInfos.length;
            for(int i = 0 ; i < len ; i ++){
               count += matchInfos[i].getUnreadCount();
            }
            try {
                ShortcutBadger.setBadge(AppInfo.getInstance().getContext(), count);
            }
            // 배지 설정 실패는 무시한다.
            catch (Throwable th){}
            EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_NEW_COUNT_UPDATED, count);
        }
    }

    public void sendChatMessage(final MatchInfo mInfo, final String message) {
        // The row is written with item id 0 and status NeedSend, so addChatMessage inserts it and
        // the database assigns its item id. An insert failure returns -1, which makes the task
        // report false, and then nothing is dispatched or sent.
        DBTask<String> dbTask = new DBTask<String>(true) {

            String matchId;
            ChatMessage chatMessage;

            @Override
            protected Boolean handleDBTask(SQLiteDatabase pDb, String... strings) {
                matchId = strings[0];
                String message = strings[1];
                // The time is seconds as a double, with the milliseconds as its fraction.
                double time = System.currentTimeMillis() / 1000.0;
                chatMessage = new ChatMessage(true, 0, time, message, null, "T", ChatMessage.Status.NeedSend);
                return TinDBHelper.addChatMessage(pDb, matchId, chatMessage) == -1 ? false : true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                if(success) {
                    MatchInfo mInfo = findMatchInfo(matchId);
                    EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_NEW_MESSAGE, mInfo);
                    // Sending is started for every new message; if a batch is already in flight
                    // the call returns, and the row waits for the retry that follows that batch's
                    // completion.
                    retrySendMessages();
                }
            }
        };

        dbTask.execute(mInfo.idx, message);
    }

    public void retrySendMessages(){
        // The flag is set before the DB lookup, so calls arriving while it runs do nothing.
        if(!isSendingMessage){
            isSendingMessage = true;

            DBTask<Void> dbTask = new DBTask<Void>(true) {

                ArrayList<ChatMessage> messages;
                String matchId;

                @Override
                protected Boolean handleDBTask(SQLiteDatabase pDb, Void... p) {
                    messages = new ArrayList<>();
                    matchId = TinDBHelper.getNeedSendMessages(pDb, messages);
                    if(matchId == null){
                        return false;
                    }
                    // DB상태도 현재 보내는 상황으로 변경.
                    else{
                        // A batch built from NeedSend rows is moved to Sending here; a batch of
                        // rows already in Sending, left by an earlier failed attempt, is sent as
                        // it is.
                        if(messages.get(0).status == ChatMessage.Status.NeedSend){
                            TinDBHelper.updateMessageStatusToSending(pDb, matchId, messages);
                        }
                    }
                    return true;
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);
                    // The flag stays set only when a request actually goes out; with nothing to
                    // send or an unknown match it is cleared so a later call can try again.
                    if(success) {
                        MatchInfo mInfo = findMatchInfo(matchId);
                        if(mInfo != null) {
                            requestSend(mInfo, messages);
                        }
                        else{
                            isSendingMessage = false;
                        }
                    }
                    else{
                        isSendingMessage = false;
                    }
                }
            };

            dbTask.execute();
        }
    }

    void requestSend(final MatchInfo mInfo, final ArrayList<ChatMessage> messages) {
        EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_SENDING_MESSAGE, null);

        JSONCommand command = new JSONCommand(AppInfo.getInstance().getContext(), Constants.getAPIUrl("lounge/send"));
        commands.add(command);
        command.setOnCommandResult(this);
        command.setTag(CID_SEND);
        command.setData(mInfo.idx);
        command.addPostBodyVariable("idx", mInfo.idx);
        // 현재 해당 채팅방을 보고 있으면 last 를 추가해 줌.
        if(ChatMessageActivity.isCurrentShowing(mInfo.idx)){
            command.addPostBodyVariable("last", String.format(Locale.US, "%.4f", mInfo.localLast));
        }
        // Each message adds one text[] and one cidx[] field in list order, the cidx being the
        // row's local item id, so one request carries the whole batch of a single match.
        for (ChatMessage msg : messages) {
            command.addPostBodyVariable("text[]", msg.getMessage());
            command.addPostBodyVariable("cidx[]", "" + msg.getItemId());
        }
        command.execute();
    }
}
