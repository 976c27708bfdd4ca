/*
 * Shows a paged list of default collections with pull-to-refresh. requestCollectionDefaultList
 * fetches a page through TopicDataGetter: a stamp of 0 asks for the first page and replaces the
 * list, while the stamp from the previous response appends the next page. mRequestCount tracks
 * requests in flight, and checkRefreshStatus keeps the swipe indicator in step with it. The footer
 * is visible only while the server reports more pages. Together with a zero count, it gates
 * loading the next page when scrolling stops at the bottom. Item taps and the search menu item are
 * passed to the mListener inherited from BaseFragment.
 */
package com.dalteno.android.ui.topics;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.dalteno.android.DaltenoApp;
import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.data.Collection;
import com.dalteno.android.data.CollectionRsp;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.TopicDataGetter;
import com.dalteno.android.ui.BaseFragment;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.Utils;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;

public class TopicMainFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {
	public static final String TAG = TopicMainFragment.class.getSimpleName();

	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private SwipeRefreshLayout mSwipeRefreshLayout;

	private ListView mListView;
	private RelativeLayout mFooter;
	private TopicsAdapter mAdapter;
	private ProgressView mProgressView;
	/**
	 * Null until the first response arrives. A first-page response replaces it, and later pages
	 * are appended to it.
	 */
	private ArrayList<Collection> mCollectionList;

	private boolean mHasMore;

	/**
	 * Stamp from the last response, sent back to ask for the following page.
	 */
	private int mLastStamp;

	/**
	 * Requests sent but not yet answered. It rises before each send and falls in both onResponse
	 * and onError, so it returns to 0 even when a request fails.
	 */
	private int mRequestCount = 0;

	public static TopicMainFragment newInstance() {
		return new TopicMainFragment();
	}

	public TopicMainFragment() {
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

		setHasOptionsMenu(true);

		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}

		// Built once per fragment instance, not once per view. It uses the same topic image
		// fetcher that the scroll listener pauses and resumes.
		mAdapter = new TopicsAdapter(getActivity(), ImageLoaderMgr.getInstance().getTopicImageFetcher());

		LogUtil.d(TAG, "[onCreate] + END");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.d(TAG, "[onCreateView] + BEGIN, savedInstanceState = " + savedInstanceState);
		// Also set in onHiddenChanged, because showing a hidden fragment does not run onCreateView
		// again.
		getActivity().setTitle(getResources().getString(R.string.tab_topics).toUpperCase());

		View v = inflater.inflate(R.layout.fragment_topics, container, false);

		LogUtil.d(TAG, "[onCreateView] + END");
		return v;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		LogUtil.d(TAG, "[onViewCreated] + BEGIN, savedInstanceState = " + savedInstanceState);

		mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.topic_swipe_refresh_layout);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.com_text_color_green_light,
				android.R.color.holo_orange_dark, android.R.color.holo_red_dark);

		mListView = (ListView) view.findViewById(R.id.topic_listview);

		// Loading footer
		mFooter = (RelativeLayout) mInflater.inflate(R.layout.common_loading_footer, null, false);
		// The spinner stays hidden until a response reports more pages.
		mProgressView = (ProgressView) mFooter.findViewById(R.id.progress_pv_circular_inout_colors);
		mProgressView.setVisibility(View.GONE);
		// The footer is added before setAdapter, which older ListView versions require.
		mListView.addFooterView(mFooter);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LogUtil.d(TAG, "[onItemClick] position = " + position + ", id = " + id);
				Collection collection = mAdapter.getItem(position);

				if (mListener != null && collection != null) {
					mListener.showTopicProfileFragment(TAG, collection);
					// Send tracking
					DaltenoApp.getInstance().sendTrackScreen("DishList_FromTopic");
				}
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Pause fetcher to ensure smoother scrolling when flinging
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					// Before Honeycomb pause image loading on scroll to help with performance
					if (!Utils.hasHoneycomb()) {
						ImageLoaderMgr.getInstance().getTopicImageFetcher().setPauseWork(true);
					}
				} else {
					// Any state other than a fling resumes image loading.
					ImageLoaderMgr.getInstance().getTopicImageFetcher().setPauseWork(false);
				}

				if (scrollState == SCROLL_STATE_IDLE) {
					// The footer is the last row, so this holds when it is on screen. For example,
					// 20 items plus the footer give a count of 21, and seeing position 20
					// qualifies.
					if (view.getLastVisiblePosition() >= view.getCount() - 1) {
						// No request may be pending, so one page is asked for once.
						if (mFooter.getVisibility() == View.VISIBLE && mRequestCount == 0) {
							// Continues from the stamp of the last answered page.
							requestCollectionDefaultList(mLastStamp);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// The first page is requested as soon as the view exists.
		requestCollectionDefaultList(0);

		// Sync the refresh indicator with the pending requests shortly after layout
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

		inflater.inflate(R.menu.topics_menu, menu);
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
			case R.id.menu_item_search:
				LogUtil.d(TAG, "[onOptionsItemSelected] menu_item_search");
				if (mListener != null) {
					mListener.showSearchTopicFragment(TAG);
                    // Send tracking
                    DaltenoApp.getInstance().sendTrackScreen("Search_Topic");
				}
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		LogUtil.d(TAG, "[onHiddenChanged] hidden = " + hidden);

		if (!hidden) {
			getActivity().setTitle(getResources().getString(R.string.tab_topics).toUpperCase());
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		LogUtil.d(TAG, "[setUserVisibleHint] isVisibleToUser = " + isVisibleToUser);
	}

	@Override
	public void onRefresh() {
		LogUtil.d(TAG, "[onRefresh] + BEGIN");

		// Acts only when the swipe gesture has actually started a refresh.
		final boolean isRefreshing = mSwipeRefreshLayout.isRefreshing();
		LogUtil.d(TAG, "[onRefresh] isRefreshing " + isRefreshing);

		if (isRefreshing) {
			requestCollectionDefaultList(0);
		}

		LogUtil.d(TAG, "[onRefresh] + END");
	}

	/**
	 * Reloads the topic list from the first page.
	 */
	public void refreshPage() {
		requestCollectionDefaultList(0);
	}

	/**
	 * The indicator is on exactly while mRequestCount is above 0; setRefreshing is called only
	 * when the state has to change.
	 */
	protected void checkRefreshStatus() {
		LogUtil.d(TAG, "[checkRefreshStatus] mRequestCount = " + mRequestCount);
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
	 * A timeStamp of 0 means the first page, and its result replaces the list. Any other value
	 * appends to the list and is expected to be the stamp from the last response.
	 */
	public void requestCollectionDefaultList(final int timeStamp) {
		RequestSender.ResponseListener<CollectionRsp> mRspListener = new RequestSender.ResponseListener<CollectionRsp>() {
			@Override
			public void onResponse(CollectionRsp response) {
				LogUtil.i(TAG, "[onResponse] response = " + response);

				// Decremented before the data is handled, so the indicator is updated for every
				// response.
				mRequestCount--;
				checkRefreshStatus();

				// Appends only for a later page when a list already exists. Otherwise the list is
				// replaced, so a pull-to-refresh with stamp 0 drops every page loaded before. A
				// first page with no data leaves the list null.
				if (timeStamp != 0 && mCollectionList != null) {
					if (response.getData() != null) {
						mCollectionList.addAll(response.getData());
					}
				} else {
					mCollectionList = response.getData();
				}
				LogUtil.d(TAG, "[onResponse] mCollectionList = " + mCollectionList);

				mHasMore = response.isHasMore();
				LogUtil.d(TAG, "[onResponse] hasMore = " + mHasMore);

				// Update timestamp
				mLastStamp = response.getStamp();
				LogUtil.d(TAG, "[onResponse] mLastStamp = " + mLastStamp);

				// The footer, which gates the next page, shows only while there are more pages.
				if (response.isHasMore()) {
					mFooter.setVisibility(View.VISIBLE);
					mProgressView.setVisibility(View.VISIBLE);
				} else {
					mFooter.setVisibility(View.GONE);
					mProgressView.setVisibility(View.GONE);
					mProgressView.stop();
				}

				// A null or empty list leaves the adapter showing its previous rows.
				if (mCollectionList != null && !mCollectionList.isEmpty()) {
					mAdapter.setDatasource(mCollectionList);
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onError(Exception e) {
				super.onError(e);

				mRequestCount--;
				checkRefreshStatus();
			}
		};

		mRequestCount++;
		// Only first-page requests raise the swipe indicator; next-page loads rely on the footer
		// spinner instead.
		if (timeStamp == 0) {
			checkRefreshStatus();
		}
		TopicDataGetter.getDefaultCollections(mRspListener, timeStamp);
		// The spinner is started for every request, including first-page loads while the footer is
		// hidden.
		mProgressView.start();
	}
}
