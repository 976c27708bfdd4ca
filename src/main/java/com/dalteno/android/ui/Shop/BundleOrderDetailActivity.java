/*
 * Shows one order's detail page in a WebView, loading the URL passed in the EXTRA_DETAIL_URL
 * extra. The request carries an Authorization header built from the token in PrefUtils. A tinted
 * progress bar stays visible until the page finishes or fails to load. With no URL it is hidden at
 * once, and the back image closes the screen.
 */
package com.dalteno.android.ui.Shop;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalteno.android.DaltenoApp;
import com.dalteno.android.R;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.PrefUtils;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class BundleOrderDetailActivity extends Activity implements View.OnClickListener {
    public static final String EXTRA_DETAIL_URL = "extra_detail_url";
    private static final String TAG = BundleOrderDetailActivity.class.getSimpleName();

    private ImageView mBackImgVw;
    private WebView mContentWebVw;
    private ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bundle_order_history_detail);
        mBackImgVw = (ImageView)findViewById(R.id.bundle_order_history_detail_back_img);
        mContentWebVw = (WebView)findViewById(R.id.bundle_order_history_detail_web_view);
        mProgress = (ProgressBar)findViewById(R.id.bundle_order_history_detail_progress);
        // Tints the spinner's indeterminate drawable with the app's light green, multiplying it
        // into the drawable's own colours.
        mProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.com_text_color_green_light),
                PorterDuff.Mode.MULTIPLY);

        mBackImgVw.setOnClickListener(this);

        // Set by BundleOrderHistoryActivity from the order's detail link; it may be absent or
        // null.
        String url = getIntent().getStringExtra(EXTRA_DETAIL_URL);
        if (url != null) {
            Map<String, String> header = new HashMap<String, String>();
            // For example, a stored token "abc" gives the header value "Bearer abc".
            header.put("Authorization",MessageFormat.format("Bearer {0}",PrefUtils.getToken()));
            mContentWebVw.loadUrl(url,header);
        } else {
            // With nothing to load no page callback will arrive, so the spinner is hidden here
            // instead.
            mProgress.setVisibility(View.GONE);
        }
        // Both callbacks hide the progress bar, so whether the load ends in success or failure,
        // the spinner goes away.
        mContentWebVw.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mProgress.setVisibility(View.GONE);
                // Substitutes a placeholder when no description is given, and writes the message
                // to both the platform log and LogUtil.
                String desc = description == null ? "Unknown Error" : description;
                String msg = MessageFormat.format("Error in loading:{0} ErrorCode:{1}, Description:{2}",
                        failingUrl, errorCode, desc);
                Log.e(TAG, msg);
                LogUtil.e(TAG, msg);
            }
        });
        DaltenoApp.getInstance().sendTrackScreen("WebpageFromOrderHistory");
    }

    @Override
    public void onClick(View view) {
        if (view == mBackImgVw) {
            finish();
        }
    }
}
