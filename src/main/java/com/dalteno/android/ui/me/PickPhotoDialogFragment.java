package com.dalteno.android.ui.me;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalteno.android.R;

/**
 * A dialog which asks user to take a selfie or choose a photo from the gallery.
 * The choice is handed to the parent {@link MeMainFragment}.
 */
public class PickPhotoDialogFragment extends DialogFragment implements View.OnClickListener
{	
	
    public static final String FRAGMENT_TAG = PickPhotoDialogFragment.class
            .getSimpleName();
	
    /**
     * Takes no arguments, so there is nothing to restore when the fragment is recreated.
     */
    public static PickPhotoDialogFragment newInstance()
    {
        return new PickPhotoDialogFragment();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Full-screen theme; the translucent backdrop is set on the dialog window in
		// onViewCreated.
		setStyle(DialogFragment.STYLE_NORMAL, 
		        android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.option_select_photo, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    // Requires the fragment to be shown as a dialog; otherwise getDialog() returns null here.
	    Dialog dialog = getDialog();
	    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
	            getResources().getColor(R.color.alpha60_black)));
	    dialog.setCancelable(true);
	    
	    view.findViewById(R.id.option_take_a_selfie).setOnClickListener(this);
	    view.findViewById(R.id.option_choose_photo).setOnClickListener(this);
	    view.findViewById(R.id.option_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
	    // Go back to MeMainFragment to take a selfie or choose a photo.
	    MeMainFragment fragment = (MeMainFragment) getParentFragment();
		switch (v.getId()) {
			//take a photo or a selfie
			case R.id.option_take_a_selfie:
			    fragment.takeSelfie();
				break;
			case R.id.option_choose_photo:
			    fragment.takePhoto();
				break;
			case R.id.option_cancel:
			    dismissAllowingStateLoss();
				break;
			default:
			    
				break;
		}
		// Every click closes the dialog, after the parent's action has run while the dialog is
		// still attached.
		dismissAllowingStateLoss();
	}

	@Override
	public void onStop() {
		// Closing on stop means the dialog does not reappear on return. The state-loss variant
		// avoids an exception when state is already saved.
		dismissAllowingStateLoss();
		super.onStop();
	}
	
}
