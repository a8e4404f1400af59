package kr.co.dalrino.starg.ui.etc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.dalrino.starg.R;
import kr.co.dalrino.starg.controls.HeaderBaseActivity;
import kr.co.dalrino.starg.global.MyProfile;

/**
 * Shows one web page: a lounge pop-up given by the "url" extra (started for result 106, which the
 * lounge reads only to show the next pop-up), or the page in the url parameter of a
 * starg://webview?url=... link (the terms and privacy links of the join screen).
 */
public class WebViewActivity extends HeaderBaseActivity implements View.OnClickListener {
    WebView mWebView;
    String mUrl;

    @Override
    protected String getScreenName() {
        return "웹페이지";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // HeaderBaseActivity looks up the header in super.onCreate, so the layout comes first.
        setContentView(R.layout.activity_webview);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void init() {
        super.init();
        setRightButton(R.string.CLOSE, this);

        Intent data = getIntent();
        mUrl = data.getStringExtra("url");
        // Only lounge pop-ups come with the extra, so only they offer "don't show today".
        View btnBlockToday = findViewById(R.id.btn_block_today);
        btnBlockToday.setVisibility(mUrl != null ? View.VISIBLE : View.GONE);
        btnBlockToday.setOnClickListener(this);
        // A link carries the page in its url query parameter. When both sources are present, the
        // extra wins.
        if (mUrl == null && data.getData() != null)
            mUrl = data.getData().getQueryParameter("url");

        mWebView = findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Only http and https load inside this view; every other scheme is handed to the system.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web links stay in this view; other schemes (market:, tel:, ...) go to their apps.
                if (url.startsWith("http://") || url.startsWith("https://"))
                    return false;
                // No app may handle the scheme. The link is then dropped without a crash, and
                // returning true still keeps the view from loading it.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The header shows the page's own title.
                setTitle(title);
            }
        });
        // With neither the extra nor a link parameter, nothing loads and the page stays blank.
        if (mUrl != null)
            mWebView.loadUrl(mUrl);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_block_today:
                // The pop-up's URL is the key, so only this pop-up is held back for the day.
                MyProfile.getInstance().blockLoadToday(mUrl);
                finish();
                break;
            case R.id.btn_right:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first, and leaves only when there is none.
        if (mWebView.canGoBack())
            mWebView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The WebView is released before the activity goes away.
        mWebView.destroy();
        super.onDestroy();
    }
}
