/*
 * Base fragment that, on attach, caches the host activity's inflater, loads a 360-degree rotate
 * animation, and requires the activity to implement OnInteractionListener; the listener is cleared
 * again on detach. Subclasses get helpers to open a feedback email, sign out back to the launch
 * screen, and show or hide a single lazily created progress dialog.
 */
package com.dalteno.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.dalteno.android.R;
import com.dalteno.android.ui.login.LaunchActivity;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.PrefUtils;

public class BaseFragment extends Fragment {
	private final static String TAG = BaseFragment.class.getSimpleName();
	
	public OnInteractionListener mListener;

	protected LayoutInflater mInflater;
	protected Animation mRotateAnim; 
    private ProgressDialog mProgressDialog;	
    
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtil.d(TAG, "[onAttach] + BEGIN, activity = " + activity);
		mInflater = activity.getLayoutInflater();
		mRotateAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate_360);
		
		try {
			// The cast enforces the host contract: attaching to an activity that does not
			// implement OnInteractionListener fails at once with a message naming that activity.
			mListener = (OnInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()+ " must implement OnInteractionListener");
		} 
		LogUtil.d(TAG, "[onAttach] + END");
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		LogUtil.d(TAG, "[onDetach] + BEGIN");
		// Cleared so the fragment holds no reference to the activity after detaching; callers must
		// null-check mListener outside the attached window.
		mListener = null;
		LogUtil.d(TAG, "[onDetach] + END");
	}
     
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is read and discarded, and true is returned for any item, so every menu
        // selection counts as handled here.
        item.getItemId();

        return true;
    }
	
	protected void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.setData(Uri.parse("mailto:support@app.example")); // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.menu_help_feedback));
        // resolveActivity returns null when no installed app can handle a mailto intent, in which
        // case a toast is shown instead of the chooser.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.menu_help_feedback)));
        }else{
            Toast.makeText(getActivity(), "No email client has been found!", Toast.LENGTH_SHORT ).show();
        }		
	}
	
	/**
	 * Sign-out wipes the stored preferences, the Facebook access token and the profile, then
	 * starts LaunchActivity in a cleared task so no earlier screen stays on the back stack.
	 */
	protected void signoutApp() {
		// remove all stored shared preference and token data
		PrefUtils.removeAll();
		AccessToken.setCurrentAccessToken(null);
		Profile.setCurrentProfile(null);

		Intent backIntent = new Intent(getActivity(), LaunchActivity.class);

		// CLEAR_TASK only takes effect together with NEW_TASK
		backIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(backIntent);
	}

	
    protected void showProgress(boolean show) {
    	// Returns early when the fragment is detached or its activity is finishing, so no dialog
    	// is created or shown for an activity that is going away.
    	if (getActivity() == null || getActivity().isFinishing())
    		return;
    	
        if (show) {
            // The dialog is created once with the default theme (0) and reused on later calls.
            if (mProgressDialog == null)
            	mProgressDialog = new ProgressDialog(getActivity(), 0);
            
            if (!mProgressDialog.isShowing())
            	mProgressDialog.show();
        }else{
        	// Dismisses only a dialog that exists and is showing, so calling hide before any show
        	// is harmless.
        	if (mProgressDialog != null && mProgressDialog.isShowing())
        		mProgressDialog.dismiss();
        }
    }
    
	
}
