/*
 * Holds a profile parsed from server JSON and keeps the source JSONObject so the whole object can
 * be passed on. The JSON constructor fills idx from the top level and fills the remaining fields
 * only when an "info" object is present. The Parcel constructor and writeToParcel round-trip every
 * field, carrying the JSON in its string form.
 */
package kr.co.dalrino.starg.chat;

import android.os.Parcel;
import android.os.Parcelable;

import app.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchProfile implements Parcelable {
    public String idx;
    public String infoIdx;
    public String username;
    public double latitude;
    public double longitude;
    public int age;
    public String[] photo;
    public boolean like;
    public JSONObject jsonObject;
    public boolean related;

    public MatchProfile(JSONObject profile) {
        jsonObject = profile;
        idx = JSONUtil.getJsonString(profile,"idx");

        JSONObject info = JSONUtil.getJsonObject(profile,"info");
        if (info != null) {
            infoIdx = JSONUtil.getJsonString(info,"idx");
            username = JSONUtil.getJsonString(info,"username");
            JSONObject location = JSONUtil.getJsonObject(info,"location");

            // Without a location object both coordinates stay 0.0.
            if (location != null) {
                latitude = JSONUtil.getJsonDouble(location, "latitude", 0.0);
                longitude = JSONUtil.getJsonDouble(location, "longitude", 0.0);
            }

            age = JSONUtil.getJsonInt(info, "age", 0);

            // photo, like and related are read from the top-level profile object, not from info,
            // yet only inside this block; without info, photo stays null rather than becoming an
            // empty array.
            JSONArray jsonPhoto = JSONUtil.getJsonArray(profile, "photo");
            if (jsonPhoto != null) {
                photo = new String[jsonPhoto.length()];

                for (int i = 0; i < photo.length; ++i) {
                    photo[i] = JSONUtil.getJsonString(jsonPhoto, i);
                }
            } else {
                photo = new String[0];
            }

            like = JSONUtil.getJsonInt(profile,"like",0) == 1;
            related = JSONUtil.getJsonInt(profile, "related", 0) == 1;
        }
    }

    public MatchProfile(Parcel in) {
        idx = in.readString();
        infoIdx = in.readString();
        username = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        age = in.readInt();
        photo = in.createStringArray();
        // Booleans are parcelled as single bytes here, while MatchInfo uses ints; each class must
        // read them back the same way it writes them.
        like = in.readByte() != 0;
        related = in.readByte() != 0;

        // A parse failure is only logged, which leaves jsonObject null.
        String json = in.readString();
        if (json != null) {
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static final Creator<MatchProfile> CREATOR = new Creator<MatchProfile>() {
        @Override
        public MatchProfile createFromParcel(Parcel in) {
            return new MatchProfile(in);
        }

        @Override
        public MatchProfile[] newArray(int size) {
            return new MatchProfile[size];
        }
        };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idx);
        dest.writeString(infoIdx);
        dest.writeString(username);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(age);
        dest.writeStringArray(photo);
        dest.writeByte((byte)(like ? 1 : 0));
        dest.writeByte((byte)(related ? 1 : 0));

        // Null is still written so the reader always finds a string at this position and stays
        // aligned.
        if (jsonObject != null) {
            dest.writeString(jsonObject.toString());
        }
        else {
            dest.writeString(null);
        }
    }
}
