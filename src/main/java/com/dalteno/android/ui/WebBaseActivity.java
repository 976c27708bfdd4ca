/*
 * Base screen with a web view under a title bar. It reads a title and a URL from the intent extras
 * into protected fields. Its web client shows a cancelable progress dialog when a page starts
 * loading and hides it when the page finishes. The dialog is dismissed and dropped on stop and on
 * destroy, and each use of it checks for null.
 */
package com.dalteno.android.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalteno.android.R;
import com.dalteno.android.ui.widget.TitleBar;

public class WebBaseActivity extends BaseActivity {


    private static final String TAG = WebBaseActivity.class.getSimpleName();

    public static final String KEY_TITLE = "key_title";
    public static final String KEY_URL = "key_url";

    protected TitleBar mTitleBar;
    protected WebView mWebView;

    protected String mTitle;
    protected String mUrl;

    protected ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        mTitle = getIntent().getStringExtra(KEY_TITLE);
        mUrl = getIntent().getStringExtra(KEY_URL);

        // set progress bar
        mProgressDialog = new ProgressDialog(this);
        // The user can dismiss the spinner with Back while a page is still loading.
        mProgressDialog.setCancelable(true);

        mTitleBar = (TitleBar) findViewById(R.id.web_titlebar);

        mWebView = (WebView) findViewById(R.id.web_webview);

        // wire events
        WebViewClient mWebViewClient = new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The null check covers page loads that continue after onStop has dropped the
                // dialog.
                if (mProgressDialog != null)
                    mProgressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // isShowing skips dismissing a dialog that was never shown or that the user has
                // already cancelled.
                if (mProgressDialog != null && mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
            }
        };

        mWebView.setWebViewClient(mWebViewClient);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The dialog is created only in onCreate, so after a stop and restart pages load without a
        // spinner. A spinner still showing goes first, or nothing could hide it again.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        mProgressDialog = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Repeats the onStop cleanup for a destroy that finds the dialog still set.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        mProgressDialog = null;
    }
}
