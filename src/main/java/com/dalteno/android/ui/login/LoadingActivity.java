/*
 * Base activity that owns one progress dialog, created on first use. Subclasses show and hide it
 * through showProgress, and onDestroy dismisses it.
 */
package com.dalteno.android.ui.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

public class LoadingActivity extends Activity
{
    /** Global Attributes */
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy()
    {
        // A spinner still showing goes with the screen, so its window does not leak.
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Does nothing once the activity is finishing. Repeated show calls reuse the single dialog
     * instead of stacking another.
     */
    public void showProgress(boolean show)
    {
        if (this != null && !isFinishing())
        {
            if (show)
            {
                if (mProgressDialog == null)
                {
                    mProgressDialog = new ProgressDialog(this, 0);
                }
                if (!mProgressDialog.isShowing())
                {
                    mProgressDialog.show();
                }
            }
            else
            {
                if (mProgressDialog != null && mProgressDialog.isShowing())
                {
                    mProgressDialog.dismiss();
                }
            }
        }
    }
}
