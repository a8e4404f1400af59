/*
 * A view pager adapter with one page per lounge profile plus one trailing page for adding a new
 * profile; while the status is not "activated", every page shows the blocked layout instead.
 * instantiateItem picks the layout for a position from the status and the profile array, then adds
 * it to the container and returns it as the page key. isViewFromObject and destroyItem rely on
 * that same view. setProfile and setStatus only store values, and getItemPosition makes every page
 * rebuild when the pager is next notified of a data change. Tapping a profile photo opens
 * ProfileViewActivity and hands it this adapter's command interface.
 */
package kr.co.dalrino.starg.ui.main.lounge;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.pattern.EventDispatcher;
import app.util.JSONUtil;
import app.util.Logger;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.commands.LoadImageCommand;
import kr.co.dalrino.starg.controls.CircularImageView;
import kr.co.dalrino.starg.global.Constants;
import kr.co.dalrino.starg.global.UICommandIntf;
import kr.co.dalrino.starg.ui.profile.ProfileViewActivity;

import org.json.JSONArray;
import org.json.JSONObject;

class LoungeProfileAdapter extends PagerAdapter {
    LayoutInflater mInflater;
    Context mContext;
    JSONArray mProfiles;
    /**
     * Any value other than "activated" makes instantiateItem use the blocked layout for every
     * position, the trailing page included.
     */
    String mStatus;
    /**
     * Copied into the static ProfileViewActivity.mUICommandIntf just before the profile screen
     * starts, so that screen can send commands back to whoever built this adapter.
     */
    UICommandIntf mUiCommandIntf;

    public LoungeProfileAdapter(Context context, UICommandIntf commandIntf) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mStatus = "activated";
        mUiCommandIntf = commandIntf;
    }

    /**
     * Only swaps the array reference; pages already on screen keep their content until
     * notifyDataSetChanged rebuilds them.
     */
    public void setProfile(JSONArray profileList) {
        this.mProfiles = profileList;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    @Override
    public int getCount() {
        // The extra page is the trailing "new profile" page: with 3 profiles there are 4 pages,
        // positions 0 to 2 show profiles and position 3 shows the new page; with no array there is
        // just that one page.
        return mProfiles == null ? 1 : mProfiles.length() + 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        Logger.writeLog("view pager width : " + container.getWidth() + ", hegiht : " + container.getHeight());
        if (mProfiles != null) {
            Logger.writeLog("profiles length : " + mProfiles.length());
        }

        View layout;
        // The status check comes first, so a blocked status overrides both profile pages and the
        // trailing page.
        if (!mStatus.equals("activated")) {
            layout = mInflater.inflate(R.layout.layout_lounge_blocked, null);
        } else if (mProfiles != null && position != mProfiles.length()) {
            JSONObject jsonProfile = JSONUtil.getJsonObject(mProfiles, position);
            // Entries without an "info" key get the empty placeholder layout instead of a photo.
            if (jsonProfile.has("info")) {
                JSONArray photoList = JSONUtil.getJsonArray(jsonProfile, "photo");
                String photourl = Constants.getPhotoUrl(JSONUtil.getJsonString(photoList, 0));
                layout = mInflater.inflate(R.layout.layout_lounge_profile, null);

                final CircularImageView imageView = layout.findViewById(R.id.image_profile);
                // The position is stored on the view so the click handler reads the profile from
                // mProfiles at click time, not from the object captured while inflating.
                imageView.setTag(position);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, ProfileViewActivity.class);
                        intent.putExtra("profile_type", "lounge");
                        intent.putExtra("profile", JSONUtil.getJsonObject(mProfiles, (int)v.getTag()).toString());
                        ProfileViewActivity.mUICommandIntf = mUiCommandIntf;
                        mContext.startActivity(intent);
                    }
                });

                new LoadImageCommand(photourl, imageView, R.drawable.photo_none).execute();

                // The border is set in both branches because related == 1 asks for the dimen-sized
                // border and any other value, or a missing key (default 0), clears it.
                if (JSONUtil.getJsonInt(jsonProfile, "related", 0) == 1) {
                    imageView.setBorderWidth(mContext.getResources()
                            .getDimensionPixelOffset(R.dimen.lounge_profile_border));
                } else {
                    imageView.setBorderWidth(0);
                }
            } else {
                layout = mInflater.inflate(R.layout.layout_lounge_empty, null);
            }
        } else {
            layout = mInflater.inflate(R.layout.layout_lounge_new, null);
            layout.findViewById(R.id.layout_new_profile).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // EVTID_NEW_PROFILE is the only action on the trailing page; what handles it is
                    // decided by the registered observers.
                    EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_NEW_PROFILE, null);
                }
            });
        }

        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every page as stale, so notifyDataSetChanged destroys and
        // re-instantiates all pages and picks up new profiles or a new status.
        return PagerAdapter.POSITION_NONE;
    }
}
