/*
 * Lets the user edit a collection's title, description and public flag, then save or delete it.
 * newInstance puts the collection into the arguments, onCreate reads it back, and onViewCreated
 * fills the fields from it. Save copies the fields into the collection and calls
 * TopicDataGetter.updateCollection; delete calls removeCollection. Both show a progress dialog
 * that their callbacks hide. When the host activity is still alive, a successful callback sets an
 * OK result and finishes it. The result carries either the edited collection under KEY_COLLECTION
 * or a true COLLECTION_DELETED flag.
 */
package com.dalteno.android.ui.topics;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalteno.android.DataManager;
import com.dalteno.android.R;
import com.dalteno.android.data.Collection;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.TopicDataGetter;
import com.dalteno.android.util.LogUtil;
import com.rey.material.widget.EditText;
import com.rey.material.widget.Switch;

import org.json.JSONObject;

public class TopicEditFragment extends Fragment implements View.OnClickListener {
	public static final String FRAGMENT_TAG = "TopicEditFragment";

	public static final String KEY_COLLECTION = "key_collection";
	/**
	 * Result extra key built from KEY_COLLECTION, giving "key_collection_deleted"; a true value
	 * tells the caller the collection was removed rather than updated.
	 */
	public static final String COLLECTION_DELETED = KEY_COLLECTION + "_deleted";

	/**
	 * Collection being edited. It is read from the arguments in onCreate and changed in place on
	 * save, so the same object goes back in the result intent.
	 */
	private Collection mCollection;

	private EditText mEditTitle;
	private EditText mEditDescription;
	private Switch mPublicSwitch;

	/**
	 * Created by showProgress on the first show and reused afterwards.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * onCreate reads the collection from the arguments set here, so the fragment needs to be built
	 * through this factory.
	 */
	public static TopicEditFragment newInstance(Collection collection) {
		TopicEditFragment dialogFragment = new TopicEditFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable(KEY_COLLECTION, collection);
		dialogFragment.setArguments(bundle);

		return dialogFragment;
	}

	public TopicEditFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCollection = getArguments().getParcelable(KEY_COLLECTION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_topic_edit, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.findViewById(R.id.edit_delete).setOnClickListener(this);

		view.findViewById(R.id.edit_header_close).setOnClickListener(this);
		view.findViewById(R.id.edit_header_save).setOnClickListener(this);

		mEditTitle = (EditText) view.findViewById(R.id.edit_title);
		mEditDescription = (EditText) view.findViewById(R.id.edit_description);

		mPublicSwitch = (Switch) view.findViewById(R.id.public_switch);
		// The public flag is stored as an int; only 1 turns the switch on, and any other value
		// leaves it off.
		mPublicSwitch.setChecked(mCollection.getIsPublic() == 1);
		mEditTitle.setText(mCollection.getName());
		mEditTitle.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				LogUtil.d(FRAGMENT_TAG, "[onTextChanged] s = " + s + ", count = " + count);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				LogUtil.d(FRAGMENT_TAG, "[afterTextChanged] s = " + (s != null ? s.toString() : s));
				// Only marks the field with an error while it is empty; saving is blocked
				// separately by the check in onClick.
				if (s == null || TextUtils.isEmpty(s.toString())) {
					mEditTitle.setError("Title cannot be empty!");
				}
			}
		});
		mEditDescription.setText(mCollection.getDescription());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.edit_header_close:
				getActivity().finish();
				break;
			case R.id.edit_header_save: {
				// An empty title stops the save before anything is sent, so no dialog is opened.
				if (TextUtils.isEmpty(mEditTitle.getEditableText().toString())) {
					Toast.makeText(getActivity(), "Title cannot be empty!", Toast.LENGTH_SHORT).show();
					return;
				}

				// The new values are written into mCollection before the request is sent.
				mCollection.setName(mEditTitle.getEditableText().toString());
				mCollection.setIsPublic(mPublicSwitch.isChecked() ? 1 : 0);
				mCollection.setDescription(mEditDescription.getEditableText().toString());

				TopicDataGetter.updateCollection(mCollection, new RequestSender.ResponseListener<Collection>() {
					@Override
					public void onResponse(Collection response) {
						LogUtil.d(FRAGMENT_TAG, "[onResponse] response = " + response);
						showProgress(false);

						FragmentActivity activity = getActivity();
						// The response can arrive after the user has left the screen, so the
						// result is set only while the host activity is still running.
						if (activity != null && !activity.isFinishing()) {
							activity.setResult(Activity.RESULT_OK, new Intent().putExtra(KEY_COLLECTION, mCollection));
							activity.finish();
						}
					}

					@Override
					public void onError(Exception e) {
						super.onError(e);
						showProgress(false);
					}
				});
				// The dialog stays up until onResponse or onError hides it.
				showProgress(true);
				break;
			}
			case R.id.edit_delete: {
				TopicDataGetter.removeCollection(mCollection.getId(), new RequestSender.ResponseListener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtil.d(FRAGMENT_TAG, "[onResponse] response = " + response);
						showProgress(false);

						// The cached list is changed only after the server has answered the
						// delete.
						DataManager.getInstance().removeMyCollections(mCollection);

						FragmentActivity activity = getActivity();
						if (activity != null && !activity.isFinishing()) {
							Intent intent = new Intent();
							intent.putExtra(COLLECTION_DELETED, true);
							activity.setResult(Activity.RESULT_OK, intent);
							activity.finish();
						}
					}

					@Override
					public void onError(Exception e) {
						super.onError(e);
						showProgress(false);
					}
				});
				showProgress(true);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Does nothing once the fragment is detached or the activity is finishing, so late callbacks
	 * never touch a closing window. Repeated show calls reuse one dialog and never stack it, and
	 * hiding is a no-op when nothing is showing.
	 */
	protected void showProgress(boolean show) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		if (show) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(getActivity(), 0);
			}
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		} else {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
}
