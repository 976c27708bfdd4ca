/*
 * Shows a dish web page opened from a bundle. The URL and an optional title come from intent
 * extras, and the page loads in a WebView with JavaScript enabled. The progress spinner hides when
 * the page finishes or fails, and load errors are logged to both the Android log and LogUtil with
 * the failing URL, error code and description. A screen-view event is sent on creation, and the
 * back image closes the screen.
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
import android.widget.TextView;

import com.dalteno.android.DaltenoApp;
import com.dalteno.android.R;
import com.dalteno.android.util.LogUtil;

import java.text.MessageFormat;

public class DishDetailWebActivity extends Activity implements View.OnClickListener{
    public static final String TAG = DishDetailWebActivity.class.getSimpleName();

    /**
     * Intent extra keys for the page URL and the title shown in the header.
     */
    public static String DISH_URL = "dish_url";
    public static final String BUNDLE_NAME = "bundle_name";

    private WebView mWebView;
    private ImageView mBackImg;
    private ProgressBar mProgress;
    private TextView mBundleNameTxtVw;

    private String mContentUrl;
    private String mBundleName;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bundle_dish_detail_web);

        mContentUrl = getIntent().getStringExtra(DISH_URL);
        mBundleName = getIntent().getStringExtra(BUNDLE_NAME);

        mProgress = (ProgressBar)findViewById(R.id.bundle_dish_detail_progress);
        mProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.com_text_color_green_light), PorterDuff.Mode.MULTIPLY);

        mWebView = (WebView)findViewById(R.id.bundle_dish_detail_web_content);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mContentUrl);
        // Both callbacks hide the progress spinner, so it disappears whether the load succeeds or
        // fails.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgress.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                mProgress.setVisibility(View.GONE);

                // A null description is replaced so the logged message always names a cause.
                description = description == null ? "Unknown Error" : description;
                String msg = MessageFormat.format("Error in loading:{0} ErrorCode:{1}, Description:{2}", failingUrl, errorCode, description);
                Log.e(TAG, msg);
                LogUtil.e(TAG, msg);
            }
        });

        mBackImg = (ImageView)findViewById(R.id.bundle_dish_detail_back_img);
        mBackImg.setOnClickListener(this);

        mBundleNameTxtVw = (TextView)findViewById(R.id.bundle_dish_detail_title);
        // Without a title extra the header keeps the layout's own text.
        if(mBundleName != null){
            mBundleNameTxtVw.setText(mBundleName);
        }

        //Google Analytics
        DaltenoApp.getInstance().sendTrackScreen("WebpageFromRecipeInBundle");
    }

    @Override
    public void onClick(View view){
        // Back just closes the screen without setting a result.
        if(view == mBackImg){
            finish();
        }
    }
}
