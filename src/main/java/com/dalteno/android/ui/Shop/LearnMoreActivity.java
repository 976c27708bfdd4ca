/*
 * Full-screen page that loads a fixed how-it-works URL into a JavaScript-enabled WebView. A
 * green-tinted indeterminate spinner shows until the page finishes loading or reports an error,
 * and the activity closes when the back image is tapped. Load errors are written to both the
 * platform log and LogUtil.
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

import com.dalteno.android.R;
import com.dalteno.android.util.LogUtil;

import java.text.MessageFormat;

public class LearnMoreActivity extends Activity implements View.OnClickListener {

	public static final String TAG = LearnMoreActivity.class.getSimpleName();
	private static final String CONTENT_URL = "https://recipes.example/how-it-works?channel=4";
	ImageView mBackImgVw;
	
	WebView mContentWebVw;
	ProgressBar mProgress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadLayout();
	}
	
	@Override
	public void onClick(View v) {
		// The back image is the only view registered with this listener, so no other view reaches
		// this check.
		if (v == mBackImgVw) {
			finish();
		}
	}
	
    private void loadLayout(){
    	setContentView(R.layout.activity_bundle_learn_more);

		mBackImgVw = (ImageView)findViewById(R.id.bundle_learn_more_back_img);
		mProgress = (ProgressBar) findViewById(R.id.bundle_learn_more_progress);
		mContentWebVw = (WebView) findViewById(R.id.bundle_learn_more_web_content);
		
		mBackImgVw.setOnClickListener(this);
		
		// MULTIPLY tints the spinner's indeterminate drawable with the light green text color.
		mProgress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.com_text_color_green_light), PorterDuff.Mode.MULTIPLY);
		mContentWebVw.getSettings().setJavaScriptEnabled(true);
		mContentWebVw.loadUrl(CONTENT_URL);
		mContentWebVw.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hides the spinner once loading ends; the error callback below hides it as well.
				mProgress.setVisibility(View.GONE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				mProgress.setVisibility(View.GONE);
				// Replaced so that the formatted log line reads "Unknown Error" rather than
				// "null".
				if (description == null) {
					description = "Unknown Error";
				}
				String error = MessageFormat.format("Error in loading:{0} ErrorCode:{1}, Description:{2}", failingUrl, errorCode, description);
				Log.e(TAG, error);
				LogUtil.e(TAG, error);
			}
		});
    }
    
}
