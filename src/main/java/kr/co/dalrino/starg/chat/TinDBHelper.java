/*
 * Owns the local SQLite message table and the static queries the chat manager runs on it, together
 * with a process-wide record of which rows have already been handed out for sending. Outgoing rows
 * move from NeedSend to Sending to Sent. getNeedSendMessages picks one match's batch, marks each
 * picked item id in sendingMap and records it in a 100-slot ring queue that forgets the oldest id
 * once full. addChatMessage updates an existing sent row instead of inserting a duplicate when the
 * id, match and text agree, and deleteDBFile wipes both the database file and the in-memory queue.
 */
package kr.co.dalrino.starg.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.dalrino.starg.global.AppInfo;

public class TinDBHelper extends SQLiteOpenHelper {

    public static final String dbFilename = "starg.db";
    static final int dbVersion = 1;


    public TinDBHelper(Context context) {
        super(context, TinDBHelper.dbFilename, null, TinDBHelper.dbVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creation and upgrade run the same statement; CREATE TABLE IF NOT EXISTS makes it do
        // nothing when the table is already there.
        createDatabase(db, 1, TinDBHelper.dbVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        createDatabase(db, oldVersion, newVersion);
    }

    void createDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {

        // status and direction store ChatMessage enum ordinals, which the queries below compare as
        // strings of those numbers.
        db.execSQL("CREATE TABLE IF NOT EXISTS message (" +
            "itemId integer PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "time real NOT NULL, " +
            "type text NULL, " +
            "direction integer NOT NULL, " +
            "status integer NOT NULL, " +
            "matchId integer NOT NULL, " +
            "message text NOT NULL, " +
            "imageUrl text NULL " +
            ")");
    }

    // Send Queue
    static final int MAX_QUEUE_SIZE = 100;
    /**
     * Item ids already handed out for sending. getNeedSendMessages skips Sending rows found here,
     * and addChatMessage treats a hit as a row it may update.
     */
    static HashMap<String, Boolean> sendingMap = new HashMap<>();
    /**
     * Ring buffer of the ids put into sendingMap; queueStartOffset is the next slot to write, and
     * once the buffer is full that slot also holds the oldest id.
     */
    static String[] sendingQueue = new String[MAX_QUEUE_SIZE];
    static int queueSize = 0;
    static int queueStartOffset = 0;


    public static long addChatMessage(SQLiteDatabase db, String matchId, ChatMessage chatMessage){

        // 이미 보냈다면 보내는중 이나 보낸 상태인 것을 이용하여 메시지가 쓰여져 있는경우에는
        // update 해준다.
        if(chatMessage.itemId != 0) {
            String itemId = "" + chatMessage.itemId;
            // A row is updated in place only when one already exists with the same item id and
            // match, status Sending or Sent and identical text, or when the id is in sendingMap;
            // anything else falls through to a fresh insert.
            String args[] = {
                "" + chatMessage.itemId, matchId,
                "" + ChatMessage.Status.Sending.ordinal(),
                "" + ChatMessage.Status.Sent.ordinal(),
                chatMessage.getMessage()
            };
            String[] columns = new String[]{ "itemId as _id"};
            Cursor cursor = db.query("message", columns, "itemId = ? AND matchId = ? AND " +
                "(status = ? OR status = ?) AND message = ?", args, null, null, null);
            boolean canUpdate = cursor.getCount() > 0;
            cursor.close();
            if(!canUpdate){
                canUpdate = sendingMap.containsKey(itemId);
            }
            if(canUpdate){
                String whereArgs[] = {matchId, ""+chatMessage.itemId};
                db.update("message", chatMessage.getSentContentValues(), "matchId = ? and itemId = ?", whereArgs);
                // The update path returns the item id itself; the insert below returns the new row
                // id, or -1 on failure.
                return chatMessage.itemId;
            }
            else{
                Logger.writeLog(Logger.TAG_LIFECYCLE, "??");
            }
            // 이도 저도 아니면 신규로 추가하여 보낸다.
        }
        return db.insert("message", null, chatMessage.getAddContentValues(matchId));
    }

    public static String getNeedSendMessages(SQLiteDatabase db, ArrayList<ChatMessage> list) {
        String retMatchId = null;
        // Column 7 is matchId, read with getString(7) below.
        String[] targetCol = {"itemId as _id", "time", "type", "direction", "status", "message", "imageUrl", "matchId"};
        String []args = new String[]{
            "" + ChatMessage.Status.Sending.ordinal()
        };
        // Rows come in itemId order, and only the first match seen forms the batch. With unmarked
        // Sending rows 6 of match A and 7 of match B, A is returned with row 6, and row 7 waits
        // for a later call; rows already in sendingMap are skipped.
        Cursor cursor = db.query("message", targetCol, "status = ?", args, null, null, "itemId");
        if (cursor != null) {
            while(cursor.moveToNext()) {
                ChatMessage chatMessage = new ChatMessage(cursor);
                String itemId = ""+chatMessage.getItemId();
                if(!sendingMap.containsKey(itemId)){
                    if(retMatchId == null){
                        retMatchId = cursor.getString(7);
                    }
                    else if(!retMatchId.equals(cursor.getString(7))){
                        continue;
                    }
                    sendingMap.put(itemId, true);
                    addToQueue(itemId);
                    list.add(chatMessage);
                }
            }
            cursor.close();
            // A batch of Sending rows returns here; the NeedSend query runs only if none was
            // found.
            if(retMatchId != null){
                return retMatchId;
            }
        }
        // 일단 보내는 메시지가 없었다면
        // Need Send 상태도 보낸다.
        String []needSendArgs = new String[]{
                "" + ChatMessage.Status.NeedSend.ordinal(),
        };
        // Only reached when no new Sending row was found. Every NeedSend row gets marked in
        // sendingMap and put in the ring queue, but only rows of the first match go into the list.
        cursor = db.query("message", targetCol, "status = ?", needSendArgs, null, null, "itemId");
        if (cursor != null) {
            while(cursor.moveToNext()) {
                ChatMessage chatMessage = new ChatMessage(cursor);
                if(retMatchId == null){
                    retMatchId = cursor.getString(7);
                    list.add(chatMessage);
                }
                else if(retMatchId.equals(cursor.getString(7))){
                    list.add(chatMessage);
                }
                sendingMap.put(""+chatMessage.getItemId(), true);
                addToQueue(""+chatMessage.getItemId());
            }
            cursor.close();
        }
        // Null means no usable row of either status was found.
        return retMatchId;
    }


    public static void updateMessageStatusToSending(SQLiteDatabase db, String matchId,  ArrayList<ChatMessage> list){
        ContentValues cv = new ContentValues();
        cv.put("status", ""+ ChatMessage.Status.Sending.ordinal());

        // Only the NeedSend rows in the range are moved; received and sent rows keep their status.
        String args[] = {matchId, ""+list.get(0).itemId, ""+list.get(list.size()-1).itemId,
                ""+ ChatMessage.Status.NeedSend.ordinal()};
        int count = db.update("message", cv, "matchId = ? " +
                "and itemId >= ? and itemId <= ? and status = ?", args);
        Logger.writeLog(Logger.TAG_LIFECYCLE, "Update Count : " + count);
    }

    public static void updateMessageStatusToSent(SQLiteDatabase db){
        ContentValues cv = new ContentValues();
        cv.put("status", "" + ChatMessage.Status.Sent.ordinal());

        // Every Sending row in the table is marked Sent, whatever match it belongs to.
        String args[] = {""+ ChatMessage.Status.Sending.ordinal()};
        int count = db.update("message", cv, "status = ?", args);
        Logger.writeLog(Logger.TAG_LIFECYCLE, "Update Count : " + count);
    }

    public static Cursor getChatMessageCursor(SQLiteDatabase db, String matchId) {
        String[] args = new String[] {
                matchId
        };
        // The caller owns and must close the returned cursor; rows are ordered by itemId.
        return db.query("message", ChatMessage.getColumnStrings(), "matchId = ?", args, null, null, "itemId");
    }

    public static ChatMessage getLastChatMessage(SQLiteDatabase db, String matchId) {
        String[] args = new String[] {
                matchId
        };
        // Newest row by time, or null when the match has no rows.
        Cursor cursor = db.query("message", ChatMessage.getColumnStrings(), "matchId = ?", args, null, null, "time DESC", "1");
        ChatMessage chatMessage = null;
        if(cursor != null) {
            if(cursor.moveToNext()) {
                chatMessage = new ChatMessage(cursor);
            }
            cursor.close();
        }
        return chatMessage;
    }

    public static double getLastChatTime(SQLiteDatabase db, String matchId, ChatMessage.Direction direction){
        String args[] = new String[]{
            matchId,
            "" + direction.ordinal()
        };
        String columns[] = new String[]{
                "time"
        };
        // Only rows whose status ordinal is above 1 count; 0 is returned when none match, so every
        // stored entry counts as newer.
        Cursor cursor = db.query("message", columns, "matchId = ? and status > 1 and direction = ?", args, null, null, "time DESC", "1");
        double ret = 0;
        if(cursor.moveToNext()){
            ret = cursor.getDouble(0);
        }
        cursor.close();
        return ret;
    }

    public static double getLastChatTime(SQLiteDatabase db, String matchId){
        String args[] = new String[]{
                matchId
        };
        String columns[] = new String[]{
                "time"
        };
        // Same rule as above over both directions.
        Cursor cursor = db.query("message", columns, "matchId = ? and status > 1", args, null, null, "time DESC", "1");
        double ret = 0;
        if(cursor.moveToNext()){
            ret = cursor.getDouble(0);
        }
        cursor.close();
        return ret;
    }

    public static boolean removeAllTargetChatMessage(SQLiteDatabase db, String matchId) {
        String[] args = new String[] {
                matchId
        };
        int ret = db.delete("message", "matchId = ?", args);
        // True when at least one row was deleted.
        return ret == 0 ? false : true;
    }

    public static void deleteDBFile(){
        AppInfo.getInstance().getContext().deleteDatabase(dbFilename);
        // The ring queue is emptied with sendingMap, so no old id is evicted under a new database.
        sendingMap.clear();
        queueSize = 0;
        queueStartOffset = 0;
    }

    static void addToQueue(String itemId){
        // When full, the id in the slot about to be overwritten, the oldest one, is dropped from
        // sendingMap first. After 100 ids the 101st goes to slot 0, and the id stored there is
        // forgotten, so its row can be handed out again.
        if(queueSize >= MAX_QUEUE_SIZE){
            sendingMap.remove(sendingQueue[queueStartOffset]);
        }
        sendingQueue[queueStartOffset] = itemId;
        queueStartOffset = (queueStartOffset + 1) % MAX_QUEUE_SIZE;
        if(queueSize < MAX_QUEUE_SIZE) {
            queueSize++;
        }
    }
}
