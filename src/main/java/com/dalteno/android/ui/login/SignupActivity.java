/*
 * One screen for three account actions. onClick picks the register, login or forgot-password
 * request by button, and all three share mRspListener. That listener saves a returned token, or
 * shows the reply's message in a dialog. On an error it shows the message from the Volley error
 * body, else it falls back to ResponseListener's own onError.
 */
package com.dalteno.android.ui.login;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.dalteno.android.DataManager;
import com.dalteno.android.R;
import com.dalteno.android.net.LoginDataGetter;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.util.JsonUtils;
import com.dalteno.android.util.PrefUtils;

import org.json.JSONObject;

/**
 * E-mail sign-up, log-in and password reset. A reply with a token saves it and returns RESULT_OK.
 */
public class SignupActivity extends LoadingActivity implements View.OnClickListener
{
    private EditText mEmail;
    private EditText mName;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        mEmail = (EditText) findViewById(R.id.signup_email);
        mName = (EditText) findViewById(R.id.signup_name);
        mPassword = (EditText) findViewById(R.id.signup_password);
        findViewById(R.id.signup_btn).setOnClickListener(this);
        findViewById(R.id.signup_login_btn).setOnClickListener(this);
        findViewById(R.id.signup_forgot_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Trimmed once for all three buttons; the password is sent as typed, so any spaces in it
        // count.
        String email = mEmail.getText().toString().trim();
        showProgress(true);
        switch (v.getId())
        {
            case R.id.signup_btn:
                LoginDataGetter.makeRegisterRequest(email, mName.getText().toString().trim(), mPassword.getText().toString(), mRspListener);
                break;
            case R.id.signup_login_btn:
                LoginDataGetter.makeLoginRequest(email, mPassword.getText().toString(), mRspListener);
                break;
            // The only other id wired to this listener in onCreate is the forgot-password button,
            // so that is the case that lands here.
            default:
                LoginDataGetter.makeForgotPasswordRequest(email, mRspListener);
                break;
        }
    }

    private RequestSender.ResponseListener<JSONObject> mRspListener = new RequestSender.ResponseListener<JSONObject>()
    {
        @Override
        public void onResponse(JSONObject response)
        {
            showProgress(false);
            // optString returns an empty string when token is absent, so the isEmpty check below
            // covers both a null reply and a reply without a token.
            String token = response == null ? null : response.optString("token");
            if (!TextUtils.isEmpty(token))
            {
                // Saving to both places matters: LoginDataGetter.headers reads DataManager first
                // and PrefUtils only when that is empty.
                PrefUtils.saveToken(token);
                DataManager.getInstance().setToken(token);
                setResult(RESULT_OK);
                finish();
            }
            else if (response != null)
            {
                showMessage(response.optString("message"));
            }
        }

        @Override
        public void onError(Exception e)
        {
            showProgress(false);
            // Only a VolleyError can carry a network response; any other exception goes to the
            // default handling.
            VolleyError error = e instanceof VolleyError ? (VolleyError) e : null;
            if (error != null && error.networkResponse != null && error.networkResponse.data != null)
            {
                showMessage(JsonUtils.getErrorMessage(new String(error.networkResponse.data), "message"));
            }
            else
            {
                super.onError(e);
            }
        }
    };

    private void showMessage(String message)
    {
        // Skips the dialog once the activity is finishing, because a reply can come back after the
        // user has left the screen.
        if (!isFinishing())
        {
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.action_done, null).show();
        }
    }
}
