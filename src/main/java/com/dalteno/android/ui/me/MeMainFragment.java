/*
 * Shows the signed-in user's profile page: a list header with avatar, location, description and
 * activity title, over a list that a radio group switches between the user's own collections and
 * the collections they follow. The user request, the collections request and each page of the
 * followed-collections request add one to mRequestCount, and the swipe-refresh spinner stays on
 * until the count falls back to zero. Followed collections are paged by a stamp cursor when the
 * list is scrolled to the bottom while the footer shows. A new avatar comes from the picker or
 * from camera plus crop as a bitmap, which is Base64-encoded and uploaded. While the fragment is
 * resumed, location broadcasts write the new position into the profile and save it.
 */
package com.dalteno.android.ui.me;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalteno.android.Constants;
import com.dalteno.android.DataManager;
import com.dalteno.android.DaltenoApp;
import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.LocationMgr;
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
import com.dalteno.android.ui.widget.CircleImageView;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.BitmapUtil;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.PrefUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.rey.material.widget.ProgressView;

import java.io.File;
import java.util.ArrayList;

public class MeMainFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	public static final String TAG = MeMainFragment.class.getSimpleName();

	/**
	 * Request codes that onActivityResult uses to tell the picker, camera, crop and profile-edit
	 * results apart.
	 */
	private static final int REQ_GET_IMG = 1000;
	private static final int REQ_GET_SELFIE = 1001;
	private static final int REQ_CROP_SELFIE = 1002;
	private static final int REQ_PROFILE_EDIT = 1003;

	/**
	 * Square output size handed to both crop intents, so uploaded avatars come back as 200x200
	 * bitmaps.
	 */
	private static final int IMG_WIDTH = 200;
	private static final int IMG_HEIGHT = 200;

	/**
	 * Shared by takeSelfie, which has the camera write here, and cropImage, which reads the same
	 * file back.
	 */
	private static final String TEMP_FILE_PATH = Constants.APP_FILE_PATH
			+ "temp.jpg";

	private SwipeRefreshLayout mSwipeRefreshLayout;

	private ListView mListView;
	private ProgressView mProgressView;
	/**
	 * The empty view lives inside this header rather than being set on the ListView, so the
	 * profile stays on screen and checkShowEmptyView toggles the message by hand.
	 */
	private View mHeader;
	private View mEmptyView;
	private RelativeLayout mFooter;
	private ImageView mAvatarView;
	private RadioButton mMyTopicBtn;
	private RadioButton mMyFollowingBtn;
	private TextView mLocationText;
	private TextView mDescText;
	private Button mProfileEditBtn;
	private RadioGroup mRadioGroup;

	private UserRsp mUserRsp;
	/**
	 * Last page of followed collections; its isHasMore flag decides whether the loading footer
	 * shows, and the footer gates paging.
	 */
	private CollectionRsp mMyFollowingRsp;

	private TopicsAdapter mMyTopicAdapter;
	private TopicsAdapter mMyFollowingAdapter;

	private IntentFilter mIntentFilter;

	/**
	 * Cursor for the next followed-collections page, taken from the stamp of the last page
	 * received.
	 */
	private int mMyFollowingLastTimestamp;
	/**
	 * Number of requests still in flight; checkRefreshStatus shows the spinner while it is above
	 * zero.
	 */
	private int mRequestCount = 0;

	public static MeMainFragment newInstance() {
		return new MeMainFragment();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		LogUtil.d(TAG, "[onAttach] + BEGIN");
		LogUtil.d(TAG, "[onAttach] + END");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LogUtil.d(TAG, "[onDetach] + BEGIN");
		LogUtil.d(TAG, "[onDetach] + END");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogUtil.d(TAG, "[onCreate] + BEGIN");
		// Needed so onCreateOptionsMenu is called and the share item appears.
		setHasOptionsMenu(true);
		// Built once and reused by every onResume registration.
		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(LocationMgr.ACTION_LOCATION_UPDATED);
		LogUtil.d(TAG, "[onCreate] + END");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LogUtil.d(TAG, "[onCreateView] + BEGIN");
		LogUtil.d(TAG, "[onCreateView] + END");
		return inflater.inflate(R.layout.fragment_me, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LogUtil.d(TAG, "[onViewCreated] + BEGIN");

		// ////////////////////////////////
		// Swipe refresh layout

		mSwipeRefreshLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.fragment_me_refresh_layout);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(
				R.color.com_text_color_green_light,
				android.R.color.holo_orange_dark, android.R.color.holo_red_dark);

		// ////////////////////////////////
		// ListView

		mListView = (ListView) view.findViewById(R.id.fragment_me_listview);

		// Header and footer are added before any adapter is set, so the ListView wraps each
		// adapter in a HeaderViewListAdapter.
		mHeader = (LinearLayout) mInflater.inflate(R.layout.fragment_me_header,
				null);
		mListView.addHeaderView(mHeader);
		mEmptyView = mHeader.findViewById(R.id.me_list_emptyview);

		// Footer
		mFooter = (RelativeLayout) mInflater.inflate(
				R.layout.common_loading_footer, null, false);
		mProgressView = (ProgressView) mFooter
				.findViewById(R.id.progress_pv_circular_inout_colors);
		mProgressView.setVisibility(View.GONE);
		initHeaderView(mHeader);
		mListView.addFooterView(mFooter);

		// initHeaderView has already run showMyTopics while this adapter was still null, so
		// showMyTopics is called again below once both adapters exist.
		mMyTopicAdapter = new TopicsAdapter(getActivity(),
				ImageLoaderMgr.getInstance().getTopicImageFetcher());
		requestMyCollections();

		mMyFollowingAdapter = new TopicsAdapter(getActivity(),
				ImageLoaderMgr.getInstance().getTopicImageFetcher());
		showMyTopics();

		// Together with requestMyCollections these start three requests, so mRequestCount reaches
		// 3 and the spinner stays on until all three have answered.
		requestUserRsp();
		requestMyFollowingRsp(0);

		// Set swipe refreshable initial value
		mSwipeRefreshLayout.postDelayed(new Runnable() {

			@Override
			public void run() {
				checkRefreshStatus();
			}
		}, 100);
		LogUtil.d(TAG, "[onViewCreated] + END");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		LogUtil.d(TAG, "[onCreateOptionsMenu] + BEGIN");
		inflater.inflate(R.menu.me_menu, menu);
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
			// mUserRsp may still be the profile cached in preferences if the network copy has not
			// arrived.
			ShareDialogFragment fragment = ShareDialogFragment.newInstance(
					ShareDialogFragment.MODULE_ME, null, null, mUserRsp);
			fragment.show(getFragmentManager(), ShareDialogFragment.FRAGMENT_TAG);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRefresh() {
		LogUtil.d(TAG, "[onRefresh] + BEGIN");

		// The layout sets itself refreshing on a swipe before calling back, so only that case
		// reloads the page.
		boolean isRefreshing = mSwipeRefreshLayout.isRefreshing();
		LogUtil.d(TAG, "[onRefresh] isRefreshing " + isRefreshing);
		if (isRefreshing) {
			refreshPage();
		}

		LogUtil.d(TAG, "[onRefresh] + END");
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		LogUtil.d(TAG, "[onHiddenChanged] hidden = " + hidden);

		// The title belongs to the activity, so it is set again when this fragment is shown after
		// another one changed it.
		if (!hidden && mUserRsp != null) {
			String displayName = mUserRsp.getDisplay_name();
			LogUtil.d(TAG, "[updateUserView] displayName = " + displayName);
			if (!TextUtils.isEmpty(displayName)) {
				getActivity().setTitle(displayName);
			}
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LogUtil.d(TAG, "[setUserVisibleHint] isVisibleToUser = "
				+ isVisibleToUser);
	}

	/**
	 * Reloads all three sources; the followed list starts again from page 0, which replaces rather
	 * than appends.
	 */
	private void refreshPage() {
		requestMyCollections();
		requestUserRsp();
		requestMyFollowingRsp(0);
	}

	// ///////////////////////////////////
	// Callbacks

	private AdapterView.OnItemClickListener mMyTopicItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> list, View view, int position,
				long id) {
			// The adapter here is the header-wrapping one, so position counts the header; header
			// and footer rows give a null item and are ignored by the check below.
			Collection collection = (Collection) list.getAdapter().getItem(
					position);
			if (mListener != null && collection != null) {
				mListener.showTopicProfileFragment(TAG, collection);
				DaltenoApp.getInstance().sendTrackScreen(
						"DishList_FromUserProfile");
			}
		}
	};

	private AdapterView.OnItemClickListener mMyFollowingItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> list, View view, int position,
				long id) {
			Collection collection = (Collection) list.getAdapter().getItem(
					position);
			if (mListener != null && collection != null) {
				mListener.showTopicProfileFragment(TAG, collection);
				DaltenoApp.getInstance().sendTrackScreen(
						"DishList_FromUserProfile");
			}
		}
	};

	/**
	 * Own collections are not paged, so this no-op listener replaces the paging listener while
	 * that list shows.
	 */
	private AbsListView.OnScrollListener mOnTopicScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	private AbsListView.OnScrollListener mOnFollowingScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

				// Load the next page once the list is scrolled to the bottom
				if (view.getLastVisiblePosition() >= view.getCount() - 1
						&& mFooter.getVisibility() == View.VISIBLE && mRequestCount == 0) {

					// The stamp from the last page is the cursor for the next one; 0 asks for the
					// first page. No request may be pending, so one page is asked for once.
					requestMyFollowingRsp(mMyFollowingLastTimestamp);
				}
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Registered only between onResume and onPause, so updates arrive only while the page
			// is in front.
			if (intent != null) {

				String action = intent.getAction();
				LogUtil.d(TAG, "[onReceive] action = " + action);

				if (!TextUtils.isEmpty(action)) {
					if (action.equalsIgnoreCase(LocationMgr.ACTION_LOCATION_UPDATED)) {

						Location location = intent
								.getParcelableExtra(LocationMgr.ARGS_LOCATION);
						// Joins the coordinates as "lat,lng", e.g. "37.5,127.0", which becomes the
						// profile's location.
						String locationValue = "" + location.getLatitude()
								+ "," + location.getLongitude();
						LogUtil.d(TAG, "locationValue = " + locationValue);

						// With no profile loaded yet there is nothing to save, so the update is
						// dropped.
						if (mUserRsp != null) {
							mUserRsp.setLocation(locationValue);
							mUserRsp.setEnable_location(1);
							MeDataGetter.saveMyProfile(mUserRsp,
									new RequestSender.ResponseListener<UserRsp>() {

										@Override
										public void onResponse(UserRsp userRsp) {
											LogUtil.d(
													TAG,
													"[onResponse] userRsp = "
															+ userRsp);

											// The saved profile returned by the server replaces
											// both the in-memory and the cached copy before the
											// header redraws.
											mUserRsp = userRsp;
											PrefUtils.saveUser(userRsp);

											updateUserView();
										}
									});
						}
					}
				}
			}
		}
	};

	/**
	 * Shows own collections with their empty-state text; the footer is always hidden because this
	 * list has no paging.
	 */
	private void showMyTopics() {
		initEmptyView(R.string.me_list_empty_my_primary,
				R.string.me_list_empty_my_secondary);
		switchList(mMyTopicAdapter, mMyTopicItemClickListener,
				mOnTopicScrollListener);
		mFooter.setVisibility(View.GONE);
		checkViewStatus();
		DaltenoApp.getInstance().sendTrackEvent("ui_action",
				"TapSelfProfileEmptyTipCell", "MyTopics");
	}

	private void showMyFollowing() {
		initEmptyView(R.string.me_list_empty_follow_primary,
				R.string.me_list_empty_follow_secondary);
		switchList(mMyFollowingAdapter, mMyFollowingItemClickListener,
				mOnFollowingScrollListener);
		// The footer comes back only if the last followed page said more remain; checkViewStatus
		// then applies the same rule.
		if (mMyFollowingRsp != null && mMyFollowingRsp.isHasMore()) {
			mFooter.setVisibility(View.VISIBLE);
		}
		checkViewStatus();
		DaltenoApp.getInstance().sendTrackEvent("ui_action",
				"TapSelfProfileEmptyTipCell", "MyFollowings");
	}

	/**
	 * Each list brings its own click and scroll listeners, so paging and navigation follow
	 * whichever adapter is shown.
	 */
	private void switchList(ListAdapter adapter,
			AdapterView.OnItemClickListener onItemClickListener,
			AbsListView.OnScrollListener onScrollListener) {
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(onItemClickListener);
		mListView.setOnScrollListener(onScrollListener);
	}

	private void initHeaderView(View view) {
		mAvatarView = (CircleImageView) view
				.findViewById(R.id.me_profile_avatar);
		mAvatarView.setOnClickListener(this);
		mLocationText = (TextView) view.findViewById(R.id.me_profile_location);
		mDescText = (TextView) view.findViewById(R.id.me_profile_desc);
		mProfileEditBtn = (Button) view.findViewById(R.id.me_profile_edit);
		mRadioGroup = (RadioGroup) view.findViewById(R.id.me_info_radio);

		// Besides switching lists, moves the green underline drawable to the checked button and
		// marks it selected.
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.me_info_radio_my:
							mMyTopicBtn.setSelected(true);
							mMyTopicBtn
									.setCompoundDrawablesWithIntrinsicBounds(
											0, 0, 0,
											R.drawable.baseline_green);
							mMyFollowingBtn.setSelected(false);
							mMyFollowingBtn
									.setCompoundDrawablesWithIntrinsicBounds(0,
											0, 0, 0);
							showMyTopics();
							break;
						case R.id.me_info_radio_following:
							mMyTopicBtn.setSelected(false);
							mMyTopicBtn
									.setCompoundDrawablesWithIntrinsicBounds(0,
											0, 0, 0);
							mMyFollowingBtn.setSelected(true);
							mMyFollowingBtn
									.setCompoundDrawablesWithIntrinsicBounds(
											0, 0, 0,
											R.drawable.baseline_green);
							showMyFollowing();
							break;
						default:
							break;
						}
					}
				});

		// The buttons are looked up after the listener is set but before check() below fires it.
		mMyTopicBtn = (RadioButton) view.findViewById(R.id.me_info_radio_my);
		mMyFollowingBtn = (RadioButton) view
				.findViewById(R.id.me_info_radio_following);

		mProfileEditBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getActivity(),
						ProfileEditActivity.class), REQ_PROFILE_EDIT);
				DaltenoApp.getInstance().sendTrackScreen("UserSetting");
			}
		});

		// Shows the profile cached in preferences at once, until requestUserRsp brings a fresh
		// copy.
		mUserRsp = PrefUtils.getUser();

		updateUserView();
		// Fires the listener above, which selects the own-collections list.
		mRadioGroup.check(R.id.me_info_radio_my);
		mMyTopicBtn.setSelected(true);
	}

	/**
	 * Both lists share one empty view; only its two texts change when the list switches.
	 */
	protected void initEmptyView(int resIdPrimaryText, int resIdSecondaryText) {
		View emptyView = mEmptyView;
		TextView primaryTextView = (TextView) emptyView
				.findViewById(R.id.me_list_empty_primary_text);
		primaryTextView.setText(resIdPrimaryText);

		TextView secondaryTextView = (TextView) emptyView
				.findViewById(R.id.me_list_empty_secondary_text);
		secondaryTextView.setText(resIdSecondaryText);
	}

	// ///////////////////////////////////
	// Life Cycle

	@Override
	public void onResume() {
		// Registered before super.onResume and removed after super.onPause, pairing each
		// registration with one removal.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mBroadcastReceiver, mIntentFilter);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(mBroadcastReceiver);
	}


	/**
	 * Every part is read from mUserRsp, so callers replace that field first and then call this to
	 * redraw the header and title.
	 */
	private void updateUserView() {
		if (mUserRsp != null) {
			String avatarUrl = ApiUtils.getPresetImageUrl(
					mUserRsp.getProfile_image(), "S");
			LogUtil.d(TAG, "[updateUserView] avatarUrl = " + avatarUrl);
			// No fetch is made for an empty URL or one containing "user_badge", leaving the
			// current image in place.
			if (!TextUtils.isEmpty(avatarUrl)
					&& !avatarUrl.contains("user_badge")) {
				// Width and height 0 ask for the image at full size; on failure the default avatar
				// is shown.
				ImageRequest imageRequest = new ImageRequest(
						avatarUrl, new Response.Listener<Bitmap>() {
							@Override
							public void onResponse(Bitmap response) {
								if (response != null && mAvatarView != null) {
									mAvatarView.setImageBitmap(response);
								}
							}
						}, 0, 0, null, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								if (mAvatarView != null) {
									mAvatarView
											.setImageResource(R.drawable.ic_avatar_default);
								}
							}
						});
				VolleyManager.getInstance(getActivity()).addToRequestQueue(
						imageRequest);
			}

			String location = mUserRsp.getLocation();
			LogUtil.d(TAG, "[updateUserView] location = " + location);
			if (mLocationText != null) {
				// getActivity is checked because this also runs from network callbacks that may
				// arrive after detach.
				if (TextUtils.isEmpty(location) && getActivity() != null) {
					mLocationText.setText(getActivity().getResources()
							.getString(R.string.me_location_empty));
				} else {
					mLocationText.setText(location);
				}
			}

			String desc = mUserRsp.getDescription();
			LogUtil.d(TAG, "[updateUserView] desc = " + desc);
			// An empty description leaves the text view as it was rather than clearing it.
			if (!TextUtils.isEmpty(desc) && mDescText != null) {
				mDescText.setText(desc);
			}


			String displayName = mUserRsp.getDisplay_name();
			LogUtil.d(TAG, "[updateUserView] displayName = " + displayName);
			if (!TextUtils.isEmpty(displayName) && getActivity() != null) {
				getActivity().setTitle(displayName);
			}
		}
	}

	// ///////////////////////////////////
	// Request

	private void requestUserRsp() {
		// Count and spinner are raised before the call, so the spinner shows at once; both
		// callbacks lower it again.
		mRequestCount++;
		checkRefreshStatus();
		MeDataGetter.getMyUserRsp(new RequestSender.ResponseListener<UserRsp>() {

			@Override
			public void onResponse(UserRsp userRsp) {
				LogUtil.d(TAG, "[onResponse] userRsp = " + userRsp);
				mRequestCount--;
				checkRefreshStatus();

				// A null response lowers the count but keeps the current profile on screen.
				if (userRsp != null) {
					mUserRsp = userRsp;
					PrefUtils.saveUser(mUserRsp);
					updateUserView();
				}
			}

			@Override
			public void onError(Exception exception) {
				super.onError(exception);
				mRequestCount--;
				checkRefreshStatus();
			}
		});
	}

	private void requestMyCollections() {
		mRequestCount++;
		checkRefreshStatus();
		TopicDataGetter
				.getMyCollection(new RequestSender.ResponseListener<CollectionRsp>() {

					@Override
					public void onResponse(CollectionRsp rsp) {
						mRequestCount--;
						checkRefreshStatus();
						// The collections are also handed to DataManager as well as shown in the
						// list.
						DataManager.getInstance().setMyCollections(rsp.getData());
						mMyTopicAdapter.setDatasource(rsp.getData());
						checkViewStatus();
						mProgressView.stop();
					}

					// On failure the list keeps its previous rows; only the count, spinner, empty
					// view and progress change.
					@Override
					public void onError(Exception exception) {
						mRequestCount--;
						checkRefreshStatus();
						checkViewStatus();
						mProgressView.stop();
					}
				});
		mProgressView.start();
	}

	/**
	 * timestamp 0 asks for the first page; any other value is the stamp of the previous page.
	 */
	private void requestMyFollowingRsp(final int timestamp) {
		mRequestCount++;
		checkRefreshStatus();
		TopicDataGetter.getMyFollowingCollections(timestamp,
				new RequestSender.ResponseListener<CollectionRsp>() {

					@Override
					public void onResponse(CollectionRsp rsp) {

						mRequestCount--;
						checkRefreshStatus();

						// Pages are appended to the adapter's existing list. The first page
						// (timestamp 0) or an adapter with no list yet takes the response list as is.
						ArrayList<Collection> newDataSource = mMyFollowingAdapter
								.getDataSource();
						// Example: page 0 brings 20 rows; a scroll then asks with that page's
						// stamp and 20 more are added after them, giving 40.
						if (newDataSource == null || timestamp == 0) {
							newDataSource = rsp.getData();
						} else if (rsp.getData() != null) {
							newDataSource.addAll(rsp.getData());
						}

						mMyFollowingAdapter.setDatasource(newDataSource);

						// Kept as the cursor that the scroll listener sends for the next page.
						mMyFollowingLastTimestamp = rsp.getStamp();

						// Kept so checkShowFooter and showMyFollowing can read isHasMore.
						mMyFollowingRsp = rsp;

						checkViewStatus();
					}

					@Override
					public void onError(Exception exception) {
						mRequestCount--;
						checkRefreshStatus();

						checkViewStatus();
					}
				});
		mProgressView.start();
	}

	// ///////////////////////////////////
	// View status

	protected void checkRefreshStatus() {
		LogUtil.d(TAG, "[checkRefreshStatus] mRequestCount = " + mRequestCount);
		// Touches the layout only when the state must change, e.g. count 2 after one reply keeps
		// it on, and 0 turns it off.
		if (mRequestCount > 0) {
			if (!mSwipeRefreshLayout.isRefreshing()) {
				mSwipeRefreshLayout.setRefreshing(true);
			}
		} else {
			if (mSwipeRefreshLayout.isRefreshing()) {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		}
	}

	/**
	 * Called after every list switch and response so the empty view and footer match the list now
	 * shown.
	 */
	protected void checkViewStatus() {

		checkShowEmptyView();
		checkShowFooter();
	}

	private void checkShowEmptyView() {
		ListAdapter adapter = getCurrentAdapter();
		// Before any adapter is set nothing changes.
		if (adapter != null) {
			if (adapter.getCount() == 0) {
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				mEmptyView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Unwraps the HeaderViewListAdapter that the ListView puts around adapters because of the
	 * header and footer, so callers can compare with the fields by identity.
	 */
	protected ListAdapter getCurrentAdapter() {

		ListAdapter adapter = mListView.getAdapter();

		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}

		return adapter;
	}

	private void checkShowFooter() {

		ListAdapter adapter = getCurrentAdapter();

		// Only the followed list can page, so any other list hides the footer.
		if (adapter == mMyFollowingAdapter) {
			if (mMyFollowingRsp != null && mMyFollowingRsp.isHasMore()) {
				mFooter.setVisibility(View.VISIBLE);
			} else {
				mFooter.setVisibility(View.GONE);
			}
		} else {
			mFooter.setVisibility(View.GONE);
		}
	}

	// ////////////////////////////////
	// OnClickListener

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens the photo choice dialog as a child fragment of this one.
		case R.id.me_profile_avatar:
			PickPhotoDialogFragment pickPhotoDialogFragment = PickPhotoDialogFragment
					.newInstance();
			pickPhotoDialogFragment.show(getChildFragmentManager(),
					PickPhotoDialogFragment.FRAGMENT_TAG);
			break;
		default:
			break;
		}
	}

	// ///////////////////////////////////
	// Activity Callback

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed results skip all handling, but super is still called for every
		// result.
		if (resultCode == Activity.RESULT_OK) {
			Bitmap bmp = null;
			switch (requestCode) {
			case REQ_GET_IMG:
				if (data != null) {
					// The picker was asked for return-data, so the cropped bitmap comes back in
					// the "data" extra rather than as a file.
					bmp = data.getParcelableExtra("data");
					if (bmp != null) {
						byte[] byteArray = BitmapUtil.bmpToByteArray(bmp, true);
						String string = Base64.encodeToString(byteArray,
								Base64.DEFAULT);
						LogUtil.d(TAG, "[onActivityResult] encode string length = " + string.length());

						uploadUserImg(string);
					}
				}
				break;

			case REQ_GET_SELFIE:
				// The camera wrote its photo to TEMP_FILE_PATH through EXTRA_OUTPUT, so the next
				// step crops that file.
				cropImage();
				break;

			case REQ_CROP_SELFIE:
				bmp = data.getParcelableExtra("data");
				if (bmp != null) {
					byte[] byteArray = BitmapUtil.bmpToByteArray(bmp, true);
					String string = Base64.encodeToString(byteArray,
							Base64.DEFAULT);
					uploadUserImg(string);
				}
				break;

			case REQ_PROFILE_EDIT:
				if (data != null) {
					// The edit screen returns the changed profile under "USER", which replaces the
					// one shown.
					mUserRsp = data.getParcelableExtra("USER");
					updateUserView();
				}
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void uploadUserImg(String str) {
		// An empty encoding means no bitmap to send, so nothing is uploaded.
		if (!TextUtils.isEmpty(str)) {
			MeDataGetter.sendMyImage(str, new RequestSender.ResponseListener<UserRsp>() {

				@Override
				public void onResponse(UserRsp response) {
					// The server's updated profile replaces the cached one, and updateUserView
					// then fetches the new avatar URL.
					mUserRsp = response;
					PrefUtils.saveUser(mUserRsp);
					updateUserView();
				}
			});
		}
	}

	// ///////////////////////////////////
	// Photo

	public void takePhoto() {
		// A chooser over GET_CONTENT for images, with crop extras asking for a 1:1 crop to
		// IMG_WIDTH by IMG_HEIGHT, returned as bitmap data.
		Intent innerIntent = new Intent();
		innerIntent.setAction("android.intent.action.GET_CONTENT");
		innerIntent.setType("image/*");
		innerIntent.putExtra("crop", "true");
		innerIntent.putExtra("aspectX", 1);
		innerIntent.putExtra("aspectY", 1);
		innerIntent.putExtra("outputX", IMG_WIDTH);
		innerIntent.putExtra("outputY", IMG_HEIGHT);
		innerIntent.putExtra("sacle", true);
		innerIntent.putExtra("return-data", true);
		innerIntent.putExtra("noFaceDetection", true); // no face detection
		innerIntent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		Intent wrapperIntent = Intent.createChooser(innerIntent,
				getString(R.string.me_profile_select_photo_title));
		startActivityForResult(wrapperIntent, REQ_GET_IMG);
	}

	public void takeSelfie() {
		// Has the camera write a full photo to the temp file; the result arrives as
		// REQ_GET_SELFIE.
		Uri uri = Uri.fromFile(new File(TEMP_FILE_PATH));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("orientation", 0);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, REQ_GET_SELFIE);
	}

	private void cropImage() {
		// Crops the camera photo in the temp file to the same square size as the picker path and
		// returns the bitmap under REQ_CROP_SELFIE.
		Intent intent = new Intent();
		intent.setAction("com.android.camera.action.CROP");
		intent.setDataAndType(Uri.fromFile(new File(TEMP_FILE_PATH)), "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", IMG_WIDTH);
		intent.putExtra("outputY", IMG_HEIGHT);
		intent.putExtra("sacle", true);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		startActivityForResult(intent, REQ_CROP_SELFIE);
	}
}
