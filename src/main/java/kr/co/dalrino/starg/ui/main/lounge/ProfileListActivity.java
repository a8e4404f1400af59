/*
 * A screen that shows the lounge profiles from MyProfile's lounge info in a grid and lets the user
 * pick one. Tapping a photo returns RESULT_OK with that profile's "idx" as "profile_idx" and
 * closes the screen. The close button finishes without setting a result. The inner adapter reads
 * the "lounge" array once, when it is constructed, and builds every cell from it.
 */
package kr.co.dalrino.starg.ui.main.lounge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import app.util.JSONUtil;
import app.util.Logger;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.commands.LoadImageCommand;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.controls.CircularImageView;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.MyProfile;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileListActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_list);
        init();
    }

    GridView mGridList;

    @Override
    protected String getScreenName() {
        return "프로필 목록";
    }

    void init() {
        mGridList = findViewById(R.id.grid_list);
        mGridList.setAdapter(new ProfileAdapter(this));

        findViewById(R.id.btn_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                finish();
                break;
        }
    }

    public class ProfileAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater mInflater;
        JSONArray mProfiles;

        public ProfileAdapter(Context context) {
            mContext = context;
            // The array is read once here, so changes to the lounge info after this adapter is
            // created do not appear in the grid.
            mProfiles = JSONUtil.getJsonArray(MyProfile.getInstance().loungeInfo(), "lounge");
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mProfiles.length();
        }

        @Override
        public Object getItem(int position) {
            return JSONUtil.getJsonObject(mProfiles, position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the profile's "idx" value, or 0 when the entry has no such key.
            return JSONUtil.getJsonInt(JSONUtil.getJsonObject(mProfiles, position), "idx", 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            JSONObject jsonProfile = JSONUtil.getJsonObject(mProfiles, position);
            JSONArray jsonPhotoArray = JSONUtil.getJsonArray(jsonProfile, "photo");
            String photoUrl = Constants.getPhotoUrl(JSONUtil.getJsonString(jsonPhotoArray, 0));
            // Captured as final so each cell's click handler returns the id of its own row; a
            // missing "idx" yields 0.
            final int profileIdx = JSONUtil.getJsonInt(jsonProfile, "idx", 0);
            // A new row is inflated on every call and convertView is never reused, so each getView
            // builds and loads its image from scratch.
            View rowPhoto = mInflater.inflate(R.layout.row_photo, null);

            final CircularImageView imageView = rowPhoto.findViewById(R.id.image_profile);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.writeLog("profileIdx : " + profileIdx);
                    Intent retData = new Intent();
                    // The caller that started this screen for a result reads the chosen id from
                    // "profile_idx".
                    retData.putExtra("profile_idx", profileIdx);
                    setResult(RESULT_OK, retData);
                    finish();
                }
            });

            new LoadImageCommand(photoUrl, imageView, R.drawable.photo_none).execute();

            // related == 1 draws the dimen-sized border; otherwise the width is reset to 0.
            if (JSONUtil.getJsonInt(jsonProfile, "related", 0) == 1) {
                imageView.setBorderWidth(mContext.getResources()
                        .getDimensionPixelOffset(R.dimen.lounge_profile_border));
            } else {
                imageView.setBorderWidth(0);
            }

            return rowPhoto;
        }
    }
}
