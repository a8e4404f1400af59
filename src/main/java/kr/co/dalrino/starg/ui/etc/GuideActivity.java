/*
 * Runs a five-page onboarding guide and records in preferences that it was shown. A ViewPager
 * shows one image per page, and a page-change listener updates the description text, page counter,
 * background and logo as the pages scroll. Tapping start returns RESULT_OK to the caller and
 * finishes.
 */
package kr.co.dalrino.starg.ui.etc;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.PrefUtil;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.BaseActivity;

public class GuideActivity extends BaseActivity implements View.OnClickListener {
    TextView mTextPage;
    ImageView mImageBg;
    ImageView mImageLogo;
    TextView mTextGuide;
    ViewPager mViewPager;
    /**
     * Parallel arrays where index i belongs to page i+1: getCount uses imageIds, the listener
     * indexes stringIds, and it also hardcodes pages 4 and 5, so all of these must agree.
     */
    int[] imageIds = new int[] { R.drawable.guide1, R.drawable.guide2, R.drawable.guide3, R.drawable.guide4, R.drawable.guide5 };
    int[] stringIds = new int[] { R.string.GUIDE_DESCRIPTION1, R.string.GUIDE_DESCRIPTION2, R.string.GUIDE_DESCRIPTION3, R.string.GUIDE_DESCRIPTION4, R.string.GUIDE_DESCRIPTION5 };

    @Override
    protected String getScreenName() {
        return "가이드";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        
        // Written as soon as the screen is created, so the flag is set even if the user leaves
        // before reaching the start button.
        PrefUtil.setConfigBool(this, "hasGuideShown", true);

        initControls();
    }

    void initControls() {
        mTextGuide = findViewById(R.id.text_guide);
        mTextPage = findViewById(R.id.text_page);
        mImageBg = findViewById(R.id.image_bg);
        mImageLogo = findViewById(R.id.image_logo_tin);
        mViewPager = findViewById(R.id.view_pager);

        mViewPager.setAdapter(new PagerAdapter() {
            public int getCount() {
                return imageIds.length;
            }

            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            public Object instantiateItem(ViewGroup container, int position) {
                FrameLayout layout = new FrameLayout(getApplicationContext());
                ImageView imageView = new ImageView(getApplicationContext());
                imageView.setImageResource(imageIds[position]);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                layout.addView(imageView);
                container.addView(layout);

                return layout;
            }

            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View)object);
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            int mPrevPage = 1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the page on the left of the scroll and positionOffsetPixels is how
                // far the next page has slid in; page is that left page as a 1-based number.
                int page = position + 1;
                final int pageWidth = mViewPager.getWidth();

                // Fade the guide text and background according to the scroll offset
                final float absPageWidthGap = Math.abs(positionOffsetPixels - pageWidth);
                // With a width of 1000, offset 0 gives a gap of 1000, so pageAlpha is 0 and
                // sidePageAlpha is 1; offset 500 gives 0.5 and 0.5; offset 900 gives 0.9 and 0.1.
                final float pageAlpha = (1f - absPageWidthGap / pageWidth);
                final float sidePageAlpha = absPageWidthGap / pageWidth;

                // The background is shown only while the left page is 4 or 5.
                mImageBg.setVisibility(page >= 4 ? View.VISIBLE : View.INVISIBLE);
                // On page 5 it is fully opaque; between 4 and 5 it is pageAlpha*2-1, which is -1
                // at offset 0, 0 at the midpoint and 0.8 at 900 of 1000, so it appears only in the
                // second half of the swipe.
                mImageBg.setAlpha(page == 5 ? 1 : (pageAlpha * 2f - 1f));
                
                // The larger of the two alphas, doubled minus one, is 1 at rest, 0 at the midpoint
                // and 0.8 at 900 of 1000, so the text fades out and back in once per swipe.
                mTextGuide.setAlpha(Math.max(pageAlpha, sidePageAlpha) * 2f - 1f);
                
                // Past half the width the next page counts as current: left page 2 at offset 600
                // of 1000 becomes page 3, which makes the text swap happen at the midpoint, where
                // it is invisible.
                if (positionOffsetPixels > pageWidth / 2) {
                    page++;
                }

                mTextGuide.setText(stringIds[page - 1]);
                // The counter reads as "3/5", with the total taken from the adapter.
                mTextPage.setText(page + "/" + mViewPager.getAdapter().getCount());

                // The white logo is used only on the last page; every earlier page uses the black
                // one.
                mImageLogo.setImageResource((page < 5) ? R.drawable.guide_logo_black : R.drawable.guide_logo_white);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {
                
            }
        });

        findViewById(R.id.btn_start).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only btn_start is registered with this listener, so any click here means start: the
        // caller gets RESULT_OK and the guide closes.
        setResult(RESULT_OK);
        finish();
    }
}
