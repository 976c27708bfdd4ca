/*
 * Shows one dish collection (a topic) as a header with its name, description and count, followed
 * by a paged list of its dishes, and lets the viewer follow, edit, share or pick dishes. The
 * Collection passed in the arguments is unpacked in onCreate into flag and id fields, which
 * onViewCreated then uses to label the buttons and to request page 0. Each page arrives through
 * requestCollectionDetailList, which replaces or extends mDishList, and the inner adapter renders
 * mDishList. Scrolling to the end while the footer is visible asks for the next page. Server
 * replies for follow, pick and edit actions update DataManager's cached collections and replace
 * the matching row through updateDishListItem.
 */
package com.dalteno.android.ui.topics;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalteno.android.DataManager;
import com.dalteno.android.DaltenoApp;
import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.data.Collection;
import com.dalteno.android.data.CollectionDishRsp;
import com.dalteno.android.data.CollectionRsp;
import com.dalteno.android.data.Dish;
import com.dalteno.android.data.DishRsp;
import com.dalteno.android.net.DishDataGetter;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.TopicDataGetter;
import com.dalteno.android.ui.BaseFragment;
import com.dalteno.android.ui.common.AddTopicDialogFragment;
import com.dalteno.android.ui.common.EditTopicDialogFragment;
import com.dalteno.android.ui.common.ShareDialogFragment;
import com.dalteno.android.ui.common.ShareFabFragment;
import com.dalteno.android.ui.dishes.DishMainFragment;
import com.dalteno.android.ui.dishes.DishProfileActivity;
import com.dalteno.android.ui.widget.RecyclingImageView;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.DeviceUtil;
import com.dalteno.android.util.ImageFetcher;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.StringUtil;
import com.dalteno.android.util.Utils;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;

import org.json.JSONObject;

public class TopicProfileFragment extends BaseFragment implements View.OnClickListener,
        EditTopicDialogFragment.OnEditTopicDialogActionListener,
        AddTopicDialogFragment.OnCollectionSelectListener, AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    public static final String TAG = TopicProfileFragment.class.getSimpleName();

    /**
     * Request codes used when starting activities from this screen; the results go back to the
     * hosting activity, because both calls go through getActivity().startActivityForResult.
     */
    public static final int REQ_DISH_PROFILE_FROM_TOPIC_PROFILE = 4001;
    public static final int REQ_TOPIC_EDIT = 4002;

    /**
     * Argument keys read in onCreate; KEY_COLLECTION also serves as the extra key for the
     * collection passed to SetCoverActivity.
     */
    public static final String KEY_TAB_NAME = "tabName";
    public static final String KEY_COLLECTION = "collection";

    /**
     * View holder stored as the tag of each recycled row, so getView can skip findViewById when a
     * convertView is reused.
     */
    private static class GridItemHolder {
        private CardView container;
        private RecyclingImageView imageView;
        private TextView name;
        private TextView pick;
    }

    /**
     * Tab name from the arguments, passed back to the listener when the owner's profile is opened.
     */
    private String mTabName;
    private RelativeLayout mFooter;
    private View mHeader;
    private ListView mTopicsListView;
    private DishListAdapter mAdapter;
    /**
     * Display width in pixels, read once in onViewCreated and used as the height of every dish
     * card.
     */
    private int mSceenWidth;
    private Button mLeftBtn;
    private Button mRightBtn;
    private ProgressView mProgressView;
    private TextView mNameText;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Zero-based index of the last page requested. The scroll listener pre-increments it before
     * each load-more request, and onRefresh resets it to 0.
     */
    private int mPageIndex = 0;

    /**
     * Both flags are true only when the matching Collection field equals 1; any other value leaves
     * them false. The following flag is later overwritten by each follow or unfollow reply.
     */
    private boolean mIsMyCollection;
    private Collection mCollection;
    private DishRsp mDishRsp;
    /**
     * Backing list for DishListAdapter. A page-0 reply replaces the whole reference, possibly with
     * null, so every reader checks for null.
     */
    private ArrayList<Dish> mDishList = new ArrayList<Dish>();

    private int mCollectionId;
    private String mCollectionName;
    private TextView mTextViewDes;
    private boolean mCollectionIsFollowing;
    private int mCollectionUserId;
    private String mCollectionUserName;

    /**
     * Packs the tab name and collection into the arguments bundle, so the fragment can be
     * recreated by the framework with the same data.
     */
    public static TopicProfileFragment newInstance(String tabName, Collection collection) {
        TopicProfileFragment fragment = new TopicProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TAB_NAME, tabName);
        bundle.putParcelable(KEY_COLLECTION, collection);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "[onCreate] + BEGIN");

        setHasOptionsMenu(true);

        // With no arguments, every collection field keeps its default value (null, 0 or false).
        if (getArguments() != null) {
            mTabName = getArguments().getString(KEY_TAB_NAME);
            mCollection = getArguments().getParcelable(KEY_COLLECTION);

            int isMine = mCollection.getIsMine();
            if (isMine == 1) {
                mIsMyCollection = true;
            }
            mCollectionId = mCollection.getId();
            mCollectionName = mCollection.getName();

            int following = mCollection.getIsFollowing();
            if (following == 1) {
                mCollectionIsFollowing = true;
            }

            mCollectionUserId = mCollection.getUserId();
            mCollectionUserName = mCollection.getUserName();
        }

        LogUtil.d(TAG, "[onCreate] + END");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LogUtil.d(TAG, "[onCreateView] + BEGIN");
        View view = inflater.inflate(R.layout.fragment_topic_profile, container, false);
        LogUtil.d(TAG, "[onCreateView] + END");
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.d(TAG, "[onViewCreated] + BEGIN");

        // The activity title is the collection owner's name; the collection's own name goes in the
        // header.
        getActivity().setTitle(mCollectionUserName);

        mHeader = (RelativeLayout) mInflater.inflate(R.layout.topics_profile_header, null);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.topic_profile_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.com_text_color_green_light,
                android.R.color.holo_orange_dark,
                android.R.color.holo_red_dark);

        mTopicsListView = (ListView) view.findViewById(R.id.topic_profile_list);
        // The header and footer are added before setAdapter, which older platform versions
        // require. Because of them, list positions are offset by one from adapter positions.
        mTopicsListView.addHeaderView(mHeader);

        mFooter = (RelativeLayout) mInflater.inflate(R.layout.common_loading_footer, null, false);
        mProgressView = (ProgressView) mFooter.findViewById(R.id.progress_pv_circular_inout_colors);
        // The spinner is started and then hidden. It only becomes visible once a reply reports
        // more pages.
        mProgressView.start();
        mProgressView.setVisibility(View.GONE);
        mTopicsListView.addFooterView(mFooter);

        mAdapter = new DishListAdapter();
        mTopicsListView.setAdapter(mAdapter);
        mTopicsListView.setOnItemClickListener(this);
        mTopicsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Before Honeycomb pause image loading on scroll to help with performance
                    if (!Utils.hasHoneycomb()) {
                        ImageFetcher imageFetcher = ImageLoaderMgr.getInstance().getTopicImageFetcher();
                        if (imageFetcher != null) {
                            imageFetcher.setPauseWork(true);
                        }
                    }
                } else {
                    ImageFetcher imageFetcher = ImageLoaderMgr.getInstance().getTopicImageFetcher();
                    if (imageFetcher != null) {
                        imageFetcher.setPauseWork(false);
                    }
                }

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // getCount includes the header and footer. With 10 dishes the count is 12, so
                    // the next page loads once position 11 (the footer) is visible and the list
                    // has stopped.
                    if (absListView.getLastVisiblePosition() >= absListView.getCount() - 1) {
                        // The footer is visible only while the last reply said more pages exist,
                        // so this check stops requests once the server reports the end.
                        if (mFooter != null && mFooter.getVisibility() == View.VISIBLE) {
                            // The pre-increment means that, after page 0, the first load-more
                            // requests page 1 and stores 1 in mPageIndex before the reply arrives.
                            requestCollectionDetailList(mCollectionId, ++mPageIndex);
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });

        TextView topicCount = (TextView) view.findViewById(R.id.topic_profile_count);
        if (mCollection != null) {
            topicCount.setText(String.valueOf(mCollection.getCount()));
        }

        mNameText = (TextView) view.findViewById(R.id.topic_profile_name);
        mNameText.setText(mCollectionName);

        mTextViewDes = (TextView) view.findViewById(R.id.topic_profile_description);
        mTextViewDes.setText(mCollection.getDescription());

        mLeftBtn = (Button) view.findViewById(R.id.topic_profile_left_btn);
        mLeftBtn.setOnClickListener(this);

        mRightBtn = (Button) view.findViewById(R.id.topic_profile_right_text);
        mRightBtn.setOnClickListener(this);

        // The owner sees edit and set-cover buttons. Another user sees a following label only when
        // already following; otherwise the layout's default labels stay.
        if (mIsMyCollection) {
            mLeftBtn.setText(getResources().getString(R.string.topic_edit));
            mRightBtn.setText(getResources().getString(R.string.topic_set_cover));
        } else if (mCollectionIsFollowing) {
            updateFollowingButton(mCollectionIsFollowing);
        }

        mSceenWidth = DeviceUtil.getDisplayPoint(getActivity().getApplicationContext()).x;

        // Loads the first page. Because pageIndex is 0, the call also shows the swipe-refresh
        // spinner.
        requestCollectionDetailList(mCollectionId, mPageIndex);

        // The share button is added as a child fragment and placed on the child back stack.
        // commitAllowingStateLoss avoids an exception if state has already been saved.
        ShareFabFragment fragment = ShareFabFragment.newInstance(
                ShareFabFragment.MODULE_TOPIC,
                null, mCollection, null);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.share_fab_fragment_layout, fragment, ShareFabFragment.FRAGMENT_TAG);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();

        LogUtil.d(TAG, "[onViewCreated] + END");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LogUtil.d(TAG, "[onCreateOptionsMenu] + BEGIN");
        inflater.inflate(R.menu.topic_profile_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        LogUtil.d(TAG, "[onCreateOptionsMenu] + END");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        LogUtil.d(TAG, "[onPrepareOptionsMenu] + BEGIN");
        super.onPrepareOptionsMenu(menu);
        LogUtil.d(TAG, "[onPrepareOptionsMenu] + END");
    }

    /**
     * Only the share item is handled here. The super result is returned for every item, so other
     * handlers still get their chance.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.menu_item_share:
            LogUtil.d(TAG, "[onOptionsItemSelected] menu_item_share");

            ShareDialogFragment fragment = ShareDialogFragment.newInstance(
                    ShareDialogFragment.MODULE_TOPIC, null, mCollection, null);
            fragment.show(getFragmentManager(), ShareDialogFragment.FRAGMENT_TAG);
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        // The left button either edits the owner's collection or toggles following. The next label
        // comes from the server reply, not from the tap itself.
        case R.id.topic_profile_left_btn:
            if (mIsMyCollection) {
                Intent intent = new Intent(getActivity(), TopicEditActivity.class);
                intent.putExtra(TopicEditActivity.KEY_COLLECTION, mCollection);
                getActivity().startActivityForResult(intent, REQ_TOPIC_EDIT);
            } else {
                if (mCollectionIsFollowing) {
                    unfollowCollection(mCollectionId);
                } else {
                    followCollection(mCollectionId);
                }
            }
            break;
        // The right button opens the cover picker for the owner. For anyone else it opens the
        // owner's profile through the listener and records a tracking screen, but only when a
        // listener is set.
        case R.id.topic_profile_right_text:
            if (mIsMyCollection) {
                Intent intent = new Intent(getActivity(), SetCoverActivity.class);
                intent.putExtra(KEY_COLLECTION, mCollection);
                startActivity(intent);
            } else {
                if (mListener != null) {
                    mListener.showUserProfileFragment(mTabName, mCollectionUserId);
                    DaltenoApp.getInstance().sendTrackScreen("UserProfile_OtherUser");
                }
            }
            break;
        default:
            break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.d(TAG, "[onItemClick] position = " + position + ", id = " + id);

        Intent i = new Intent(getActivity(), DishProfileActivity.class);
        if ((int) id >= 0 && (int) id < mDishList.size()) {
            Dish dish = mDishList.get((int) id);
            i.putExtra(DishProfileActivity.EXTRA_DATA, dish);
            // On Jelly Bean and later, the dish screen opens with a scale-up animation from the
            // tapped row's bounds; older versions open it without animation.
            if (Utils.hasJellyBean()) {
                ActivityOptions options = ActivityOptions.makeScaleUpAnimation(view, 0, 0,
                        view.getWidth(),
                        view.getHeight());
                getActivity().startActivityForResult(i, REQ_DISH_PROFILE_FROM_TOPIC_PROFILE,
                        options.toBundle());
            } else {
                getActivity().startActivityForResult(i, REQ_DISH_PROFILE_FROM_TOPIC_PROFILE);
            }
        } else {
            LogUtil.e(TAG, "[onItemClick] index error");
        }
    }

    @Override
    public void onRefresh() {
        LogUtil.d(TAG, "[onRefresh] + BEGIN");
        boolean isRefreshing = mSwipeRefreshLayout.isRefreshing();
        LogUtil.d(TAG, "[onRefresh] isRefreshing " + isRefreshing);

        // Acts only while the layout reports refreshing. It then restarts paging from page 0, and
        // the reply replaces the list.
        if (isRefreshing) {
            int collectionId = mCollectionId;
            mPageIndex = 0;

            requestCollectionDetailList(collectionId, 0);
        }

        LogUtil.d(TAG, "[onRefresh] + END");
    }

    @Override
    public void onClickNewTopic(Dish dish) {
        final EditTopicDialogFragment fragment = EditTopicDialogFragment.newInstance(dish, null);
        fragment.show(getChildFragmentManager(), EditTopicDialogFragment.FRAGMENT_TAG);
    }

    @Override
    public void onClickExistTopic(Dish dish, Collection collection) {
        // Adds the dish to an existing collection. The reply refreshes the cached collection in
        // DataManager and the dish row, which carries the new pick state.
        TopicDataGetter.saveCollectionPost(dish, collection, new RequestSender.ResponseListener<CollectionDishRsp>() {
            @Override
            public void onResponse(CollectionDishRsp response) {
                LogUtil.d(TAG, "[onResponse] response = " + response);

                Collection rspCollection = response.getCollection();
                DataManager.getInstance().updateMyCollections(rspCollection);

                updateDishListItem(response.getDish());
            }
        });
    }

    @Override
    public void onEditDone(int mode, Dish dish, final Collection collection) {
        // MODE_ADD creates a new collection holding the dish. MODE_DELETE deletes the collection
        // and, if the fragment is still attached, pops it off the back stack.
        if (mode == MODE_ADD) {
            TopicDataGetter.createNewCollection(dish, collection,
                    new RequestSender.ResponseListener<CollectionDishRsp>() {
                        @Override
                        public void onResponse(CollectionDishRsp response) {
                            LogUtil.d(TAG, "[onResponse] response = " + response);

                            Collection rspCollection = response.getCollection();
                            DataManager.getInstance().addMyCollections(rspCollection);

                            Dish responseDish = response.getDish();
                            updateDishListItem(responseDish);
                        }
                    });
        } else if (mode == MODE_DELETE) {
            TopicDataGetter.removeCollection(collection.getId(),
                    new RequestSender.ResponseListener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LogUtil.d(TAG, "[onResponse] response = " + response);

                            DataManager.getInstance().removeMyCollections(collection);

                            // The reply can arrive after the fragment is detached, when
                            // getFragmentManager returns null, so the pop is skipped in that case.
                            FragmentManager fragmentManager = getFragmentManager();
                            if (fragmentManager != null) {
                                getFragmentManager().popBackStack();
                            }
                        }
                    });
        }
    }

    /**
     * Applies edits returned from the edit screen. The name and description change only when
     * non-empty, the public flag is always copied, and nothing changes before the views exist.
     */
    public void updateTopicDescription(Collection collection) {
        LogUtil.d(TAG, "[updateTopicDescription] collection = " + collection);
        if (collection != null) {
            if (mTextViewDes != null) {
                if (!StringUtil.isNullOrEmpty(collection.getName())) {
                    mCollection.setName(collection.getName());
                    mCollectionName = collection.getName();
                    mNameText.setText(collection.getName());
                }
                if (!StringUtil.isNullOrEmpty(collection.getDescription())) {
                    mCollection.setDescription(collection.getDescription());
                    mTextViewDes.setText(collection.getDescription());
                }
                mCollection.setIsPublic(collection.getIsPublic());
            }
        }
    }

    /**
     * Finds the first row whose id matches the updated dish, ignoring case, and swaps in the new
     * object. An empty list, a null dish or no match leaves the list and adapter untouched.
     */
    public void updateDishListItem(Dish updateDish) {
        LogUtil.d(TAG, "[updateDishListItem] updateDish = " + updateDish);

        if (mDishList != null && !mDishList.isEmpty() && updateDish != null) {
            for (int i = 0; i < mDishList.size(); i++) {
                Dish oriDish = mDishList.get(i);
                LogUtil.d(TAG, "[onResponse] oriDish = " + oriDish.getId());
                if (oriDish.getId().equalsIgnoreCase(updateDish.getId())) {
                    mDishList.set(i, updateDish);
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * Shows the add-to-collection dialog. When DataManager has no cached collections, they are
     * fetched and cached first; otherwise the cache is used directly.
     */
    private void showAddToDialog(final Dish dish) {
        if (DataManager.getInstance().getMyCollections().isEmpty()) {
            TopicDataGetter.getMyCollection(new RequestSender.ResponseListener<CollectionRsp>() {
                @Override
                public void onResponse(CollectionRsp response) {
                    DataManager.getInstance().setMyCollections(response.getData());

                    // The reply may come after the activity has begun finishing, so the dialog is
                    // shown only while it is still alive.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        final AddTopicDialogFragment fragment = AddTopicDialogFragment
                                .newInstance(dish, response.getData());
                        FragmentTransaction transaction = getChildFragmentManager()
                                .beginTransaction();
                        transaction.add(fragment, AddTopicDialogFragment.FRAGMENT_TAG)
                                .commitAllowingStateLoss();
                    }
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                }
            });
        } else if (getActivity() != null && !getActivity().isFinishing()) {
            final AddTopicDialogFragment fragment = AddTopicDialogFragment.newInstance(dish,
                    DataManager.getInstance().getMyCollections());
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(fragment, AddTopicDialogFragment.FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Following sets the label and white text. Not following changes only the label, so the text
     * colour stays as it was.
     */
    private void updateFollowingButton(boolean isFollowing) {
        if (isFollowing) {
            mLeftBtn.setText(R.string.topic_following);
            mLeftBtn.setTextColor(getResources().getColor(R.color.white));
        } else {
            mLeftBtn.setText(R.string.topic_follow_topic);
        }
    }

    private void followCollection(int remoteId) {
        TopicDataGetter.followCollection(String.valueOf(remoteId), mFollowCollectionRspListener);
    }

    private void unfollowCollection(int remoteId) {
        TopicDataGetter.unfollowCollection(String.valueOf(remoteId), mUnfollowCollectionRspListener);
    }

    /**
     * Both follow and unfollow replies set the flag from the server's isFollowing value (1 means
     * following), so the button shows what the server stored rather than the intended action.
     */
    private RequestSender.ResponseListener<Collection> mFollowCollectionRspListener = new RequestSender.ResponseListener<Collection>() {
        @Override
        public void onResponse(Collection response) {
            LogUtil.i(TAG, "[onResponse] response = " + response);

            int isFollowing = response.getIsFollowing();
            if (isFollowing == 1) {
                mCollectionIsFollowing = true;
            } else {
                mCollectionIsFollowing = false;
            }

            updateFollowingButton(mCollectionIsFollowing);
        }

        @Override
        public void onError(Exception ex) {
            super.onError(ex);
        }
    };

    private RequestSender.ResponseListener<Collection> mUnfollowCollectionRspListener = new RequestSender.ResponseListener<Collection>() {
        @Override
        public void onResponse(Collection response) {
            LogUtil.i(TAG, "[onResponse] response = " + response);

            int isFollowing = response.getIsFollowing();
            if (isFollowing == 1) {
                mCollectionIsFollowing = true;
            } else {
                mCollectionIsFollowing = false;
            }

            updateFollowingButton(mCollectionIsFollowing);
        }

        @Override
        public void onError(Exception ex) {
            super.onError(ex);
        }
    };

    /**
     * Each call builds its own listener capturing pageIndex, so a reply is handled according to
     * the page it asked for even if mPageIndex has moved on.
     */
    private void requestCollectionDetailList(int collectionId, final int pageIndex) {
        RequestSender.ResponseListener<DishRsp> mRspListener = new RequestSender.ResponseListener<DishRsp>() {
            @Override
            public void onResponse(DishRsp response) {
                // The latest reply is kept in mDishRsp whether it is the first page or a later
                // one.
                mDishRsp = response;
                LogUtil.i(TAG, "[onResponse] response = " + response);

                // The swipe-refresh spinner is cleared on every reply and on every error,
                // whichever page was requested.
                mSwipeRefreshLayout.setRefreshing(false);

                ArrayList<Dish> dishList = response.getData();

                // Page 0 replaces the list with the reply's data, even null. Later pages are
                // appended only when the reply has data.
                if (pageIndex == 0) {
                    mDishList = dishList;
                } else if (dishList != null) {
                    mDishList.addAll(dishList);
                }

                boolean hasMore = response.isHasMore();
                LogUtil.d(TAG, "[onResponse] hasMore = " + hasMore);

                int stamp = response.getStamp();
                LogUtil.d(TAG, "[onResponse] stamp = " + stamp);

                // The adapter is notified when the list was replaced or the returned page has at
                // least one dish.
                if (pageIndex == 0 || dishList != null && !dishList.isEmpty()) {
                    LogUtil.d(TAG, "[onResponse] dishList = " + (dishList == null ? 0 : dishList.size()));
                    mAdapter.notifyDataSetChanged();
                }

                // hasMore decides whether the footer and its spinner stay visible. When the
                // server reports no more pages, both are hidden and the spinner stopped.
                if (response.isHasMore()) {
                    mFooter.setVisibility(View.VISIBLE);
                    mProgressView.setVisibility(View.VISIBLE);
                } else {
                    mFooter.setVisibility(View.GONE);
                    mProgressView.setVisibility(View.GONE);
                    mProgressView.stop();
                }
            }

            @Override
            public void onError(Exception ex) {
                super.onError(ex);
                mSwipeRefreshLayout.setRefreshing(false);
            }
        };

        // Only the first page shows the swipe-refresh spinner. Later pages rely on the footer
        // spinner started below.
        if (pageIndex == 0) {
            mSwipeRefreshLayout.setRefreshing(true);
        }

        DishDataGetter.getCollectionDetail(collectionId, pageIndex, mRspListener);
        mProgressView.start();
    }

    /**
     * Renders mDishList directly, so any change to the list needs a notifyDataSetChanged call to
     * reach the screen.
     */
    private class DishListAdapter extends BaseAdapter {

        public DishListAdapter() {
        }

        @Override
        public int getCount() {
            // A null or empty list both count as zero rows.
            if (mDishList != null && !mDishList.isEmpty()) {
                return mDishList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (mDishList != null && position < mDishList.size()) {
                return mDishList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The item id is the adapter position, which onItemClick uses as the index into
            // mDishList.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LogUtil.i(TAG, "[getView] position = " + position);

            Dish dish = null;
            // A position past the end leaves dish null. The row is then bound without a name, pick
            // count or image.
            if (mDishList != null && position < mDishList.size()) {
                dish = mDishList.get(position);
            }

            GridItemHolder holder;

            if (convertView == null) {
                holder = new GridItemHolder();
                convertView = mInflater.inflate(R.layout.dishes_grid_item_large, parent, false);
                holder.container = (CardView) convertView
                        .findViewById(R.id.dishes_grid_item_large);
                holder.imageView = (RecyclingImageView) convertView
                        .findViewById(R.id.grid_item_image);
                holder.name = (TextView) convertView.findViewById(R.id.grid_item_text);
                holder.pick = (TextView) convertView.findViewById(R.id.grid_item_pick);
                convertView.setTag(holder);
            } else {
                holder = (GridItemHolder) convertView.getTag();
            }

            // Replaces the card's params with full width and a height equal to the screen width,
            // making each card as tall as the display is wide. This happens only when the card's
            // current height differs from the header's width.
            if (holder.container.getLayoutParams().height != mHeader.getWidth()) {
                holder.container.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, mSceenWidth));
            }

            if (holder.name != null && dish != null) {
                Dish.UserInfo userInfo = dish.getUser();
                if (userInfo != null) {
                    holder.name.setText(userInfo.getName());
                }
            }

            if (holder.pick != null) {
                // The pick state is stored as the view's tag so the click handler below reads the
                // state shown on screen when tapped.
                if (DataManager.getInstance().isDishPicked(dish)) {
                    holder.pick.setTag(DishMainFragment.PICKED_STATUS_YES);
                    holder.pick.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.ic_menu_picked_round, 0);
                } else {
                    holder.pick.setTag(DishMainFragment.PICKED_STATUS_NO);
                    holder.pick.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                            R.drawable.ic_menu_add_round, 0);
                }
                // A new listener is attached on every bind, so a recycled row always acts on its
                // current position.
                holder.pick.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A picked dish is removed from its collection right away, and the reply
                        // updates the cache and the row. An unpicked dish opens the collection
                        // chooser instead.
                        if (view.getTag().equals(DishMainFragment.PICKED_STATUS_YES)) {
                            TopicDataGetter.removeCollectionPost(
                                    mDishList.get(position),
                                    new RequestSender.ResponseListener<CollectionDishRsp>() {
                                        @Override
                                        public void onResponse(CollectionDishRsp response) {
                                            LogUtil.d(TAG,
                                                    "[onResponse] response = " + response);

                                            Collection rspCollection = response.getCollection();
                                            DataManager.getInstance().updateMyCollections(
                                                    rspCollection);

                                            Dish responseDish = response.getDish();
                                            updateDishListItem(responseDish);
                                        }
                                    });
                        } else {
                            if (mDishList != null && position < mDishList.size()) {
                                showAddToDialog(mDishList.get(position));
                            }
                        }
                    }
                });

                if (dish != null) {
                    holder.pick.setText(String.valueOf(dish.getPickCount()));
                }
            }

            if (dish != null) {
                // The image URL is built from the dish's image path with the "L" preset and loaded
                // into the recycled image view only when the dish fetcher exists.
                String imageUrl = ApiUtils.getPresetImageUrl(dish.getiUrl(), "L");
                LogUtil.d(TAG, "[getView] imageUrl = " + imageUrl);

                ImageFetcher imageFetcher =
                        ImageLoaderMgr.getInstance().getDishImageFetcher();
                if (imageFetcher != null) {
                    imageFetcher.loadImage(imageUrl, holder.imageView);
                }
            }

            return convertView;
        }
    }
}
