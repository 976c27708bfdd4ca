/*
 * Shows a full-screen, dimmed dialog that lists the collections passed in with a dish, and reports
 * what the user picks. newInstance stores the dish and the list in the arguments bundle. onCreate
 * reads them into fields, and onViewCreated gives the list to a TopicAdapter that draws each row.
 * Tapping a row reports an existing topic, while the add, new and container views report a request
 * for a new topic. Each report goes to the host activity and to the parent fragment if either
 * implements OnCollectionSelectListener, and the dialog then closes.
 */
package com.dalteno.android.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.data.Collection;
import com.dalteno.android.data.Dish;
import com.dalteno.android.ui.widget.ImageAdapter;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.ImageFetcher;

import java.util.ArrayList;

public class AddTopicDialogFragment extends DialogFragment implements
		View.OnClickListener {

	/**
	 * The tag is taken from the class's simple name, so it follows the class if the class is
	 * renamed.
	 */
	public static final String FRAGMENT_TAG = AddTopicDialogFragment.class
			.getSimpleName();

	/**
	 * Bundle keys that newInstance writes and onCreate reads back.
	 */
	private static final String KEY_DISH = "key_dish";
	private static final String KEY_COLLECTION_LIST = "key_collection_list";

	private ListView mListView;
	private TopicAdapter mAdapter;

	private Dish mDish;
	private ArrayList<Collection> mCollectionList;

	@SuppressWarnings("unused")
	private OnCollectionSelectListener mListener;

	/**
	 * Data goes into the arguments bundle rather than into fields, so the framework can rebuild
	 * the fragment with the same dish and list after it is recreated.
	 */
	public static AddTopicDialogFragment newInstance(Dish dish,
			ArrayList<Collection> data) {
		AddTopicDialogFragment dialogFragment = new AddTopicDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(KEY_DISH, dish);
		args.putParcelableArrayList(KEY_COLLECTION_LIST, data);
		dialogFragment.setArguments(args);
		return dialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle only takes effect before the dialog is created, so it has to be called here in
		// onCreate.
		setStyle(STYLE_NORMAL,
				android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);

		// getArguments is used without a null check, so instances must come from newInstance.
		mDish = getArguments().getParcelable(KEY_DISH);
		mCollectionList = getArguments().getParcelableArrayList(
				KEY_COLLECTION_LIST);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_topic_add, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		Dialog dialog = getDialog();
		// The semi-transparent black window background lets the full-screen theme dim the screen
		// behind it instead of hiding it.
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.alpha60_black)));
		dialog.setCancelable(true);
		
		// This container has no case in onClick, so a tap on it is consumed and does nothing.
		view.findViewById(R.id.add_topic_content_container)
				.setOnClickListener(this);
		view.findViewById(R.id.add_topic_cancel_btn).setOnClickListener(this);
		view.findViewById(R.id.add_topic_container).setOnClickListener(this);
		view.findViewById(R.id.add_topic_add_btn).setOnClickListener(this);
		view.findViewById(R.id.add_topic_new_btn).setOnClickListener(this);

		mListView = (ListView) view.findViewById(R.id.add_topic_list);
		mAdapter = new TopicAdapter(getActivity(), ImageLoaderMgr.getInstance()
				.getDishImageFetcher());
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row's Collection is read back from the list's own adapter at the clicked
				// position.
				Collection collection = (Collection) parent.getAdapter()
						.getItem(position);
				// The activity and the parent fragment are checked separately, so if both
				// implement the listener, both are notified.
				FragmentActivity activity = getActivity();
				if (activity instanceof OnCollectionSelectListener) {
					((OnCollectionSelectListener) activity)
							.onClickExistTopic(mDish, collection);
				}
				Fragment fragment = getParentFragment();
				if (fragment instanceof OnCollectionSelectListener) {
					((OnCollectionSelectListener) fragment)
							.onClickExistTopic(mDish, collection);
				}
				AddTopicDialogFragment.this.dismissAllowingStateLoss();
			}
		});
		// An empty list shows no rows, and a null list is passed to the adapter as it is.
		mAdapter.setDatasource(mCollectionList);
	}

	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	private static class ViewHolder {
		ImageView img;
		TextView title;
		TextView follows;
		TextView count;
	}

	private static class TopicAdapter extends ImageAdapter<Collection> {

		public TopicAdapter(Context context, ImageFetcher imgFetcher) {
			super(context, imgFetcher);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				// Passing the parent with attachToRoot false gives the row the list's layout
				// params without adding it to the list.
				convertView = mInflater.inflate(R.layout.collection_list_item,
						parent, false);
				holder = new ViewHolder();
				holder.img = (ImageView) convertView
						.findViewById(R.id.add_to_list_item_img);
				holder.count = (TextView) convertView
						.findViewById(R.id.add_to_list_item_count);
				holder.title = (TextView) convertView
						.findViewById(R.id.add_to_list_item_title);
				holder.follows = (TextView) convertView
						.findViewById(R.id.add_to_list_item_follows);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Collection item = getItem(position);
			// A null item leaves a recycled row showing whatever it displayed before.
			if (item != null) {
				// The cover URL is built from the cover id and the size code "M", and the image
				// loads through the fetcher passed to the adapter.
				displayImage(
						ApiUtils.getImageUrl(item.getCoverId(), "M"),
						holder.img);
				holder.count.setText(String.valueOf(item.getCount()));
				holder.title.setText(item.getName());
				// A collection with 12 followers shows "12 followers".
				holder.follows.setText(String.format("%d followers",
						item.getFollowers()));
			}
			return convertView;
		}

	}

	@Override
	public void onClick(View v) {
		// The container, add and new ids all lead to creating a new collection, and cancel only
		// closes the dialog.
		switch (v.getId()) {
		case R.id.add_topic_container:
		case R.id.add_topic_add_btn:
		case R.id.add_topic_new_btn:
			createNewCollection(mDish);
			break;
		case R.id.add_topic_cancel_btn:
			dismissAllowingStateLoss();
			break;
		}
	}

	/**
	 * Closes the dialog first, then passes the dish to whichever of the activity and the parent
	 * fragment implement the listener.
	 */
	private void createNewCollection(Dish d) {
		dismissAllowingStateLoss();

		FragmentActivity activity = getActivity();
		if (activity instanceof OnCollectionSelectListener) {
			((OnCollectionSelectListener) activity).onClickNewTopic(d);
		}

		Fragment fragment = getParentFragment();
		if (fragment instanceof OnCollectionSelectListener) {
			((OnCollectionSelectListener) fragment).onClickNewTopic(d);
		}
	}

	/**
	 * The host activity or the parent fragment implements this to receive the user's choice.
	 */
	public interface OnCollectionSelectListener {
		public void onClickNewTopic(Dish d);

		public void onClickExistTopic(Dish d, Collection c);
	}

}
