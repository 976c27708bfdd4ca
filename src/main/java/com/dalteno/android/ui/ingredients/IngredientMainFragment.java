/*
 * A fragment that lists ingredients from a server response, lets the user pick several, and passes
 * the picked ids on to show matching dishes. One list request fills a pinned-header list with
 * section titles and a side bar for jumping; a trending request then fills a header list placed
 * above it. Each pick or un-pick adds or removes a chip in a horizontal bar, marks both adapters,
 * and asks the server for pairings that replace the header's content. Typing in the action-bar
 * search view filters the stored response locally, after a short debounce on the handler. A
 * request counter drives the swipe-refresh spinner, and mIngredientRsp must be set before
 * trending, pairing or image-URL code can use it.
 */
package com.dalteno.android.ui.ingredients;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.data.Ingredient;
import com.dalteno.android.data.IngredientRsp;
import com.dalteno.android.net.IngredientDataGetter;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.ui.BaseFragment;
import com.dalteno.android.ui.widget.ImageAdapter;
import com.dalteno.android.ui.widget.LinearListView;
import com.dalteno.android.ui.widget.PinnedHeaderListView;
import com.dalteno.android.ui.widget.SideBar;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.LogUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Ingredients main page fragment.
 */
public class IngredientMainFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    public static final String TAG = IngredientMainFragment.class.getSimpleName();

    /**
     * Bundle key from which onViewCreated reads a saved ingredient list.
     */
    private static final String KEY_DATASOURCE = "datasource";

    /**
     * Bundle key for the saved list response that onCreate restores into mIngredientRsp.
     */
    private static final String KEY_RSP = "rsp";

    private static final String KEY_TRENDING_LIST = "trending_list";

    private static final String TAG_RESULT_FRAGMENT = "result_fragment";

    /**
     * What-code of the delayed message that carries the search text to doFilter.
     */
    private static final int MSG_FILTER = 10000;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Number of list requests still in flight; checkRefreshStatus shows the spinner while it is
     * above zero.
     */
    private int mRequestCount = 0;

    private PinnedHeaderListView mListView;

    private LinearListView mHeaderSearchListView;

    /**
     * After initListView this is the same list object the adapter shows, so requestFinish edits it
     * in place and then notifies the adapter.
     */
    private ArrayList<Ingredient> mDataSource = new ArrayList<Ingredient>();

    private ImageAdapter mAdapter;

    private IngredientHeaderSearchAdapter mHeaderSearchAdapter;

    private SideBar mSideBar;

    private TextView mPositionHint;

    private LinearLayout mSelectItemBar;

    private HorizontalScrollView mSelectScrollView;

    private TextView mSearchOK;

    private TextView mSearchCancel;

    private RelativeLayout mTopBar;
    
    private View mDataView;

    /**
     * Delivers the debounced filter messages on the main thread; it holds the fragment only
     * weakly.
     */
    private UiHandler mUiHandler = new UiHandler(this);

    private MenuItem mSearchMenuItem;

    /**
     * Latest full list response; search filtering, icon syncing and the image URL template all
     * read it, and each of them does nothing or returns an empty result while it is null.
     */
    private IngredientRsp mIngredientRsp;

    /**
     * Last trending list, shown in the header whenever nothing is selected.
     */
    private ArrayList<Ingredient> mTrendingList;

    /**
     * Holds the fragment through a WeakReference so a pending delayed message does not keep a
     * destroyed fragment in memory; a message that arrives after the fragment is collected is
     * dropped.
     */
    private static class UiHandler extends Handler {
        private WeakReference<IngredientMainFragment> mRef;

        public UiHandler(IngredientMainFragment fragment) {
            mRef = new WeakReference<IngredientMainFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            IngredientMainFragment fragment = mRef.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
            case MSG_FILTER:
                // msg.obj is the query string put there by sendFilterMsg.
                fragment.doFilter(msg.obj.toString());
                break;
            default:
                break;
            }
        }
    }

    public static IngredientMainFragment newInstance() {
        return new IngredientMainFragment();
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
        // Without this the fragment's onCreateOptionsMenu would never be called and the search
        // view would not exist.
        setHasOptionsMenu(true);
        // Only the response and the trending list come back here; the ingredient list itself is
        // read from the bundle in onViewCreated.
        if (savedInstanceState != null) {
            mIngredientRsp = (IngredientRsp) savedInstanceState.get(KEY_RSP);
            mTrendingList = (ArrayList<Ingredient>) savedInstanceState.get(KEY_TRENDING_LIST);
        }
        LogUtil.d(TAG, "[onCreate] + END");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "[onCreateView] + BEGIN");
        getActivity().setTitle(getResources().getString(R.string.tab_ingredients).toUpperCase());
        View view = inflater.inflate(R.layout.fragment_ingredients, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.ingredient_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.com_text_color_green_light, android.R.color.holo_orange_dark,
                android.R.color.holo_red_dark);
        addSideBar((ViewGroup) view.findViewById(R.id.ingredient_list_layout));
        mTopBar = (RelativeLayout) view.findViewById(R.id.ingredient_topbar_container);
        mDataView = view.findViewById(R.id.ingredient_data_container);
        mSearchOK = (TextView) view.findViewById(R.id.search_ok);
        // OK collects the ids stored in the chip tags, in chip order, and hands them with TAG to
        // the host listener to show dish results.
        mSearchOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayList<Integer> ids = new ArrayList<Integer>();
                // mSelectItemBar is assigned further down, but this runs only on click, after the
                // assignment.
                if (mSelectItemBar != null) {
                    for (int i = 0; i < mSelectItemBar.getChildCount(); i++) {
                        View view = mSelectItemBar.getChildAt(i);
                        Ingredient item = (Ingredient) view.getTag();
                        int id = item.getId();
                        ids.add(id);
                    }
                }
                mListener.showSearchDishResult(TAG, ids);
            }
        });
        mSearchCancel = (TextView) view.findViewById(R.id.search_clear);
        mSearchCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doClear();
            }
        });
        mSelectItemBar = (LinearLayout) view.findViewById(R.id.ingredient_select_items);
        mSelectScrollView = (HorizontalScrollView) view.findViewById(R.id.ingredient_select_scrollbar);
        LogUtil.d(TAG, "[onCreateView] + END");
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtil.d(TAG, "[onHiddenChanged] hidden = " + hidden);
        // Fragments shown and hidden in turn share the activity title, so the title is set again
        // each time this one becomes visible.
        if (!hidden) {
            getActivity().setTitle(getResources().getString(R.string.tab_ingredients).toUpperCase());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtil.d(TAG, "[setUserVisibleHint] isVisibleToUser = " + isVisibleToUser);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LogUtil.d(TAG, "[onCreateOptionsMenu] + BEGIN");
        inflater.inflate(R.menu.ingredient_menu, menu);
        mSearchMenuItem = menu.findItem(R.id.menu_item_search);
        mSearchMenuItem.setIcon(R.drawable.ic_menu_search);
        SearchView searchView = (SearchView) mSearchMenuItem.getActionView();
        if (searchView != null) {
            // Reaches into SearchView's private close and voice button fields to swap their icons;
            // if a field is not there, the exception is logged and the listener below is still
            // attached.
            try {
                Field searchField = SearchView.class.getDeclaredField("mCloseButton");
                if (searchField != null) {
                    searchField.setAccessible(true);
                    ImageView closeBtn = (ImageView) searchField.get(searchView);
                    if (closeBtn != null) {
                        closeBtn.setImageResource(R.drawable.ic_menu_close);
                    }
                }
                searchField = SearchView.class.getDeclaredField("mVoiceButton");
                if (searchField != null) {
                    searchField.setAccessible(true);
                    ImageView voiceBtn = (ImageView) searchField.get(searchView);
                    if (voiceBtn != null) {
                        voiceBtn.setImageResource(R.drawable.ic_menu_search);
                    }
                }
                ((ImageView) searchView.findViewById(R.id.search_button)).setImageResource(R.drawable.ic_menu_search);
                ((ImageView) searchView.findViewById(R.id.search_mag_icon)).setImageResource(R.drawable.ic_menu_search);
            } catch (NoSuchFieldException e) {
                Log.e("SearchView", e.getMessage(), e);
            } catch (IllegalAccessException e) {
                Log.e("SearchView", e.getMessage(), e);
            }
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Each keystroke only schedules a filter, so fast typing leads to one filter
                    // pass on the last text.
                    sendFilterMsg(newText.toString());
                    // Returning false leaves the search view's default handling in place.
                    return false;
                }
            });
        }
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
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        boolean isRefreshing = mSwipeRefreshLayout.isRefreshing();
        LogUtil.d(TAG, "[onRefresh] isRefreshing " + isRefreshing);
        // The list is reloaded only when the layout reports that it is refreshing, which is the
        // case after the user's pull gesture.
        if (isRefreshing) {
            refreshPage();
        }
        LogUtil.d(TAG, "[onRefresh] + END");
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Passes the first visible position so the list can update its pinned section header while
        // scrolling.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).controlPinnedHeader(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.d(TAG, "[onViewCreated] + BEGIN, savedInstanceState = " + savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<Ingredient> savedList = (ArrayList<Ingredient>) savedInstanceState
                    .getSerializable(KEY_DATASOURCE);
            if (savedList != null) {
                mDataSource.clear();
                mDataSource.addAll(savedList);
            }
        }
        initListView(view);
        requestIngredientList();
        // Runs the same spinner check again 100 ms later, after the view has been posted, so the
        // indicator matches mRequestCount.
        mSwipeRefreshLayout.postDelayed(new Runnable() {
            public void run() {
                checkRefreshStatus();
            }
        }, 100);
        LogUtil.d(TAG, "[onViewCreated] + END");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The position hint's window, added with the view in addSideBar, goes with it.
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE))
                .removeView(mPositionHint.getRootView());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The chosen adapter is used only in the log line; a null parent means the click came from
        // the header list.
        Adapter adapter = null;
        if (parent == null) {
            adapter = mHeaderSearchAdapter;
        } else {
            adapter = parent.getAdapter();
        }
        Log.d(TAG, "onItemClick, adapter = " + adapter + ", position = " + position);
        // Both the main list and the header list send clicks here, and the ingredient is read from
        // the row's tag under tag_ingredient_item, so a tap toggles the pick: unselected becomes
        // selected and the reverse.
        Ingredient item = (Ingredient) view.getTag(R.id.tag_ingredient_item);
        if (!isIngredientChecked(item)) {
            addIngredient(item);
        } else {
            removeIngredient(item);
        }
    }

    private void initListView(View view) {
        mListView = (PinnedHeaderListView) view.findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        mHeaderSearchListView = new LinearListView(getActivity());
        mHeaderSearchListView.setOrientation(LinearLayout.VERTICAL);
        // The header list goes in as a non-selectable header with no data object, so its rows
        // report clicks through its own listener rather than as list positions.
        mListView.addHeaderView(mHeaderSearchListView, null, false);
        mHeaderSearchAdapter = new IngredientHeaderSearchAdapter(getActivity(), ImageLoaderMgr.getInstance()
                .getIngredientImageFetcher());
        mHeaderSearchListView.setAdapter(mHeaderSearchAdapter);
        mHeaderSearchListView.setOnItemClickListener(this);
        if (hasHeader()) {
            View header = getActivity().getLayoutInflater()
                    .inflate(R.layout.ingredient_list_selection, mListView, false);
            mListView.setPinnedHeader(header);
        }
        mAdapter = initAdapter();
        // Shares the adapter's own list so that later changes to mDataSource are what the adapter
        // draws; if the adapter has none, it is given the fresh list instead.
        mDataSource = mAdapter.getDataSource();
        if (mDataSource == null) {
            mDataSource = new ArrayList<Ingredient>();
            mAdapter.setDatasource(mDataSource);
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
    }

    private void requestIngredientList() {
        // The counter goes up before the request is sent, and each callback takes it down once, so
        // the spinner stops only when every pending request has answered.
        mRequestCount++;
        checkRefreshStatus();

        IngredientDataGetter.getIngredientList(0, 0,
                new RequestSender.ResponseListener<IngredientRsp>() {

                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                        mRequestCount--;
                        checkRefreshStatus();
                    }

                    @Override
                    public void onResponse(IngredientRsp response) {
                        mRequestCount--;
                        checkRefreshStatus();
                        if (mListView != null && response != null) {
                            // The response is stored before initImageUrl and requestTrending,
                            // because both the image template and syncResponseData read
                            // mIngredientRsp.
                            mIngredientRsp = response;
                            mSideBar.setListView(mListView);
                            // The side bar stays hidden from addSideBar until the first response,
                            // so it never shows over an empty list.
                            mSideBar.setVisibility(View.VISIBLE);
                            ArrayList<Ingredient> data = response.getUpdateIngredients();
                            initImageUrl((IngredientListAdapter) mAdapter);

                            // Ingredients with a d value of 0 are dropped, and the rest replace
                            // the whole list.
                            requestFinish(getDisplayIngredientList(data), RefreshType.REFRESH, false, true, false);

                            requestTrending();
                        }
                    }
                });
    }

    protected void checkRefreshStatus() {
        LogUtil.d(TAG, "[checkRefreshStatus] mRequestCount = " + mRequestCount);
        // Example: with two requests out, one answer brings the count to 1 and the spinner keeps
        // running; only the second answer brings it to 0 and stops it.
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

    private void refreshPage() {
        requestIngredientList();
    }

    /**
     * For the local search.
     */
    private void sendFilterMsg(String text) {
        // Drops any filter still waiting, so text typed within 200 ms of the previous text
        // replaces it; typing "to" and then "tom" quickly filters only on "tom".
        mUiHandler.removeMessages(MSG_FILTER);
        mUiHandler.sendMessageDelayed(mUiHandler.obtainMessage(MSG_FILTER, text), 200);
    }

    private void doFilter(String text) {
        if (mIngredientRsp != null) {
            ArrayList<Ingredient> dataSource = mIngredientRsp.getUpdateIngredients();
            if (dataSource != null) {
                // Empty text restores the full list with section titles, the side bar and the
                // header list; the header is removed first so it is never added twice. With a
                // selection the header keeps its pairings (selecting collapses the search).
                if (TextUtils.isEmpty(text)) {
                    ((IngredientListAdapter) mAdapter).setNeedTitle(true);
                    mSideBar.setVisibility(View.VISIBLE);
                    mListView.removeHeaderView(mHeaderSearchListView);
                    mListView.addHeaderView(mHeaderSearchListView);
                    if (getSelectedItemsCount() == 0) refreshTrending();
                    requestFinish(getDisplayIngredientList(dataSource), RefreshType.REFRESH, false, true, false);
                } else {
                    ArrayList<Ingredient> filterDs = new ArrayList<Ingredient>();
                    for (Ingredient ingredient : dataSource) {
                        // Matching ignores case and looks for a substring anywhere in the name, so
                        // "Tom" finds "tomato" and "green tomato"; this branch does not leave out
                        // ingredients whose d value is 0.
                        if (ingredient.getName().toLowerCase().contains(text.toLowerCase())) {
                            filterDs.add(ingredient);
                        }
                    }
                    ((IngredientListAdapter) mAdapter).setNeedTitle(false);
                    mSideBar.setVisibility(View.GONE);
                    mListView.removeHeaderView(mHeaderSearchListView);
                    requestFinish(filterDs, RefreshType.REFRESH, false, true, false);
                }
            }
        }
    }

    private void addSideBar(ViewGroup parentView) {
        // mInflater comes from BaseFragment and must already be set when onCreateView calls this.
        View view = mInflater.inflate(R.layout.global_sidebar, null);
        mSideBar = (SideBar) view.findViewById(R.id.mSideBar);
        View hintLayout = mInflater.inflate(R.layout.ingredient_popup_hint, null);
        mPositionHint = (TextView) hintLayout.findViewById(R.id.sidebar_position_hint);
        mPositionHint.setVisibility(View.INVISIBLE);
        // The side bar is laid over the whole list area with MATCH_PARENT on both sides.
        parentView.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        WindowManager mWindowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        // The letter hint lives in its own window that cannot take focus or touch, so it floats
        // over the screen without taking input; onDestroyView removes this window.
        mWindowManager.addView(hintLayout, lp);

        // The side bar writes the current section into mPositionHint while the user drags along
        // it.
        mSideBar.setTextView(mPositionHint);
        mSideBar.setVisibility(View.GONE);
    }

    /**
     * Ingredients whose d value is 0 are left out.
     */
    private ArrayList<Ingredient> getDisplayIngredientList(ArrayList<Ingredient> source) {
        ArrayList<Ingredient> result = new ArrayList<Ingredient>();
        // Builds a new list and leaves source as it is; for d values 2, 0 and 5 the result holds
        // two items.
        for (Ingredient item : source) {
            if (item.getD() != 0) {
                result.add(item);
            }
        }
        return result;
    }

    protected void initImageUrl(IngredientListAdapter adapter) {
        // The adapter's template is set again here because the one set in initAdapter is built
        // before any response has arrived.
        String url = getImageUrlFormat();
        adapter.setImageUrlFormat(url);
    }

    private void requestTrending() {
        IngredientDataGetter.getTrendingIngredients(new RequestSender.ResponseListener<ArrayList<Ingredient>>() {
            public void onResponse(ArrayList<Ingredient> response) {
                // Icons are copied from the full list before the header shows this list.
                mTrendingList = response;
                syncResponseData(mTrendingList);
                refreshTrending();
            };
        });
    }

    private void refreshTrending() {
        // Shows the trending list under a fixed title; while mTrendingList is null, the header is
        // given null as its data.
        refreshHeader("Trending Now", mTrendingList);
    }

    private void refreshTopMatch(ArrayList<Ingredient> response) {
        // Shows the server's pairings for the current picks under a fixed title.
        refreshHeader("Pairs well with", response);
    }

    /**
     * @param refresh
     * @param replace
     *            While replace is true, and the refresh is 1, mDataSource
     *            will be cleaned.
     */
    private void requestFinish(ArrayList<Ingredient> data, int refresh, boolean hasMore, boolean replace, boolean error) {
        // Calls with REFRESH and replace true swap the whole list; REFRESH without replace puts
        // the new items in front, any other refresh appends. A null adapter or null data
        // changes nothing.
        BaseAdapter adapter = mAdapter;
        if (adapter != null && data != null) {
            if (refresh == RefreshType.REFRESH) {
                if (replace) {
                    mDataSource.clear();
                }
                mDataSource.addAll(0, data);
            } else {
                mDataSource.addAll(data);
            }
            adapter.notifyDataSetChanged();
        }
    }

    private void syncResponseData(ArrayList<Ingredient> response) {
        // For each item in response, takes the icon from any item in the full list with the same
        // id; if several have that id, the last one wins. It needs mIngredientRsp to be set, and
        // the cost is the product of the two list sizes.
        if (response != null) {
            for (Ingredient item : response) {
                for (Ingredient local : mIngredientRsp.getUpdateIngredients()) {
                    if (item.getId() == local.getId()) {
                        item.setIcon(local.getIcon());
                    }
                }
            }
        }
    }

    private void refreshHeader(String title, ArrayList<Ingredient> list) {
        // The header adapter gets the current image template each time, so icons resolve once the
        // list response has arrived.
        mHeaderSearchAdapter.setImageUrlFormat(getImageUrlFormat());
        mHeaderSearchAdapter.setTitle(title);
        mHeaderSearchAdapter.setDatasource(list);
    }

    /**
     * Returns an empty string until the first response arrives; afterwards the template is the
     * image server + first path + "%s" + last path, so with "/a/" and ".png" an icon "x" fills in
     * as "{server}/a/x.png" before the template goes through getPresetImageUrl with "S".
     */
    private String getImageUrlFormat() {
        return mIngredientRsp == null ? "" : ApiUtils.getPresetImageUrl(ApiUtils.MAIN_IMG_URL + mIngredientRsp.getImagePathFirst() + "%s"
                + mIngredientRsp.getImagePathLast(), "S");
    }

    /**
     * Builds the list adapter with the shared ingredient image fetcher; the image template is set
     * on it now and again when the list response arrives.
     */
    protected ImageAdapter<Ingredient> initAdapter() {
        IngredientListAdapter adapter = new IngredientListAdapter(getActivity(), ImageLoaderMgr.getInstance()
                .getIngredientImageFetcher());
        initImageUrl(adapter);
        return adapter;
    }

    protected boolean hasHeader() {
        return true;
    }

    private void requestTopMatch() {
        // Nothing to pair when no chip is shown; the caller keeps whatever the header shows.
        if (getSelectedItemsCount() == 0) {
            return;
        }
        // Closing the search view first brings back the full list with its header, where the
        // pairings will be shown.
        clearSearch();
        IngredientListAdapter localAdapter = (IngredientListAdapter) mAdapter;
        ArrayList<Integer> ids = new ArrayList<Integer>();
        // The ids are copied into a new list, so the request keeps its own list even when the
        // selection changes while it is waiting.
        for (Integer ingredientId : localAdapter.getSelectedItemIdList()) {
            ids.add(ingredientId);
        }
        IngredientDataGetter.getTopMatchIngredients(ids, new RequestSender.ResponseListener<ArrayList<Ingredient>>() {
            public void onResponse(ArrayList<Ingredient> response) {
                // The selection may have been emptied while waiting; trending is then already
                // shown and must not be replaced.
                if (getSelectedItemsCount() == 0) {
                    // user clear all selections
                    return;
                }
                syncResponseData(response);
                // A null or empty answer falls back to the trending list, so the header is never
                // left without content.
                if (response != null && response.size() > 0) {
                    refreshTopMatch(response);
                } else {
                    refreshTrending();
                }
            };
        });
    }

    protected int getSelectedItemsCount() {
        // Counts chips in the selection bar, not adapter selections, so callers must change the
        // bar before they check the count.
        return mSelectItemBar.getChildCount();
    }

    protected void clearSearch() {
        if (mSearchMenuItem != null) {
            // Collapsing the search view clears its query, and the text-change listener then
            // schedules a filter that brings back the full list.
            mSearchMenuItem.collapseActionView();
        }
    }

    private boolean isIngredientChecked(Ingredient ingredient) {
        if (mAdapter != null && ingredient != null) {
            ArrayList<Integer> selectList = ((IngredientListAdapter) mAdapter).getSelectedItemIdList();
            if (selectList != null) {
                // Linear scan of the list adapter's selected ids; a null ingredient or adapter
                // counts as not checked.
                for (int i = 0; i < selectList.size(); i++) {
                    if (selectList.get(i) == ingredient.getId()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void addIngredient(Ingredient ingredient) {
        // The chip is added before requestTopMatch, because that method returns early when the
        // chip count is zero.
        addItem2SearchBar(ingredient);
        ((IngredientListAdapter) mAdapter).addSelection(ingredient.getId());
        mHeaderSearchAdapter.addSelection(ingredient.getId());
        requestTopMatch();
    }

    private void removeIngredient(Ingredient ingredient) {
        // The chip is removed first, so the bar count and the adapters agree before the empty
        // check below.
        removeItemFromSearchBar(ingredient);
        ((IngredientListAdapter) mAdapter).removeSelection(ingredient.getId());
        mHeaderSearchAdapter.removeSelection(ingredient.getId());
        // When the list adapter has no picks left, the header goes back to trending; otherwise it
        // asks for pairings again.
        if (((IngredientListAdapter) mAdapter).isCheckedEmpty()) {
            onAllItemsRemoved();
        } else {
            requestTopMatch();
        }
        requestTopMatch();
    }

    private void addItem2SearchBar(Ingredient item) {
        View selectItem = mInflater.inflate(R.layout.ingredient_head_select_item, mSelectItemBar, false);
        // Tapping a chip removes its ingredient, read back from the tag set just below.
        selectItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeIngredient((Ingredient) v.getTag());
            }
        });
        selectItem.setTag(item);
        mSelectItemBar.addView(selectItem);

        // The scroll is posted so it runs after the new chip is laid out, which keeps the latest
        // pick in view at the right end.
        mSelectScrollView.post(new Runnable() {
            public void run() {
                mSelectScrollView.fullScroll(View.FOCUS_RIGHT);
            }
        });

        ImageLoaderMgr.getInstance()
                .getIngredientImageFetcher()
                .loadImage(String.format(getImageUrlFormat(), item.getIcon()),
                        (ImageView) selectItem.findViewById(R.id.ingredient_select_item_img));
        updateSearchActionButtons();
    }

    private void removeItemFromSearchBar(Ingredient ingredient) {
        // A null ingredient or a missing bar changes nothing, and the buttons are not updated
        // either.
        if (ingredient == null || mSelectItemBar == null) {
            return;
        }
        for (int i = 0; i < mSelectItemBar.getChildCount(); i++) {
            View view = mSelectItemBar.getChildAt(i);
            Ingredient item = (Ingredient) view.getTag();
            // Only the first chip whose id matches is removed.
            if (item != null && item.getId() == ingredient.getId()) {
                mSelectItemBar.removeViewAt(i);
                break;
            }
        }
        updateSearchActionButtons();
    }

    private void doClear() {
        // Clears the chips, the selections in both adapters and the top bar at once, then shows
        // trending again.
        mSelectItemBar.removeAllViews();
        mTopBar.setVisibility(View.GONE);
        ((IngredientListAdapter) mAdapter).clearSelections();
        mHeaderSearchAdapter.clearSelections();
        // The count is now zero, so this collapses the search view and hides OK and Clear.
        updateSearchActionButtons();
        onAllItemsRemoved();
    }

    private void onAllItemsRemoved() {
        // Closes the search view so the full list comes back, then puts the trending list back in
        // the header.
        clearSearch();
        refreshTrending();
    }

    private void updateSearchActionButtons() {
        int count = getSelectedItemsCount();
        // Any chip shows the top bar with OK and Clear and their texts and colours; none hides all
        // of them and closes the search view.
        if (count > 0) {
            mTopBar.setVisibility(View.VISIBLE);
            mSearchOK.setVisibility(View.VISIBLE);
            mSearchOK.setText(getResources().getString(R.string.action_ok));
            mSearchOK.setTextColor(getResources().getColor(R.color.com_text_color_green_light));
            mSearchCancel.setVisibility(View.VISIBLE);
            mSearchCancel.setText(getResources().getString(R.string.action_clear));
            mSearchCancel.setTextColor(getResources().getColor(R.color.com_text_color_dark_light));
        } else {
            if (mSearchMenuItem != null) {
                mSearchMenuItem.collapseActionView();
            }
            mTopBar.setVisibility(View.GONE);
            mSearchOK.setVisibility(View.GONE);
            mSearchCancel.setVisibility(View.GONE);
        }
    }
}
