/*
 * Edits the signed-in user's profile. It copies the cached user from PrefUtils into labels, opens
 * an input screen when a field row is tapped, and writes the returned text into mUserRsp, the one
 * object every handler changes. LocationMgr is started in onCreate and stopped in onDestroy, and
 * its updates write "lat,lng" into that same object. The right title-bar action sends mUserRsp to
 * the server, stores the server's reply locally and finishes with that reply as the result. Other
 * rows open feedback mail, web pages or the store listing, or log out.
 */
package com.dalteno.android.ui.me;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.dalteno.android.LocationMgr;
import com.dalteno.android.R;
import com.dalteno.android.data.UserRsp;
import com.dalteno.android.net.MeDataGetter;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.ui.login.LaunchActivity;
import com.dalteno.android.ui.widget.TitleBar;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.PrefUtils;

/**
 * Implementing LocationMgr.Listener lets this activity receive the fixes asked for by
 * startLocationUpdates in the location toggle.
 */
public class ProfileEditActivity extends Activity implements
		LocationMgr.Listener {
	private static final String TAG = ProfileEditActivity.class.getSimpleName();
	/**
	 * Loaded from PrefUtils in onCreate; stays null when no user is cached, and then every edit
	 * handler and saveProfile do nothing.
	 */
	private UserRsp mUserRsp;

	private TextView mProfileName;
	private TextView mProfileDesc;
	private TextView mProfileUrl;
	private CheckBox mLocationCheckBox;

	private TitleBar mTitleBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "[onCreate] + BEGIN");
		setContentView(R.layout.activity_me_profile_edit);
		mProfileName = (TextView) findViewById(R.id.me_profile_name);
		mProfileDesc = (TextView) findViewById(R.id.me_profile_desc);
		mProfileUrl = (TextView) findViewById(R.id.me_profile_blog);
		mLocationCheckBox = (CheckBox) findViewById(R.id.me_profile_location_cb);
		mTitleBar = (TitleBar) findViewById(R.id.me_profile_edit_titlebar);
		// The left action leaves without sending anything to the server; only the right action
		// calls saveProfile.
		mTitleBar
				.setOnActionBarClickListener(new TitleBar.OnActionBarClickListener() {
					@Override
					public void onActionBarClick(View v) {
						switch (v.getId()) {
						case R.id.titlebar_text_left:
							onBackPressed();
							break;
						case R.id.titlebar_text_right:
							saveProfile();
							break;
						}
					}
				});
		// init hands over this activity as both Context and listener before connect, and onDestroy
		// reverses both calls.
		LocationMgr.getInstance().init(this /* Context */, this /* listener */);
		LocationMgr.getInstance().connect();
		mUserRsp = PrefUtils.getUser();
		if (null != mUserRsp) {
			mProfileName.setText(mUserRsp.getDisplay_name());
			mProfileDesc.setText(mUserRsp.getDescription());
			mProfileUrl.setText(mUserRsp.getSite_url());
			// The flag is an int where only 1 means enabled, so any other value shows the box
			// unchecked.
			boolean enable_location = (1 == mUserRsp.getEnable_location());
			mLocationCheckBox.setChecked(enable_location);
			String location = mUserRsp.getLocation();
			if (TextUtils.isEmpty(location)) {
			}
		}
		LogUtil.d(TAG, "[onCreate] + END");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LocationMgr.getInstance().stopLocationUpdates();
		LocationMgr.getInstance().disConnet();
	}

	@Override
	public void onLocationUpdated(Location location) {
		LogUtil.d(TAG, "[onLocationChanged] location = " + location);
		if (null == location) {
			return;
		}
		if (null == mUserRsp) {
			return;
		}
		// A fix at latitude 51.5 and longitude -0.12 becomes "51.5,-0.12". Only the in-memory user
		// changes here; it reaches the server on the next save.
		String locationValue = String.valueOf(location.getLatitude()) + ","
				+ String.valueOf(location.getLongitude());
		LogUtil.d(TAG, "locationValue = " + locationValue);
		mUserRsp.setLocation(locationValue);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled input screen, or one with no user cached, leaves both the labels and
		// mUserRsp unchanged.
		if (Activity.RESULT_OK != resultCode || null == mUserRsp) {
			return;
		}
		switch (requestCode) {
		case InputActivity.REQ_GET_INPUT:
			// getStringExtra returns null when the extra is absent. A type that matches none of
			// the cases below changes nothing.
			String content = data.getStringExtra(InputActivity.PARAM_INPUT_CONTENT);
			int inputType = data.getIntExtra(InputActivity.KEY_INPUT_TYPE, 0);
			switch (inputType) {
			case InputActivity.INPUT_TYPE_NAME:
				// An empty name keeps the old label but is still written into mUserRsp, so the
				// label and the object can differ.
				if (!TextUtils.isEmpty(content)) {
					mProfileName.setText(content);
				}
				mUserRsp.setDisplay_name(content);
				break;
			case InputActivity.INPUT_TYPE_URL:
				// Unlike the name, URL and description overwrite both label and object even when
				// empty.
				mProfileUrl.setText(content);
				mUserRsp.setSite_url(content);
				break;
			case InputActivity.INPUT_TYPE_LONGTEXT:
				mUserRsp.setDescription(content);
				mProfileDesc.setText(content);
				break;
			}
			break;
		}
	}

	/**
	 * Sends the whole edited user. The server's reply, not the local copy, is what gets saved to
	 * PrefUtils and returned under the "USER" extra before the activity finishes.
	 */
	private void saveProfile() {
		if (null != mUserRsp) {
			MeDataGetter.saveMyProfile(mUserRsp,
					new RequestSender.ResponseListener<UserRsp>() {

						@Override
						public void onResponse(UserRsp userRsp) {
							LogUtil.d(TAG, "[onResponse] userRsp = " + userRsp);
							PrefUtils.saveUser(userRsp);
							ProfileEditActivity.this.setResult(
									Activity.RESULT_OK,
									new Intent().putExtra("USER",
											userRsp));
							ProfileEditActivity.this.finish();
						}
					});
		}
	}

	public void onClick(View view) {
		PackageManager pm = getPackageManager();
		switch (view.getId()) {
		case R.id.me_profile_name_layout:
			if (null != mUserRsp
					&& !TextUtils.isEmpty(mUserRsp.getDisplay_name())) {
				// Prefills the current name, or "" when there is none. INPUT_TYPE_NAME matches the name
				// case in onActivityResult.
				InputActivity.startActivityForResult(this,
						InputActivity.INPUT_TYPE_NAME,
						"Name", mUserRsp.getDisplay_name());
			} else {
				InputActivity.startActivityForResult(this,
						InputActivity.INPUT_TYPE_NAME,
						"Name", "");
			}
			break;
		case R.id.me_profile_blog_layout:
			if (null != mUserRsp
					&& !TextUtils.isEmpty(mUserRsp.getSite_url())) {
				InputActivity.startActivityForResult(this,
						InputActivity.INPUT_TYPE_URL,
						"Blog", mUserRsp.getSite_url());
			} else {
				InputActivity.startActivityForResult(this,
						InputActivity.INPUT_TYPE_URL,
						"Blog", "");
			}
			break;
		// The toggle reads the current flag from mUserRsp, not the checkbox state. Turning off
		// stops updates and clears the stored location. Turning on uses the last known fix if
		// there is one, and otherwise starts updates that arrive later in onLocationUpdated.
		case R.id.me_profile_location_cb:
			if (null != mUserRsp && null != mLocationCheckBox) {
				boolean enable_location = (1 == mUserRsp.getEnable_location());
				if (enable_location) {
					mUserRsp.setEnable_location(0);
					LocationMgr.getInstance().stopLocationUpdates();
					mUserRsp.setLocation("");
				} else {
					mUserRsp.setEnable_location(1);
					Location location = LocationMgr.getInstance()
							.getCurrentLocation();
					LogUtil.d(TAG, "[onClick] location = " + location);
					if (null != location) {
						String locationValue = String.valueOf(location
								.getLatitude())
								+ ","
								+ String.valueOf(location.getLongitude());
						mUserRsp.setLocation(locationValue);
					} else {
						LocationMgr.getInstance().startLocationUpdates();
					}
				}
			}
			break;
		case R.id.me_profile_desc_layout:
			if (null != mUserRsp
					&& !TextUtils.isEmpty(mUserRsp.getDescription())) {
				InputActivity.startActivityForResult(this,
						InputActivity.INPUT_TYPE_LONGTEXT,
						"Description", mUserRsp.getDescription());
			} else {
				InputActivity.startActivityForResult(this,
						InputActivity.INPUT_TYPE_LONGTEXT,
						"Description", "");
			}
			break;
		case R.id.me_profile_feedback:
			// A plain-text send to the support address, whose subject carries the app's version
			// name.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { "support@app.example" });
			final String feedbackStr = getResources().getString(
					R.string.me_profile_feedback);
			String versionName = null;
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				versionName = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				// If the lookup fails, versionName stays null and string concatenation puts the
				// text "null" into the subject.
				e.printStackTrace();
			}
			intent.putExtra(
					Intent.EXTRA_SUBJECT,
					feedbackStr + " - Sample " + versionName);
			ComponentName feedCp = intent.resolveActivity(pm);
			// The chooser opens only when some app can handle the send; otherwise the tap does
			// nothing.
			if (null != feedCp) {
				startActivity(Intent.createChooser(intent, getResources().getString(R.string.me_profile_feedback)));
			}
			break;
		case R.id.me_profile_terms:
			// The terms and policy pages open only when an app resolves the VIEW intent.
			Uri termUri = Uri.parse("http://www.app.example/Home/Terms");
			Intent termIntent = new Intent(Intent.ACTION_VIEW, termUri);
			termIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (termIntent.resolveActivity(pm) != null) {
				startActivity(termIntent);
			}
			break;
		case R.id.me_profile_policy:
			Uri policyUri = Uri.parse("http://www.app.example/Home/Privacy");
			Intent policyIntent = new Intent(Intent.ACTION_VIEW, policyUri);
			policyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (policyIntent.resolveActivity(pm) != null) {
				startActivity(policyIntent);
			}
			break;
		case R.id.me_profile_rate:
			Uri appMarketUri = Uri.parse("market://details?id="
					+ getPackageName());
			Intent appMarketIntent = new Intent(Intent.ACTION_VIEW,
					appMarketUri);
			appMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ComponentName marketCp = appMarketIntent.resolveActivity(pm);
			if (null != marketCp) {
				startActivity(appMarketIntent);
			}
			break;
		case R.id.me_profile_logout:
			// Logging out clears all stored preferences and the Facebook token and profile before
			// returning to LaunchActivity.
			PrefUtils.removeAll();
			AccessToken.setCurrentAccessToken(null);
			Profile.setCurrentProfile(null);
			Intent backIntent = new Intent(this, LaunchActivity.class);
			// CLEAR_TASK only takes effect together with NEW_TASK
			backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(backIntent);
			break;
		}
	}
}
