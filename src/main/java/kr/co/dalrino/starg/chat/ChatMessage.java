/*
 * Holds one chat message and converts it between three forms: an Android Parcel for passing
 * between components, a SQLite Cursor row read with the column list in columns, and ContentValues
 * for inserting or updating that row. Direction and Status are stored everywhere as enum ordinals,
 * so the order of their constants is part of both the stored and the parcelled format. Display
 * text comes from getMessage and getHtmlMessage, which replace the text with a localized quit
 * notice when type is "quit".
 */
package kr.co.dalrino.starg.chat;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.Spanned;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.global.Constants;

public class ChatMessage implements Parcelable {
    /**
     * Ordinals of these constants are written to the database and to parcels, so adding or
     * reordering constants changes what existing rows and parcels decode to.
     */
    public enum Status {
        NeedSend,
        Sending,
        Sent,
        Received
    }

    public enum Direction {
        Receive,
        Send
    }

    long itemId;
    double time;
    String type;
    Direction direction;
    Status status;
    String message;
    String imageUrl;

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one must be
     * added at the same position in the other.
     */
    protected ChatMessage(Parcel in) {
        itemId = in.readLong();
        time = in.readDouble();
        type = in.readString();
        direction = Direction.values()[in.readInt()];
        status = Status.values()[in.readInt()];
        message = in.readString();
        imageUrl = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(itemId);
        dest.writeDouble(time);
        dest.writeString(type);
        dest.writeInt(direction.ordinal());
        dest.writeInt(status.ordinal());
        dest.writeString(message);
        dest.writeString(imageUrl);
    }

    public static final Creator<ChatMessage> CREATOR = new Creator<ChatMessage>() {
        @Override
        public ChatMessage createFromParcel(Parcel in) {
            return new ChatMessage(in);
        }

        @Override
        public ChatMessage[] newArray(int size) {
            return new ChatMessage[size];
        }
    };

    /**
     * The order here must match the Cursor constructor, which reads columns by position 0 to 6;
     * itemId is aliased to _id, the column name Android cursor adapters expect.
     */
    static String[] columns = new String[] {"itemId as _id", "time", "type", "direction", "status", "message", "imageUrl"};

    public ChatMessage(Cursor cursor) {
        itemId = cursor.getLong(0);
        time = cursor.getDouble(1);
        type = cursor.getString(2);
        direction = Direction.values()[cursor.getInt(3)];
        status = Status.values()[cursor.getInt(4)];
        message = cursor.getString(5);
        imageUrl = cursor.getString(6);
    }

    /**
     * isSent picks the Direction: true gives Send and false gives Receive; cidx becomes itemId.
     */
    public ChatMessage(boolean isSent, long cidx, double time, String message, String imageUrl, String type, Status status) {
        this.itemId = cidx;
        this.time = time;
        this.direction = isSent ? Direction.Send : Direction.Receive;
        this.status = status;
        this.message = message;
        this.imageUrl = imageUrl;
        this.type = type;
    }

    public static String[] getColumnStrings() {
        return columns;
    }

    public long getItemId() { return itemId; }
    public double getTime() {
        return time;
    }
    /**
     * time is in seconds, and the fraction is dropped before scaling, so 12.9 gives 12000
     * milliseconds.
     */
    public long getTimeLong() {
        return ((long)time) * 1000L;
    }
    public String getType() {
        return type;
    }
    public Direction getDirection() {
        return direction;
    }
    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return getChatMessage(type, message, imageUrl, direction);
    }

    public Spanned getHtmlMessage() {
        return getHtmlChatMessage(type, message, imageUrl, direction);
    }

    public static String getChatMessage(String type, String message, String photo, Direction direction) {
        if ("quit".equals(type)) {
            return Constants.getString(R.string.QUIT_MESSAGE);
        }
        return message;
    }

    /**
     * Newlines become <br/> before parsing because Html.fromHtml treats a raw newline as plain
     * whitespace; a "quit" message ignores the text and shows the localized quit string instead.
     */
    public static Spanned getHtmlChatMessage(String type, String html, String photo, Direction direction) {
        String message = (html != null? html.replace("\n", "<br/>") : html);
        if ("quit".equals(type)) {
            return Html.fromHtml(Constants.getString(R.string.QUIT_MESSAGE));
        }
        return Html.fromHtml(message);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Builds the values for a new row tied to matchId; itemId is not among them.
     */
    ContentValues getAddContentValues(String matchId) {
        ContentValues cv = new ContentValues();
        cv.put("time", time);
        cv.put("type", type);
        cv.put("direction", direction.ordinal());
        cv.put("status", status.ordinal());
        cv.put("message", message);
        cv.put("imageUrl", imageUrl);
        cv.put("matchId", matchId);
        return cv;
    }

    /**
     * Carries only time and the ordinal of Sent, so an update with these values changes just those
     * two columns.
     */
    ContentValues getSentContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("time", time);
        cv.put("status", Status.Sent.ordinal());
        return cv;
    }
}
