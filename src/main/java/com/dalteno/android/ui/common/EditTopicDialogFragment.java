/*
 * Shows a full-screen dialog for creating or editing a named collection with a public flag, tied
 * to a dish. If no collection is passed, the dialog is in add mode and starts from a new
 * collection marked public. Otherwise it is in edit mode and also shows a delete button. Each text
 * change updates mName, the done button and the remaining-character count. Done writes the name
 * and flag into the collection and passes mode, dish and collection to the activity and the parent
 * fragment, whichever implement OnEditTopicDialogActionListener. Delete reports MODE_DELETE to the
 * parent fragment only.
 */
package com.dalteno.android.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.dalteno.android.R;
import com.dalteno.android.data.Collection;
import com.dalteno.android.data.Dish;

public class EditTopicDialogFragment extends DialogFragment implements
		View.OnClickListener {

	public static final String FRAGMENT_TAG = "NewTopicDialog";

	private static final String KEY_COLLECTION = "key_collection";
	private static final String KEY_DISH = "key_dish";

	private EditText mTopicNameInput;
	private Button mDoneBtn;
	private CheckBox mIsPublicCheckbox;

	private String mName;
	private InputMethodManager mIptMgr;

	/**
	 * Set in onCreate from the same null check as mMode. This flag drives the title and the delete
	 * button, and mMode is what listeners receive.
	 */
	private boolean mIsEditMode;

	private Collection mCollection;
	private Dish mDish;

	private TextView mInputCountText;
	private TextView mDialogTitle;

	private int mMode;

	public static EditTopicDialogFragment newInstance(Dish d, Collection c) {
		EditTopicDialogFragment dialogFragment = new EditTopicDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(KEY_DISH, d);
		args.putParcelable(KEY_COLLECTION, c);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is attached by onCreate, so getActivity is available here for the system
		// service.
		mIptMgr = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		mCollection = getArguments().getParcelable(KEY_COLLECTION);
		mDish = getArguments().getParcelable(KEY_DISH);

		// No collection argument means add mode. The new collection is marked public with 1, so
		// the checkbox starts checked.
		if (mCollection == null) {
			mCollection = new Collection();
			mCollection.setIsPublic(1);
			mMode = OnEditTopicDialogActionListener.MODE_ADD;
			mIsEditMode = false;
		} else {
			mMode = OnEditTopicDialogActionListener.MODE_EDIT;
			mIsEditMode = true;
		}

		// mName seeds the input field, and in add mode it is whatever a new Collection's getName
		// returns.
		mName = mCollection.getName();

		setStyle(STYLE_NO_TITLE,
				android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_topic_new, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		Dialog dialog = getDialog();
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.alpha60_black)));
		dialog.setCancelable(true);

		view.findViewById(R.id.add_to_new_topic_close).setOnClickListener(this);

		mDialogTitle = (TextView) view.findViewById(R.id.add_to_dialog_title);

		mTopicNameInput = (EditText) view
				.findViewById(R.id.add_to_new_topic_input);
		mInputCountText = (TextView) view
				.findViewById(R.id.add_to_new_topic_input_count);
		mIsPublicCheckbox = (CheckBox) view
				.findViewById(R.id.add_to_new_topic_is_public);
		// The checkbox is checked only when the stored flag is exactly 1.
		mIsPublicCheckbox.setChecked(mCollection.getIsPublic() == 1);

		mDoneBtn = (Button) view.findViewById(R.id.add_to_new_topic_done);
		mDoneBtn.setOnClickListener(this);
		// Runs before the watcher is attached, so the button and the count show the initial name's
		// state.
		checkDoneBtnStatus(mName);

		if (mIsEditMode) {
			mDialogTitle.setText(R.string.add_to_edit_title);

			Button deleteBtn = (Button) view
					.findViewById(R.id.add_to_delete_topic_btn);
			deleteBtn.setVisibility(View.VISIBLE);
			deleteBtn.setOnClickListener(this);
		} else {
			// In add mode the keyboard is forced open, and focus then moves to the input a few
			// lines below.
			mDialogTitle.requestFocus();
			mIptMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
		}

		// setText runs before the watcher is added, so it does not trigger a callback, and mName
		// already holds this text.
		mTopicNameInput.setText(mName);
		mTopicNameInput.requestFocus();
		mTopicNameInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps mName in step with every edit, since the done branch of onClick reads
				// mName and not the field.
				mName = s.toString();
				checkDoneBtnStatus(mName);
			}
		});

	}

	/**
	 * The count is worked out from mName rather than the parameter, and both callers pass mName.
	 * An empty name disables the button and shows "50". The name "Soup" enables it and shows 46.
	 */
	protected void checkDoneBtnStatus(String name) {
		if (TextUtils.isEmpty(name)) {
			mDoneBtn.setEnabled(false);
			mDoneBtn.setBackgroundColor(getResources().getColor(
					R.color.com_text_color_dark_light));
			mInputCountText.setText("50");
		} else {
			mDoneBtn.setEnabled(true);
			mDoneBtn.setBackgroundColor(getResources().getColor(
					R.color.com_text_color_green_light));
			mInputCountText.setText(String.valueOf(50 - mName.length()));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_to_delete_topic_btn:
			// Delete reports MODE_DELETE with the collection unchanged, and only to the parent
			// fragment.
			Fragment fragment = getParentFragment();
			if (fragment instanceof OnEditTopicDialogActionListener) {
				((OnEditTopicDialogActionListener) fragment).onEditDone(
						OnEditTopicDialogActionListener.MODE_DELETE, mDish, mCollection);
			}

			dismissAllowingStateLoss();
			break;
		case R.id.add_to_new_topic_done:
			// The flag is stored as 1 when checked and 0 when not. It is written into mCollection
			// before listeners are notified, so they receive the updated object.
			mCollection.setName(mName);
			mCollection.setIsPublic(mIsPublicCheckbox.isChecked() ? 1 : 0);

			FragmentActivity activity = getActivity();
			if (activity instanceof OnEditTopicDialogActionListener) {
				((OnEditTopicDialogActionListener) activity).onEditDone(mMode,
						mDish, mCollection);
			}
			Fragment fragment1 = getParentFragment();
			if (fragment1 instanceof OnEditTopicDialogActionListener) {
				((OnEditTopicDialogActionListener) fragment1).onEditDone(mMode,
						mDish, mCollection);
			}

			// The keyboard is hidden through the input's window token before dismissal, while that
			// window still exists.
			mIptMgr.hideSoftInputFromWindow(mTopicNameInput.getWindowToken(), 0);
			dismissAllowingStateLoss();
			break;
		case R.id.add_to_new_topic_close:
			mIptMgr.hideSoftInputFromWindow(mTopicNameInput.getWindowToken(), 0);
			dismissAllowingStateLoss();
			break;
		}
	}

	public interface OnEditTopicDialogActionListener {
		/**
		 * The three distinct values tell listeners whether the collection was added, edited or
		 * deleted.
		 */
		public static final int MODE_ADD = 1000;

		public static final int MODE_EDIT = 1002;

		public static final int MODE_DELETE = 1001;

		public void onEditDone(int mode, Dish dish, Collection collection);
	}

}
