/*
 * Describes one match by combining server JSON with locally stored chat data: the JSON constructor
 * reads times, read markers, profile and compensation from the server object, and looks up the
 * last message and last message time in the local database. The object can be passed between
 * components as a Parcel. Its helpers compare server and local times to decide the unread state
 * and whether chat history must be fetched. Times are seconds held as doubles, and the get...Milli
 * methods convert them to milliseconds.
 */
package kr.co.dalrino.starg.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchInfo implements Parcelable {
    public String idx;
    public double time;
    public double last;
    public double[] read;
    public MatchProfile profile;
    public double quitTime;
    public ChatMessage lastMessage;
    public double localLast;
    public boolean like;
    public int compensationCredit;
    public long expiry_time;
    public boolean related;

    public MatchInfo() {
    }

    public MatchInfo(Context context, JSONObject info, SQLiteDatabase db) {
        idx = JSONUtil.getJsonString(info, "idx");
        time = JSONUtil.getJsonDouble(info, "time", 0);
        last = JSONUtil.getJsonDouble(info, "last", 0);
        JSONArray readArray = JSONUtil.getJsonArray(info, "read");
        // read always has two slots: JSON with a single value fills only the first, and values
        // beyond the second are ignored.
        read = new double[2];
        // A missing or empty array leaves both read times at 0.
        if (readArray == null || readArray.length() < 1) {
            for (int i = 0; i < 2; ++i) {
                read[i] = 0;
            }
        } else if (readArray.length() == 1) {
            read[0] = JSONUtil.getJsonDouble(readArray, 0);
            read[1] = 0;
        } else {
            for (int i = 0; i < 2; ++i) {
                read[i] = JSONUtil.getJsonDouble(readArray, i);
            }
        }

        JSONObject jsonProfile = JSONUtil.getJsonObject(info, "profile");
        profile = new MatchProfile(jsonProfile);
        quitTime = JSONUtil.getJsonDouble(info, "quit", 0);
        // These queries need db to be open; localLast is later compared with last in
        // needRequestChat.
        lastMessage = TinDBHelper.getLastChatMessage(db, idx);
        localLast = TinDBHelper.getLastChatTime(db, idx);

        JSONObject compensation = JSONUtil.getJsonObject(info, "compensation");

        if (compensation != null) {
            compensationCredit = JSONUtil.getJsonInt(compensation,"credit",0);
            // Converts seconds to milliseconds, so 1700 becomes 1700000; without a compensation
            // object both values stay 0.
            expiry_time = JSONUtil.getJsonLong(compensation,"expiry_time",0) * 1000L;
        }
        // Only the value 1 counts as true; 0, a missing key or any other number gives false.
        like = JSONUtil.getJsonInt(info, "like", 0) == 1;
        related = JSONUtil.getJsonInt(info, "related", 0) == 1;
    }

    /**
     * The read order here differs from the field declaration order but must stay identical to
     * writeToParcel.
     */
    public MatchInfo(Parcel in) {
        idx = in.readString();
        time = in.readDouble();
        last = in.readDouble();
        read = in.createDoubleArray();
        profile = in.readParcelable(MatchProfile.class.getClassLoader());
        quitTime = in.readDouble();
        lastMessage = in.readParcelable(ChatMessage.class.getClassLoader());
        compensationCredit = in.readInt();
        expiry_time = in.readLong();
        like = in.readInt() == 1;
        localLast = in.readDouble();
        related = in.readInt() == 1;
    }

    public static final Creator<MatchInfo> CREATOR = new Creator<MatchInfo>() {
        @Override
        public MatchInfo createFromParcel(Parcel in) {
            return new MatchInfo(in);
        }

        @Override
        public MatchInfo[] newArray(int size) {
            return new MatchInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idx);
        dest.writeDouble(time);
        dest.writeDouble(last);
        dest.writeDoubleArray(read);
        dest.writeParcelable(profile, flags);
        dest.writeDouble(quitTime);
        dest.writeParcelable(lastMessage, flags);
        dest.writeInt(compensationCredit);
        dest.writeLong(expiry_time);
        dest.writeInt(like ? 1 : 0);
        dest.writeDouble(localLast);
        dest.writeInt(related ? 1 : 0);
    }

    /**
     * A zero or negative argument leaves the matching field unchanged, so a caller can pass 0 to
     * update only one of the two.
     */
    public void updateReadTime(double time, double localLast) {
        if (time > 0) {
            read[0] = time;
        }
        if (localLast > 0 ) {
            this.localLast = localLast;
        }
    }

    /**
     * Returns a flag, not a count: 1 when the last activity is newer than the first read time
     * (last 120 and read[0] 100 give 1), otherwise 0.
     */
    public int getUnreadCount() {
        return(read != null && last > read[0] ? 1 : 0);
    }

    /**
     * The fraction of a second is dropped before scaling, so 12.7 gives 12000.
     */
    public long getLastMilli() {
        return ((long)last) * 1000;
    }

    public long getTimeMilli() {
        return ((long)time) * 1000;
    }

    public long getQuitTimeMilli() {
        return ((long)quitTime) * 1000;
    }

    /**
     * True when the server's last time is newer than the newest locally stored chat time, meaning
     * local history is behind.
     */
    public boolean needRequestChat() {
        return this.last > localLast;
    }

    public double getLocalLast() {
        return localLast;
    }
}
