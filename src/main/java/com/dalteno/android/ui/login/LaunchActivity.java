/*
 * Entry screen that opens the main screen at once when a saved session token exists, and otherwise
 * offers Facebook or email sign-in. Facebook sign-in goes from LoginManager to the callback
 * registered in onCreate, then to a Graph "me" request, then to LoginDataGetter's OAuth register
 * call, which is handed mRspListener. That listener stores the returned token in PrefUtils and
 * DataManager and opens MainActivity. Email sign-up runs SignupActivity for a result and opens
 * MainActivity on RESULT_OK. Each activity result must reach the callback manager created in
 * onCreate so the Facebook SDK can deliver its login outcome.
 */
package com.dalteno.android.ui.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.dalteno.android.DataManager;
import com.dalteno.android.R;
import com.dalteno.android.net.LoginDataGetter;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.ui.MainActivity;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.PrefUtils;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Gets the progress spinner from LoadingActivity and handles both sign-in buttons itself through
 * onClick.
 */
public class LaunchActivity extends LoadingActivity implements View.OnClickListener
{
	private static final String TAG = LaunchActivity.class.getSimpleName();
	
	/** Constants */
	private static final int REQ_CODE_SIGNUP = 1001;
	
	
	/** Attributes */
    private RelativeLayout mRoot;
	private LinearLayout mFacebookBtn;
	private LinearLayout mEmailBtn;
	private TextView mTextView;
	private SpannableString mSp;
	

	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        /** Finish right away when this activity was only brought to front
         * instead of being launched fresh.
        */
        if (0 != (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
        {
            // When onCreate finishes early it skips all setup below, so mRoot stays null; onResume
            // and onPause test it for that reason.
            finish();
        }
        else
        {
            LogUtil.i(TAG, "[onCreate] + BEGIN");
            
            setContentView(R.layout.activity_launch);
            mRoot = (RelativeLayout) findViewById(R.id.activity_login_root_container);
            mFacebookBtn = (LinearLayout) findViewById(R.id.login_fb_btn);
            mFacebookBtn.setOnClickListener(this);
            mEmailBtn = (LinearLayout) findViewById(R.id.login_mail_btn);
            mEmailBtn.setOnClickListener(this);
            mTextView = (TextView)findViewById(R.id.launch_service_hint);
            // The root layout paints its own animated background, so a window background would
            // only be drawn over.
            getWindow().setBackgroundDrawable(null);
            mSp = new SpannableString(getResources().getString(R.string.launch_terms_policy));
            // These offsets are character positions in the launch_terms_policy string, and span
            // ends are exclusive, so 28 to 33 covers five characters. Editing or translating that
            // text means moving these numbers too; an index past the string's length makes setSpan
            // throw.
            mSp.setSpan(new URLSpan("http://shopapp.example/Home/Terms"), 28, 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSp.setSpan(new UnderlineSpan(), 28, 33, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSp.setSpan(new URLSpan("http://shopapp.example/Home/Privacy"), 38, 44, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mSp.setSpan(new UnderlineSpan(), 38, 44, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTextView.setText(mSp);
            // Without LinkMovementMethod the URLSpans are drawn but taps on them do nothing.
            mTextView.setMovementMethod(LinkMovementMethod.getInstance());
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            LogUtil.d(TAG, "[onCreate] accessToken = " + accessToken);
            
            // Must exist before onActivityResult runs, because every result is forwarded to it.
            mCallbackManager = CallbackManager.Factory.create();

            LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>()
            {
                @Override
                public void onSuccess(LoginResult loginResult) 
                {
                    LogUtil.d(TAG, "[onSuccess] loginResult = " + loginResult);
                    // The spinner stays up through both the Graph request and the server
                    // registration; mRspListener hides it.
                    showProgress(true);
                    Profile.fetchProfileForCurrentAccessToken();
                    Profile profile = Profile.getCurrentProfile();
                    LogUtil.d(TAG, "[onSuccess] profile = " + profile);
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback()
                    {
                        @Override
                        public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse)
                        {
                            LogUtil.d(TAG, "[onCompleted] jsonObject = " + jsonObject);
                            LogUtil.d(TAG, "[onCompleted] graphResponse = " + graphResponse);
                            // A null object means the Graph request failed, and graphResponse then
                            // carries the error.
                            if(jsonObject == null)
                            {
                                showAlert();
                            }
                            else
                            {
                                // optString returns an empty string for a missing key, so absent
                                // fields go to the server as "" rather than null.
                                String sericeUid = jsonObject.optString("id");
                                String emailAddress = jsonObject.optString("email");
                                String userName = jsonObject.optString("name");
                                // Falls back to first_name, so a profile with an empty name but a
                                // first name of "Ana" registers as "Ana".
                                if (TextUtils.isEmpty(userName))
                                {
                                    userName = jsonObject.optString("first_name");
                                }
                                
                                // Registers the Facebook account with the server, using "facebook"
                                // as the provider and a picture address built from the Facebook
                                // id; the answer arrives in mRspListener.
                                LoginDataGetter.makeOAuthRegisterRequest(sericeUid, emailAddress, userName, "facebook", "http://graph.facebook.com/" + sericeUid + "/picture", mRspListener);
               
                            }
                        }
                    });
                    // Runs the Graph request in the background; its result arrives in onCompleted
                    // above.
                    request.executeAsync();
                }

                @Override
                public void onCancel()
                {
                    LogUtil.d(TAG, "[onCancel] login");
                    // Clearing the token and the profile after the alert makes the next button
                    // press start a fresh login.
                    showAlert();
                    AccessToken.setCurrentAccessToken(null);
                    Profile.setCurrentProfile(null);
                }

                @Override
                public void onError(FacebookException exception) 
                {
                    LogUtil.d(TAG, "[onError] exception = " + exception);
                    // Only authorization errors show the alert; other errors are just logged, but
                    // the session is cleared in both cases.
                    if (exception instanceof FacebookAuthorizationException) 
                    {
                        showAlert();
                    }
                    AccessToken.setCurrentAccessToken(null);
                    Profile.setCurrentProfile(null);
                }
                
                // Shared by the cancel, error and empty-Graph paths; the OK button has no
                // listener, so tapping it only closes the dialog.
                private void showAlert()
                {
                    new AlertDialog.Builder(LaunchActivity.this)
                            .setMessage(R.string.error_LoginFailed_facebook)
                            .setPositiveButton(R.string.action_done, null).show();
                }
            });
            

            LogUtil.i(TAG, "[onCreate] + END");
        }
        
    }
    
    @Override
    protected void onStart() 
    {
        super.onStart();
        LogUtil.i(TAG, "[onStart] + BEGIN");
        
        String token = PrefUtils.getToken();
        LogUtil.d(TAG, "[onStart] hasToken = " + !TextUtils.isEmpty(token));
        // A stored token means the user signed in before, so the login screen is skipped. This
        // runs on every start, including a return from SignupActivity.
        if (!TextUtils.isEmpty(token))
        {
            DataManager.getInstance().setToken(token);
            startMainActivity();
        }
        
        LogUtil.i(TAG, "[onStart] + END");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        LogUtil.i(TAG, "[onResume] + BEGIN");
        
        if (mRoot != null)
        {
            // The cast expects the root layout's background to be a frame animation. It starts
            // here and stops in onPause, so it does not run while the screen is hidden.
            AnimationDrawable frameAnimation = (AnimationDrawable)mRoot.getBackground();
            frameAnimation.start();
        }
        // Paired with deactivateApp in onPause so the Facebook SDK sees this screen's foreground
        // time.
        AppEventsLogger.activateApp(this);
        LogUtil.i(TAG, "[onResume] + END");
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        LogUtil.i(TAG, "[onPause] + BEGIN");
        
        if (mRoot != null)
        {
            AnimationDrawable frameAnimation = (AnimationDrawable)mRoot.getBackground();
            frameAnimation.stop();
        }
        AppEventsLogger.deactivateApp(this);
        LogUtil.i(TAG, "[onPause] + END");
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        LogUtil.i(TAG, "[onStop] + BEGIN");
        
        LogUtil.i(TAG, "[onStop] + END");
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        LogUtil.i(TAG, "[onDestroy] + BEGIN");
        
        LogUtil.i(TAG, "[onDestroy] + END");
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.d(TAG, "[onActivityResult] + BEGIN, requestCode = " + requestCode + ", resultCode = " + resultCode);
        
        // Every result goes to the Facebook SDK first, which delivers login outcomes to the
        // callback registered in onCreate.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        
        // Only a completed email sign-up moves on; a cancelled one leaves the user on this screen.
        if (requestCode == REQ_CODE_SIGNUP && resultCode == Activity.RESULT_OK)
        {
        	LogUtil.d(TAG, "[onActivityResult] startMainActivity");
        	startMainActivity();
        }
        
        LogUtil.d(TAG, "[onActivityResult] + END, requestCode = " + requestCode + ", resultCode = " + resultCode);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
    }
    
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.login_fb_btn:
				onClickFBLogin();
				break;
			case R.id.login_mail_btn:
				// Started for a result so that onActivityResult can open the main screen once
				// sign-up succeeds.
				Intent intent = new Intent(this, SignupActivity.class);
				startActivityForResult(intent, REQ_CODE_SIGNUP);
				break;
			default:
				break;
		}
	}
	
    ///////////////////////////////////////////////////////////////////////////////
    /////////////////////////////// FB Login //////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////
    
    private CallbackManager mCallbackManager;
    private AccessTokenTracker mAccessTokenTracker;
    private ProfileTracker mProfileTracker;
    
    /**
     * Receives the server's answer to the OAuth register request made after a Facebook login.
     */
    private RequestSender.ResponseListener<JSONObject> mRspListener = new RequestSender.ResponseListener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            LogUtil.d(TAG, "[onResponse] hasResponse = " + (response != null));
            
            showProgress(false);
            
            // With a null response or an empty token, the spinner is hidden and the user stays on
            // this screen.
            if (response != null)
            {
                String token = response.optString("token");
                if (!TextUtils.isEmpty(token))
                {
                    // Saving the token lets onStart skip the login screen on the next launch.
                    PrefUtils.saveToken(token);
                    DataManager.getInstance().setToken(token);
                    startMainActivity();
                }
            }
        }
        
        @Override
        public void onError(Exception e)
        {
            super.onError(e);
            LogUtil.d(TAG, "[onError] e = " + e);
            showProgress(false);
        }
    };
    
    private void onClickFBLogin()
    {
        LogUtil.i(TAG, "[onClickFBLogin] + BEGIN");
        
        // Asks for the public profile and email read permissions; the outcome comes back through
        // onActivityResult to the registered callback.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
        
        LogUtil.i(TAG, "[onClickFBLogin] + END");
    }
	
    private void startMainActivity()
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the launch screen from the back stack, so Back from MainActivity does
        // not return here. The slide transition is set after startActivity and finish so that it
        // applies to this switch.
        finish();
        overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
    }
}
