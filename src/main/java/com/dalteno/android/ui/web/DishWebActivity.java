/*
 * Shows a dish's recipe page in a web view. onCreate reads a Dish parcel from the KEY_DISH extra.
 * When it is present, the title bar shows the name of the dish's user, the left text closes the
 * screen, the right text opens a share dialog for the dish, and the dish's recipe URL loads with
 * JavaScript on.
 */
package com.dalteno.android.ui.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;

import com.dalteno.android.R;
import com.dalteno.android.data.Dish;
import com.dalteno.android.ui.WebBaseActivity;
import com.dalteno.android.ui.common.ShareDialogFragment;
import com.dalteno.android.ui.widget.TitleBar;

public class DishWebActivity extends WebBaseActivity {

	private static final String TAG = DishWebActivity.class.getSimpleName();

	public static final String KEY_DISH = "key_dish";

	private Dish mDish;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();

		mDish = intent.getParcelableExtra(KEY_DISH);

		// getParcelableExtra gives null when the extra is missing, and then no title, click
		// handling or page load is set up.
		if (mDish != null) {
			mTitleBar.setTitle(mDish.getUser().getName());
			mTitleBar.setOnActionBarClickListener(new TitleBar.OnActionBarClickListener() {
				@Override
				public void onActionBarClick(View v) {
					if (v.getId() == TitleBar.BTN_ID_LEFT_TXT) {
						finish();
					} else if (v.getId() == TitleBar.BTN_ID_RIGHT_TXT) {
						ShareDialogFragment shareDialogFragment = ShareDialogFragment
								.newInstance(ShareDialogFragment.MODULE_DISH, mDish, null, null);
						shareDialogFragment.show(getSupportFragmentManager(), ShareDialogFragment.FRAGMENT_TAG);
					}
				}
			});

			WebSettings webSettings = mWebView.getSettings();
			// Set before loadUrl so the page's scripts run on the first load.
			webSettings.setJavaScriptEnabled(true);

			mWebView.loadUrl(mDish.getRecipeURL());
		}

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
	protected void onDestroy() {

		super.onDestroy();
		
	}

}
