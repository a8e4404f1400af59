/*
 * Shows a profile's photos full screen as zoomable pages. The caller passes the profile as a JSON
 * string in the "profile" extra and a starting index in "photo_position". The "photo" array feeds
 * GalleryPagerAdapter, and a CirclePageIndicator follows the pager. Closing through back or the
 * close button dispatches the index currently shown through EventDispatcher.
 */
package kr.co.dalrino.starg.ui.etc;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.pattern.EventDispatcher;
import app.util.JSONUtil;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.commands.LoadImageCommand;
import kr.co.dalrino.starg.controls.BaseActivity;
import kr.co.dalrino.starg.controls.CirclePageIndicator;
import kr.co.dalrino.starg.controls.HackyViewPager;
import kr.co.dalrino.starg.global.Constants;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoView;

public class GalleryActivity extends BaseActivity implements View.OnClickListener {

    RelativeLayout mLayoutHeader;
    JSONObject mProfile;
    /**
     * Entries are strings that Constants.getPhotoUrl turns into URLs; when "photo" is absent this
     * may be null, and getCount then reports zero pages.
     */
    JSONArray mPhotos;
    ViewPager mViewPager;
    TextView mTextTitle;

    @Override
    protected String getScreenName() {
        return "사진 크게보기";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        // Runs before the intent is read because it assigns mTextTitle and mViewPager, which are
        // used just below.
        init();

        Intent data = getIntent();
        mProfile = JSONUtil.parseJSONString(data.getStringExtra("profile"));
        mPhotos = JSONUtil.getJsonArray(mProfile, "photo");
        JSONObject info = JSONUtil.getJsonObject(mProfile, "info");
        // The header title is the profile's username, or empty when "info" lacks it.
        mTextTitle.setText(JSONUtil.getJsonString(info, "username", ""));

        // The adapter is set before setCurrentItem so the requested index has pages to land on.
        mViewPager.setAdapter(new GalleryPagerAdapter());
        mViewPager.setCurrentItem(data.getIntExtra("photo_position", 0));
        
        CirclePageIndicator indicator = findViewById(R.id.indicator);
        indicator.setViewPager(mViewPager);
        // Given the same starting index as the pager so the dots match the first page shown.
        indicator.setCurrentItem(data.getIntExtra("photo_position", 0));
        indicator.setFillColor(Color.parseColor("#00c4bf"));
        indicator.setPageColor(Color.parseColor("#D4D4D4"));
        // The stroke colour has zero alpha, so the dots are drawn with no visible outline.
        indicator.setStrokeColor(Color.parseColor("#00000000"));
        
        // Moves the header above its sibling views in drawing order, so the pager's pages do not
        // cover it.
        mLayoutHeader.bringToFront();
    }

    void init() {
        findViewById(R.id.btn_close).setOnClickListener(this);

        mLayoutHeader = findViewById(R.id.layout_header);
        mTextTitle = findViewById(R.id.text_title);
        mViewPager = findViewById(R.id.view_pager);
    }

    public class GalleryPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mPhotos == null ? 0 : mPhotos.length();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Each page builds a new zoomable PhotoView and starts loading its photo
            // asynchronously with LoadImageCommand.
            PhotoView photoView = new PhotoView(container.getContext());
            photoView.setZoomable(true);
            String photoUrl = Constants.getPhotoUrl(JSONUtil.getJsonString(mPhotos, position));
            new LoadImageCommand(photoUrl, photoView, R.drawable.b4b4b4).execute();
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The view itself is the page key, which is why isViewFromObject compares by identity
            // and destroyItem can cast it back.
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void onBackPressed() {
        // Report the photo being shown when the gallery closes
        EventDispatcher.getInstance().dispatchEvent(Constants.EVTID_PHOTO_INDEX, mViewPager.getCurrentItem());
        // The event is dispatched before the activity finishes, while the pager still reports the
        // page on screen.
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_close:
            // The close button goes through onBackPressed so the photo-index event is sent on
            // either way out.
            onBackPressed();
            break;
        }
    }
}
