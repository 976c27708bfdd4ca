/*
 * Shows one user's profile chosen by id: a header with avatar, location, description and title,
 * plus two collection lists (the user's own and the ones they follow) switched by a radio group.
 * newInstance puts the tab name and user id into the arguments, onCreate reads them back, and
 * onViewCreated binds the views and adapters and then fires three independent requests. Each
 * reply's listener fills mUserRsp or one adapter as it arrives. Tapping a list item passes the
 * Collection and tab name to mListener together with a tracking event, and the share menu item
 * hands the loaded user to a share dialog.
 */
package com.dalteno.android.ui.me;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalteno.android.DaltenoApp;
import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.VolleyManager;
import com.dalteno.android.data.Collection;
import com.dalteno.android.data.CollectionRsp;
import com.dalteno.android.data.UserRsp;
import com.dalteno.android.net.MeDataGetter;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.TopicDataGetter;
import com.dalteno.android.ui.BaseFragment;
import com.dalteno.android.ui.common.ShareDialogFragment;
import com.dalteno.android.ui.topics.TopicsAdapter;
import com.dalteno.android.ui.widget.LinearListView;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.LogUtil;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

public class UserProfileFragment extends BaseFragment implements
		View.OnClickListener {
	public static final String TAG = UserProfileFragment.class.getSimpleName();

	/**
	 * One adapter per tab, both built in onViewCreated with the same topic image fetcher; the
	 * collection listeners write into them.
	 */
	private TopicsAdapter mUserTopicAdapter;
	private TopicsAdapter mUserFollowingTopicAdapter;

	private RadioGroup mRadioGroup;
	private RadioButton mUserTopicBtn;
	private RadioButton mUserFollowingBtn;

	private ViewGroup mUserTopicsContainer;
	private LinearListView mUserTopicsList;

	private ViewGroup mUserFollowingContainer;
	private LinearListView mUserFollowingList;

	private ImageView mAvatarView;
	private TextView mLocationText;
	private TextView mDescText;

	private UserRsp mUserRsp;
	/**
	 * Both come from the arguments in onCreate. mTabName is passed along when a topic is opened,
	 * and mUserId selects whose data is requested.
	 */
	private String mTabName;
	private int mUserId;

	private static final String ARG_TAB_NAME = "tabName";
	private static final String ARG_USER_ID = "userId";

	/**
	 * For example, newInstance("Me", 42) stores tabName "Me" and userId 42. onCreate reads
	 * getArguments(), so a fragment made with the bare constructor has no arguments and fails
	 * there.
	 */
	public static UserProfileFragment newInstance(String tabName, int userId) {
		UserProfileFragment fragment = new UserProfileFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TAB_NAME, tabName);
		args.putInt(ARG_USER_ID, userId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * A null response is ignored, so the header keeps whatever it showed before. A reply that
	 * comes after the fragment left its activity is kept but not drawn.
	 */
	private RequestSender.ResponseListener<UserRsp> mUserListener = new RequestSender.ResponseListener<UserRsp>() {
		@Override
		public void onResponse(UserRsp response) {
			LogUtil.d(TAG, "[onResponse] response = " + response);
			if (null != response) {
				mUserRsp = response;
				updateUserView();
			}
		}
	};

	/**
	 * Each reply replaces this tab's whole list with the response data.
	 */
	private RequestSender.ResponseListener<CollectionRsp> mUserTopicListener = new RequestSender.ResponseListener<CollectionRsp>() {
		@Override
		public void onResponse(CollectionRsp response) {
			mUserTopicAdapter.setDatasource(response.getData());
		}
	};

	private RequestSender.ResponseListener<CollectionRsp> mUserFollowingTopicListener = new RequestSender.ResponseListener<CollectionRsp>() {
		@Override
		public void onResponse(CollectionRsp response) {
			mUserFollowingTopicAdapter.setDatasource(response.getData());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "[onCreate] + BEGIN");
		// Without this call onCreateOptionsMenu is never invoked, so the share item would not
		// appear.
		setHasOptionsMenu(true);
		mTabName = getArguments().getString(ARG_TAB_NAME);
		mUserId = getArguments().getInt(ARG_USER_ID);
		Log.d(TAG, "[onCreate] + END");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_user_profile, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LogUtil.d(TAG, "[onViewCreated] + BEGIN");

		mAvatarView = (ImageView) view.findViewById(R.id.user_profile_avatar);
		mAvatarView.setOnClickListener(this);
		mLocationText = (TextView) view.findViewById(R.id.user_profile_location);
		mDescText = (TextView) view.findViewById(R.id.user_profile_desc);

		// The result is cast to FrameLayout, so the layout must hold one under this id or the cast
		// throws; it is kept only as a ViewGroup for visibility changes.
		mUserTopicsContainer = (FrameLayout) view
				.findViewById(R.id.user_my_collection_list_container);
		mUserTopicsList = (LinearListView) view
				.findViewById(R.id.user_my_collection_list);
		mUserTopicsList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Collection collection = mUserTopicAdapter
								.getItem(position);
						// The click is dropped when no host listener is attached or the adapter
						// has no item at that position.
						if ((null != mListener) && (null != collection)) {
							mListener.showTopicProfileFragment(mTabName,
									collection);
							DaltenoApp
									.getInstance()
									.sendTrackScreen("DishList_FromUserProfile");
						}
					}
				});
		View userTopicEmpty = view
				.findViewById(R.id.user_my_collection_list_empty);
		// Each list gets its own empty view and its own pair of primary and secondary messages.
		initEmptyView(mUserTopicsList, R.string.user_list_empty_my_primary,
				R.string.user_list_empty_my_secondary, userTopicEmpty);

		mUserFollowingContainer = (FrameLayout) view
				.findViewById(R.id.user_my_following_list_container);
		mUserFollowingList = (LinearListView) view
				.findViewById(R.id.user_my_following_list);
		mUserFollowingList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Collection collection = mUserFollowingTopicAdapter
								.getItem(position);
						if ((null != mListener) && (null != collection)) {
							mListener.showTopicProfileFragment(mTabName,
									collection);
							DaltenoApp
									.getInstance()
									.sendTrackScreen("DishList_FromUserProfile");
						}
					}
				});
		View userFollowingEmpty = view
				.findViewById(R.id.user_my_following_list_empty);
		initEmptyView(mUserFollowingList,
				R.string.user_list_empty_follow_primary,
				R.string.user_list_empty_follow_secondary, userFollowingEmpty);
		mRadioGroup = (RadioGroup) view.findViewById(R.id.user_info_radio);
		// This listener reads mUserTopicBtn and mUserFollowingBtn, which are assigned only below.
		// That works because nothing is checked until mRadioGroup.check near the end of this
		// method, and that first check runs the listener and sets the initial colors and
		// visibility.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.user_info_radio_my:
					mUserTopicBtn.setTextColor(getResources().getColor(
							R.color.com_text_color_green_light));
					mUserFollowingBtn.setTextColor(getResources().getColor(
							R.color.com_text_color_dark_light));
					mUserTopicsContainer.setVisibility(View.VISIBLE);
					mUserFollowingContainer.setVisibility(View.GONE);
					break;
				case R.id.user_info_radio_following:
					mUserTopicBtn.setTextColor(getResources().getColor(
							R.color.com_text_color_dark_light));
					mUserFollowingBtn.setTextColor(getResources().getColor(
							R.color.com_text_color_green_light));
					mUserTopicsContainer.setVisibility(View.GONE);
					mUserFollowingContainer.setVisibility(View.VISIBLE);
					break;
				}
			}
		});
		mUserTopicBtn = (RadioButton) view.findViewById(R.id.user_info_radio_my);
		mUserFollowingBtn = (RadioButton) view.findViewById(R.id.user_info_radio_following);
		mUserTopicAdapter = new TopicsAdapter(getActivity(), ImageLoaderMgr
				.getInstance().getTopicImageFetcher());
		mUserTopicsList.setAdapter(mUserTopicAdapter);
		mUserFollowingTopicAdapter = new TopicsAdapter(getActivity(), ImageLoaderMgr
				.getInstance().getTopicImageFetcher());
		mUserFollowingList.setAdapter(mUserFollowingTopicAdapter);

		// On a first creation mUserRsp is null and this returns at once. If the view is rebuilt
		// while the fragment still holds a user, the header is redrawn from it before any new
		// reply arrives.
		updateUserView();
		mRadioGroup.check(R.id.user_info_radio_my);
		// The requests are sent only after both adapters exist, because their listeners write
		// straight into them.
		requestUserRsp(mUserId);
		requestUserTopicRsp();
		requestUserFollowingTopicRsp();
		LogUtil.d(TAG, "[onViewCreated] + END");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		LogUtil.d(TAG, "[onCreateOptionsMenu] + BEGIN");
		inflater.inflate(R.menu.user_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
		LogUtil.d(TAG, "[onCreateOptionsMenu] + END");
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		LogUtil.d(TAG, "[onPrepareOptionsMenu] + BEGIN");
		super.onPrepareOptionsMenu(menu);
		LogUtil.d(TAG, "[onPrepareOptionsMenu] + END");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_item_share:
			LogUtil.d(TAG, "[onOptionsItemSelected] menu_item_share");
			// mUserRsp is still null if the user reply has not arrived, so the dialog can receive
			// no user.
			ShareDialogFragment fragment = ShareDialogFragment.newInstance(
					ShareDialogFragment.MODULE_ME, null, null, mUserRsp);
			fragment.show(getFragmentManager(), ShareDialogFragment.FRAGMENT_TAG);
			break;
		}
		// Returns the superclass result even after handling share, so the event is not reported as
		// consumed here.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The empty view must contain both me_list_empty text views; the list shows it in place of its
	 * rows.
	 */
	protected void initEmptyView(LinearListView lv, int primary,
			int secondary, View myTopicEmpty) {
		lv.setEmptyView(myTopicEmpty);
		TextView myTopicEmptyPrimary = (TextView) myTopicEmpty
				.findViewById(R.id.me_list_empty_primary_text);
		myTopicEmptyPrimary.setText(primary);
		TextView myTopicEmptySecondary = (TextView) myTopicEmpty
				.findViewById(R.id.me_list_empty_secondary_text);
		myTopicEmptySecondary.setText(secondary);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Needs an attached activity for the request queue and the title, so a reply arriving after
	 * detach keeps mUserRsp but draws nothing. The avatar is fetched at preset size "S". A decoded
	 * bitmap replaces the image and an error sets the default avatar; maxWidth and maxHeight of 0
	 * tell Volley not to scale the bitmap.
	 */
	private void updateUserView() {
		if (null == mUserRsp || null == getActivity()) {
			return;
		}
		String avatarUrl = ApiUtils.getPresetImageUrl(
				mUserRsp.getProfile_image(), "S");
		LogUtil.d(TAG, "[updateUserView] avatarUrl = " + avatarUrl);
		ImageRequest imageRequest = new ImageRequest(avatarUrl,
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						if (null != response && null != mAvatarView) {
							mAvatarView.setImageBitmap(response);
						}
					}
				}, 0, 0, null, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (null != mAvatarView) {
							mAvatarView.setImageResource(R.drawable.ic_avatar_default);
						}
					}
				});
		VolleyManager.getInstance(getActivity()).addToRequestQueue(
				imageRequest);

		String location = mUserRsp.getLocation();
		// An empty location or description leaves whatever text the view already showed.
		if (!TextUtils.isEmpty(location)) {
			mLocationText.setText(location);
		}
		String desc = mUserRsp.getDescription();
		if (!TextUtils.isEmpty(desc)) {
			mDescText.setText(desc);
		}
		// The activity title becomes the user's display name.
		getActivity().setTitle(mUserRsp.getDisplay_name());
	}

	private void requestUserRsp(int userId) {
		MeDataGetter.getUserRsp(userId, mUserListener);
	}

	private void requestUserTopicRsp() {
		// The reply goes to mUserTopicListener, which fills the first tab.
		TopicDataGetter.getUserCollection(mUserId, 0, mUserTopicListener);
	}

	private void requestUserFollowingTopicRsp() {
		// The reply goes to mUserFollowingTopicListener, which fills the second tab.
		TopicDataGetter.getUserFollowingCollections(mUserId, 0,
				mUserFollowingTopicListener);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		}
	}
}
