/*
 * Shows a grid of dish posts loaded page by page, in one of three modes set by the creation
 * arguments: the default feed, posts matching ingredient ids, or posts matching a keyword.
 * requestDishList sends each request and raises mRequestCount. Its listener replaces mDishList on
 * a first page or appends on load-more, sets the load-more footer and redraws ImageAdapter, which
 * reads mDishList directly. checkRefreshStatus keeps the swipe spinner on while requests are
 * pending. Menu items switch the filter and the cell size, both stored in PrefUtils. Pick buttons
 * open collection dialogs whose callbacks update DataManager and the list.
 */
package com.dalteno.android.ui.dishes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.dalteno.android.ui.widget.HeaderFooterGridView;
import com.dalteno.android.ui.widget.RecyclingImageView;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.CollectionUtil;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.PrefUtils;
import com.dalteno.android.util.Utils;
import com.rey.material.widget.ProgressView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements the listener interfaces of the grid, the swipe layout and the two collection dialogs;
 * the dialogs are shown on the child fragment manager.
 */
public class DishMainFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener
        , AddTopicDialogFragment.OnCollectionSelectListener
        , EditTopicDialogFragment.OnEditTopicDialogActionListener
        , SwipeRefreshLayout.OnRefreshListener {

    /**
     * Data modes read from the KEY_DATA_TYPE argument. Each selects a different DishDataGetter
     * call in requestDishList and a different menu resource in onCreateOptionsMenu.
     */
    public static final int DATA_TYPE_DISH_DEFAULT = 1000;
    public static final int DATA_TYPE_POSTS_MATCH_INGREDIENT = 1001;
    public static final int DATA_TYPE_POSTS_MATCH_KEYWORDS = 1002;
    public static final int KEY_PICKED_STATUS = 2001;

    /**
     * Argument keys written by the factory methods below and read back in onCreate.
     */
    public static final String KEY_DATA_TYPE = "data_type";
    public static final String KEY_HIDE_GRID_HEADER = "hide_grid_header";
    public static final String KEY_INGREDIENT_IDS = "ids";
    public static final String KEY_TITLE = "title";
    public static final String KEY_KEYWORD = "keyword";
    public static final String KEY_SEARCH_TYPE = "search_type";

    /**
     * Tags set on a large cell's pick view in getView. Its click handler compares the tag with
     * equals, so the boxed Integer values 1 and 0 decide between removing the post and opening the
     * add dialog.
     */
    public static final Object PICKED_STATUS_YES = 1;
    public static final Object PICKED_STATUS_NO = 0;

    public static final String TAG = DishMainFragment.class.getSimpleName();

    /**
     * Request code for the dish profile screen opened from onItemClick.
     */
    public static final int REQ_DISH_PROFILE_FROM_DISH_MAIN = 3001;

    /**
     * Stays DATA_TYPE_DISH_DEFAULT unless the arguments name another mode, as with newInstance(),
     * which sets no arguments.
     */
    private int mDataType = DATA_TYPE_DISH_DEFAULT;
    private String mTitle;
    private String mKeyword;
    private int mSearchType;
    private ArrayList<Integer> mIngredientIds;
    private boolean mHideGridHeader;

    /**
     * Views of one grid cell, cached as the cell view's tag. Which fields are filled depends on
     * the cell type: large cells fill all four, medium cells leave pick null, and small cells fill
     * only container and imageView, so getView null-checks name and pick.
     */
    private static class GridItemHolder {
        private CardView container;
        private RecyclingImageView imageView;
        private TextView pick;
        private TextView name;
    }

    /**
     * True only while the latest request was a keyword search. requestDishList clears it and sets
     * it again for DATA_TYPE_POSTS_MATCH_KEYWORDS, and both listeners read it to decide whether to
     * show the empty-result dialog.
     */
    private boolean isSearchKeywords;
    private Menu mMenu;
    /**
     * Filter type sent with every request: 0 when neither filter menu item is checked, 1 when
     * menu_item_with_recipies is checked and 2 when menu_item_instgram is checked. It is saved
     * with PrefUtils.setFilterType after each menu change.
     */
    private int mRequestType = 0;
    private View mHeaderBack;
    private HeaderFooterGridView mGridView;
    private TextView mTitleText;
    private LinearLayout mGridHeader;
    private TextView mGridHeaderText;
    private ImageAdapter mAdapter;
    private ArrayList<Dish> mDishList;
    /**
     * Cell size from PrefUtils. It also serves as the adapter's single view type, so every cell in
     * the grid shares one layout.
     */
    private int mGridCellType;
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressView mProgressView;
    private ProgressBar mProgress;
    private RelativeLayout mGridFooter;
    /**
     * Stamp from the last response, sent as the timeStamp of the next load-more request; a
     * timeStamp of 0 marks a first-page load that replaces the list.
     */
    private int mLastStamp;
    /**
     * Page number of the latest request; load-more asks for this plus one.
     */
    private int mCurrentPage;
    private boolean mHasMore;
    /**
     * Number of requests sent whose response or error has not arrived yet. Load-more waits for 0,
     * and checkRefreshStatus shows the swipe spinner while it is above 0.
     */
    private int mRequestCount = 0;


    public static DishMainFragment newInstance() {
        return new DishMainFragment();
    }

    /**
     * Builds a fragment in ingredient mode. The ids are passed to getPostsMatchIngredients, the
     * title is fixed to RESULTS and the grid header is not added.
     */
    public static DishMainFragment getPostsMatchIngredientsFragment(ArrayList<Integer> ingredientsId){
        DishMainFragment fragment = new DishMainFragment();
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList(KEY_INGREDIENT_IDS, ingredientsId );
        bundle.putInt(KEY_DATA_TYPE, DATA_TYPE_POSTS_MATCH_INGREDIENT);
        bundle.putString(KEY_TITLE, "RESULTS");
        bundle.putBoolean(KEY_HIDE_GRID_HEADER, true);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Builds a fragment in keyword mode. searchType is forwarded to getPostsMatchKeyword, and like
     * the ingredient factory it fixes the title and hides the grid header.
     */
    public static DishMainFragment getPostsMatchKeywordFragment(String keyword, int searchType){
        DishMainFragment fragment = new DishMainFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_KEYWORD,keyword);
        bundle.putInt(KEY_DATA_TYPE, DATA_TYPE_POSTS_MATCH_KEYWORDS);
        bundle.putInt(KEY_SEARCH_TYPE, searchType);
        bundle.putString(KEY_TITLE, "RESULTS");
        bundle.putBoolean(KEY_HIDE_GRID_HEADER, true);
        fragment.setArguments(bundle);
        return fragment;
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

        // Needed for onCreateOptionsMenu to be called, which fills mMenu that
        // onOptionsItemSelected later reads.
        setHasOptionsMenu(true);

        // Both start from the stored preferences, so the cell size and filter last chosen in the
        // menu carry over to new instances.
        mGridCellType = PrefUtils.getCellType();
        mRequestType = PrefUtils.getFilterType();

        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        mAdapter = new ImageAdapter(getActivity());

        // Without arguments (newInstance) the defaults hold: default data mode, header shown, no
        // title, so the tab label becomes the title.
        Bundle args = getArguments();
        if( args != null ){
            mHideGridHeader = args.getBoolean(KEY_HIDE_GRID_HEADER,false);
            mDataType = args.getInt(KEY_DATA_TYPE, DATA_TYPE_DISH_DEFAULT);
            mIngredientIds = args.getIntegerArrayList(KEY_INGREDIENT_IDS);
            mTitle = args.getString(KEY_TITLE);
            mKeyword = args.getString(KEY_KEYWORD);
            // Search type 1 is used when the arguments carry none.
            mSearchType = args.getInt(KEY_SEARCH_TYPE, 1);
        }

        LogUtil.d(TAG, "[onCreate] + END");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.d(TAG, "[onCreateView] + BEGIN, savedInstanceState = " + savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_dishes, container, false);

        // A title from the arguments wins; otherwise the upper-cased dishes tab label is shown.
        if( !TextUtils.isEmpty(mTitle)){
            getActivity().setTitle(mTitle);
        }else{
            getActivity().setTitle(getResources().getString(R.string.tab_dishes).toUpperCase());
        }

        if(mDataType == DATA_TYPE_POSTS_MATCH_INGREDIENT){

        }else if (mDataType == DATA_TYPE_POSTS_MATCH_KEYWORDS){

        }

        mProgress = (ProgressBar) rootView.findViewById(R.id.dishes_grid_progress);

        mSwipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.dishes_grid_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.com_text_color_green_light,
                android.R.color.holo_orange_dark,
                android.R.color.holo_red_dark);

        mGridView = (HeaderFooterGridView)rootView.findViewById(R.id.dishes_gridView);
        // The header is added only when the arguments do not hide it, and the two search factories
        // always hide it.
        if(!mHideGridHeader){
            mGridHeader = (LinearLayout)mInflater.inflate(R.layout.fragment_dishes_grid_header,null,false);
            mGridView.addHeaderView(mGridHeader);
            mGridHeaderText = (TextView)mGridHeader.findViewById(R.id.com_loading_footer_text);
        }
        // The footer is always added, but its spinner starts hidden. Each response shows the
        // footer only while the server reports more pages, and that visibility also gates
        // load-more.
        mGridFooter = (RelativeLayout)mInflater.inflate(R.layout.common_loading_footer,null,false);
        mProgressView = (ProgressView)mGridFooter.findViewById(R.id.progress_pv_circular_inout_colors);
        mProgressView.setVisibility(View.GONE);
        mGridView.addFooterView(mGridFooter);
        // Initial column count is the cell type plus one. The global layout listener and
        // updateGridCell instead choose the count by a switch on the cell type.
        mGridView.setNumColumns(mGridCellType + 1);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        // Drives image loading pauses and load-more. Image fetching is paused only for a fling
        // before Honeycomb and resumed on any other scroll state.
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Pause image loading while flinging to keep scrolling smooth
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    // Before Honeycomb pause image loading on scroll to help with performance
                    if (!Utils.hasHoneycomb()) {
                        ImageLoaderMgr.getInstance().getDishImageFetcher().setPauseWork(true);
                    }
                } else {
                    ImageLoaderMgr.getInstance().getDishImageFetcher().setPauseWork(false);
                }

                // Load-more fires when scrolling stops at the last item and asks for mCurrentPage
                // + 1 with the stamp from the last response. For example, after page 0 has loaded
                // with more pages left, stopping at the bottom requests page 1; the reply is
                // appended only when that stamp is not 0.
                if( scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && view.getLastVisiblePosition() >= view.getCount() - 1
                        && mGridFooter.getVisibility() == View.VISIBLE && mRequestCount == 0){
                    // Only want to trigger a load-more event if the footer is visible and no
                    // request is pending, so one page is asked for once.
                    requestDishList(mRequestType, mLastStamp,mCurrentPage+1);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

        });


        // This listener is used to get the final width of the GridView and then calculate the
        // number of columns and the width of each column. The column width is used to set the
        // height of each view so we get square thumbnails.
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                // The adapter reports zero columns until this has run once, and getCount returns 0
                // until then, so no cells are built before the grid width is known. After setting
                // the column count the listener removes itself.
                if (mAdapter.getNumColumns() == 0) {
                    final int numColumns;

                    switch (mGridCellType){
                        case PrefUtils.VALUE_TYPE_CELL_LARGE:
                            numColumns = 1;
                            break;
                        case PrefUtils.VALUE_TYPE_CELL_MEDIUM:
                            numColumns = 2;
                            break;
                        case PrefUtils.VALUE_TYPE_CELL_SMALL:
                            numColumns = 3;
                            break;
                        default:
                            numColumns = 2;
                    }

                    // Cell height equals the column width, so thumbnails come out square. For
                    // example, a 1080 px grid with two columns and 8 px spacing gives 1080 / 2 - 8
                    // = 532 px.
                    final int columnWidth = (mGridView.getWidth() / numColumns)
                            - mImageThumbSpacing;

                    mAdapter.setNumColumns(numColumns);
                    mAdapter.setItemHeight(columnWidth);

                    LogUtil.d(TAG, "[onCreateView] - numColumns set to " + numColumns);

                    // removeOnGlobalLayoutListener exists from JellyBean on; older releases only
                    // have the deprecated removeGlobalOnLayoutListener.
                    if (Utils.hasJellyBean()) {
                        mGridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        mGridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                }
            }
        });


        LogUtil.d(TAG, "[onCreateView] + END");

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.d(TAG, "[onViewCreated] + BEGIN, savedInstanceState = " + savedInstanceState);

        // After recreation the saved list is restored and no request is sent; the adapter is
        // redrawn only when that list has items.
        if (savedInstanceState != null) {
            mDishList = savedInstanceState.getParcelableArrayList("DISH_LIST");

            if (mDishList != null && !mDishList.isEmpty()) {
                mAdapter.notifyDataSetChanged();
            }
        }else{
            // On a fresh start the stored filter is read again and the first page is requested
            // with stamp 0 and page 0.
            mRequestType = PrefUtils.getFilterType();
            requestDishList(mRequestType, 0,0);
            
            // Checks the spinner state again 100 ms later, once the layout has run, so the spinner
            // follows mRequestCount for the first request.
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkRefreshStatus();
                }
            }, 100);
        }

        LogUtil.d(TAG, "[onViewCreated] + END");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtil.d(TAG, "[onHiddenChanged] hidden = " + hidden);
        // Restores the title on becoming visible, using the same rule as onCreateView; hiding
        // leaves the title as it is.
        if(!hidden){
            if( !TextUtils.isEmpty(mTitle)){
                getActivity().setTitle(mTitle);
            }else{
                getActivity().setTitle(getResources().getString(R.string.tab_dishes).toUpperCase());
            }

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtil.d(TAG, "[setUserVisibleHint] isVisibleToUser = " + isVisibleToUser);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LogUtil.d(TAG, "[onCreateOptionsMenu] + BEGIN");

        // The menu resource follows the data mode. Each of the three resources must define the
        // filter items and the cell items used below, since findItem results are used without a
        // null check.
        if(mDataType == DATA_TYPE_POSTS_MATCH_INGREDIENT){
            inflater.inflate(R.menu.ingredient_search_dish_menu, menu);
        }else if(mDataType == DATA_TYPE_POSTS_MATCH_KEYWORDS){
            inflater.inflate(R.menu.dish_search_result_menu, menu);
        } else{
            inflater.inflate(R.menu.dish_menu, menu);
        }
        mMenu = menu;
        // Menu state mirrors mRequestType: the recipe item is highlighted only for 1 and the
        // menu_item_instgram item only for 2.
        MenuItem recipeMenu = mMenu.findItem(R.id.menu_item_with_recipies);
        if (mRequestType == 1) {
            recipeMenu.setChecked(true);
            recipeMenu.setIcon(R.drawable.ic_show_recipe_highlight);

        } else {
            recipeMenu.setChecked(false);
            recipeMenu.setIcon(R.drawable.ic_show_recipe);

        }
        MenuItem instgramMenu = mMenu.findItem(R.id.menu_item_instgram);
        if (mRequestType == 2) {
            instgramMenu.setChecked(true);
            instgramMenu.setIcon(R.drawable.ic_instagram_green);
        } else {
            instgramMenu.setChecked(false);
            instgramMenu.setIcon(R.drawable.ic_instagram);
        }

        // Checks and highlights the item for the current cell size; a cell type outside the three
        // cases leaves all three unchecked.
        switch (mGridCellType){
            case PrefUtils.VALUE_TYPE_CELL_LARGE:
                mMenu.findItem(R.id.menu_item_cell_single).setChecked(true).setIcon(R.drawable.ic_cell_single_highlight);

                break;
            case PrefUtils.VALUE_TYPE_CELL_MEDIUM:
                mMenu.findItem(R.id.menu_item_cell_double).setChecked(true).setIcon(R.drawable.ic_cell_double_highlight);

                break;
            case PrefUtils.VALUE_TYPE_CELL_SMALL:
                mMenu.findItem(R.id.menu_item_cell_triple).setChecked(true).setIcon(R.drawable.ic_cell_triple_highlight);

                break;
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
        boolean handled = true;

        LogUtil.d(TAG, "[onOptionsItemSelected] item.getTitle = " + item.getTitle() + ", isChecked = " + item.isChecked());

        switch (item.getItemId()) {
            case R.id.menu_item_search:
                LogUtil.d(TAG, "[onOptionsItemSelected] menu_item_search");
                if(mListener != null){
                    mListener.showSearchDishFragment(TAG);
                }
                break;
            case R.id.menu_item_with_recipies:
                LogUtil.d(TAG, "[onOptionsItemSelected] menu_item_with_recipies");
                // The two filter items act as one three-state switch over mRequestType. This item
                // moves 0 to 1, 1 back to 0, and 2 to 1 while unchecking the menu_item_instgram
                // item, so at most one filter is checked.
                MenuItem instgramMenu = mMenu.findItem(R.id.menu_item_instgram);
                if (mRequestType == 0) {
                    mRequestType = 1;
                    item.setChecked(true);
                    item.setIcon(R.drawable.ic_show_recipe_highlight);

                    DaltenoApp.getInstance().sendTrackEvent("ui_action", "2.0_switch_dish_filter", "PostsWithRecipe");
                }
                else if(mRequestType == 1) {
                    mRequestType = 0;
                    item.setChecked(false);
                    item.setIcon(R.drawable.ic_show_recipe);

                    DaltenoApp.getInstance().sendTrackEvent("ui_action", "2.0_switch_dish_filter", "AllPost");
                }
                else if(mRequestType == 2){
                    mRequestType = 1;
                    item.setChecked(true);
                    item.setIcon(R.drawable.ic_show_recipe_highlight);
                    instgramMenu.setChecked(false);
                    instgramMenu.setIcon(R.drawable.ic_instagram);

                    DaltenoApp.getInstance().sendTrackEvent("ui_action", "2.0_switch_dish_filter", "PostsWithRecipe");

                }
                // A filter change reloads from the first page, which replaces the list. It then
                // stores the new filter, so onCreate in later instances starts from it.
                requestDishList(mRequestType, 0,0);
                PrefUtils.setFilterType(mRequestType);

                break;

            case R.id.menu_item_instgram:
                // This item moves 0 to 2, moves 1 to 2 while unchecking the recipe item, and moves
                // 2 back to 0; the reload and save below match the recipe case.
                MenuItem recipeItem = mMenu.findItem(R.id.menu_item_with_recipies);
                if (mRequestType == 0) {
                    mRequestType = 2;
                    item.setChecked(true);
                    item.setIcon(R.drawable.ic_instagram_green);

                    DaltenoApp.getInstance().sendTrackEvent("ui_action", "2.0_switch_dish_filter", "PostsWithRecipe");
                }
                else if(mRequestType == 1) {
                    mRequestType = 2;
                    recipeItem.setChecked(false);
                    recipeItem.setIcon(R.drawable.ic_show_recipe);
                    item.setChecked(true);
                    item.setIcon(R.drawable.ic_instagram_green);

                    DaltenoApp.getInstance().sendTrackEvent("ui_action", "2.0_switch_dish_filter", "PostsWithRecipe");
                }
                else if(mRequestType == 2){
                    mRequestType = 0;
                    item.setChecked(false);
                    item.setIcon(R.drawable.ic_instagram);

                    DaltenoApp.getInstance().sendTrackEvent("ui_action", "2.0_switch_dish_filter", "AllPost");
                }

                requestDishList(mRequestType, 0,0);
                PrefUtils.setFilterType(mRequestType);
                break;
            // The default sits before the cell cases but only catches ids that no case names, so
            // those cases are still reached. Unknown items go to the superclass, and its result is
            // returned.
            default:
                handled = super.onOptionsItemSelected(item);
                break;
            // Each cell item rebuilds the grid through updateGridCell, then checks and highlights
            // itself and clears the other two cell items.
            case R.id.menu_item_cell_single:
                LogUtil.d(TAG, "[onOptionsItemSelected] menu_item_grid_single");
                updateGridCell(PrefUtils.VALUE_TYPE_CELL_LARGE);
                item.setChecked(true);
                item.setIcon(R.drawable.ic_cell_single_highlight);
                mMenu.findItem(R.id.menu_item_cell_double).setChecked(false).setIcon(R.drawable.ic_cell_double);
                mMenu.findItem(R.id.menu_item_cell_triple).setChecked(false).setIcon(R.drawable.ic_cell_triple);

                break;
            case R.id.menu_item_cell_double:
                LogUtil.d(TAG, "[onOptionsItemSelected] menu_item_grid_double");
                updateGridCell(PrefUtils.VALUE_TYPE_CELL_MEDIUM);
                item.setChecked(true);
                item.setIcon(R.drawable.ic_cell_double_highlight);
                mMenu.findItem(R.id.menu_item_cell_single).setChecked(false).setIcon(R.drawable.ic_cell_single);
                mMenu.findItem(R.id.menu_item_cell_triple).setChecked(false).setIcon(R.drawable.ic_cell_triple);

                break;
            case R.id.menu_item_cell_triple:
                LogUtil.d(TAG, "[onOptionsItemSelected] menu_item_grid_triple");
                updateGridCell(PrefUtils.VALUE_TYPE_CELL_SMALL);
                item.setChecked(true);
                item.setIcon(R.drawable.ic_cell_triple_highlight);
                mMenu.findItem(R.id.menu_item_cell_single).setChecked(false).setIcon(R.drawable.ic_cell_single);
                mMenu.findItem(R.id.menu_item_cell_double).setChecked(false).setIcon(R.drawable.ic_cell_double);

                break;
        }
        return handled;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtil.d(TAG, "[onSaveInstanceState] + BEGIN");

        // Only the dish list is saved; onViewCreated uses its presence to skip the first request.
        outState.putParcelableArrayList("DISH_LIST", mDishList);

        super.onSaveInstanceState(outState);

        LogUtil.d(TAG, "[onSaveInstanceState] + END");
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        LogUtil.d(TAG, "[onItemClick] position = " + position + ", id = " + id);

        Intent intent = new Intent(getActivity(), DishProfileActivity.class);
        // The id is checked against the list bounds before use; getItemId() returns the adapter
        // position. On JellyBean and later the scale-up animation grows from the tapped cell.
        if( (int)id >=0 && (int)id < mDishList.size()){
            Dish dish = mDishList.get((int)id);
            intent.putExtra(DishProfileActivity.EXTRA_DATA, dish);

            // On JellyBean and later the activity itself starts the profile with a scale-up
            // animation, so the result goes to the activity's onActivityResult. The older path
            // starts it from the fragment.
            if (Utils.hasJellyBean()) {
                ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                getActivity().startActivityForResult(intent,REQ_DISH_PROFILE_FROM_DISH_MAIN, options.toBundle());
            }else{
                startActivityForResult(intent,REQ_DISH_PROFILE_FROM_DISH_MAIN);
            }
        }else{
            LogUtil.e(TAG, "[onItemClick] index error");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {

        }
    }

    @Override
    public void onRefresh() {
        LogUtil.d(TAG, "[onRefresh] + BEGIN");
        // Reloads only when the layout really is refreshing; the reload replaces the list from
        // page 0.
        boolean isRefreshing = mSwipeRefreshLayout.isRefreshing();
        LogUtil.d(TAG, "[onRefresh] isRefreshing " + isRefreshing);
        if (isRefreshing) {
            requestDishList(mRequestType, 0, 0);
        }
        LogUtil.d(TAG, "[onRefresh] + END");
    }

    @Override
    public void onClickExistTopic(Dish dish, final Collection collection) {
        // Adds the dish to an existing collection on the server. On success, the returned
        // collection replaces its cached copy in DataManager and the returned dish replaces the
        // one in the grid.
        TopicDataGetter.saveCollectionPost(dish, collection, new RequestSender.ResponseListener<CollectionDishRsp>() {
            @Override
            public void onResponse(CollectionDishRsp response) {
                LogUtil.d(TAG, "[onResponse] response = " + response);
                Collection rspCollection = response.getCollection();
                DataManager.getInstance().updateMyCollections(rspCollection);

                Dish responseDish = response.getDish();
                updateDishListItem(responseDish);

            }
        });

    }

    @Override
    public void onClickNewTopic(Dish dish) {
        // Opens the edit dialog for the dish with a null collection, on the child fragment
        // manager.
        EditTopicDialogFragment fragment = EditTopicDialogFragment.newInstance(dish,null);
        fragment.show(getChildFragmentManager(), EditTopicDialogFragment.FRAGMENT_TAG);

    }

    @Override
    public void onEditDone(int mode, Dish dish, final Collection collection) {
        // MODE_ADD creates a collection containing the dish and updates the grid item. MODE_DELETE
        // deletes the given collection from the server and the local cache.
        if( mode == MODE_ADD ){
            TopicDataGetter.createNewCollection(dish, collection, new RequestSender.ResponseListener<CollectionDishRsp>() {
                @Override
                public void onResponse(CollectionDishRsp response) {
                    LogUtil.d(TAG, "[onResponse] response = " + response);
                    Collection rspCollection = response.getCollection();
                    // A created collection is added to the cache, whereas onClickExistTopic
                    // updates an existing one.
                    DataManager.getInstance().addMyCollections(rspCollection);

                    Dish responseDish = response.getDish();
                    updateDishListItem(responseDish);
                }
            });
        }else if(mode == MODE_DELETE){
            TopicDataGetter.removeCollection(collection.getId(), new RequestSender.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    LogUtil.d(TAG, "[onResponse] response = " + response);

                    // Only the cached collections change here; the dish list is not touched.
                    DataManager.getInstance().removeMyCollections(collection);
                }
            });
        }

    }

    /**
     * Replaces the first dish whose id matches the given one, ignoring case, and redraws the grid.
     * Nothing happens when the list is null or empty, the dish is null, or no id matches. Each
     * dish in the list needs a non-null id, as oriDish.getId() is dereferenced.
     */
    public void updateDishListItem(Dish updateDish){
        if( mDishList != null && !mDishList.isEmpty() && updateDish != null){
            LogUtil.d(TAG, "[updateDishListItem] updateDish id = " + updateDish.getId() );
            for( int i = 0; i < mDishList.size(); i++){
                Dish oriDish = mDishList.get(i);
                LogUtil.d(TAG, "[updateDishListItem] oriDish id = " + oriDish.getId() );
                if( oriDish.getId().equalsIgnoreCase(updateDish.getId())){
                    mDishList.set(i, updateDish);
                    mAdapter.notifyDataSetChanged();
                    break;
                }
            }


        }
    }

    /**
     * The adapter that backs the GridView. The layout of each item depends on the current grid cell type.
     */
    private class ImageAdapter extends BaseAdapter {

        private final Context mContext;
        /**
         * Height of every cell in pixels, 0 until setItemHeight runs.
         */
        private int mItemHeight = 0;
        /**
         * 0 until the first layout pass; getCount treats 0 as not ready.
         */
        private int mNumColumns = 0;
        private RelativeLayout.LayoutParams mImageViewLayoutParams;

        /**
         * Cells start with full-height layout params; setItemHeight replaces them with the
         * computed column height.
         */
        public ImageAdapter(Context context) {
            mContext = context;

            mImageViewLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {
            // If columns have yet to be determined, return no items
            if (getNumColumns() == 0) {
                return 0;
            }

            // Reads the fragment's mDishList directly, so a changed list shows only after
            // notifyDataSetChanged.
            if( mDishList != null && !mDishList.isEmpty()) {
                return mDishList.size();
            }


            return 0;
        }

        @Override
        public Object getItem(int position) {
            return mDishList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, which onItemClick uses as an index into mDishList.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Three view types, one per cell size. The Adapter contract needs getItemViewType to
            // return a value from 0 to getViewTypeCount() - 1, so the cell type constants must lie
            // in that range.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            // Every position returns the current cell type, so recycled cells built for another
            // size are kept apart from the new layout.
            return mGridCellType;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup container) {
            GridItemHolder holder = null;
            // A new cell inflates the layout for the current cell type; types outside the three
            // known ones fall back to the small layout.
            if (convertView == null && mInflater != null) { // if it's not recycled, instantiate and initialize
                holder = new GridItemHolder();
                switch (getItemViewType(position)) {
                    case PrefUtils.VALUE_TYPE_CELL_LARGE:
                        convertView = mInflater.inflate(R.layout.dishes_grid_item_large, container, false);
                        holder.container = (CardView)convertView.findViewById(R.id.dishes_grid_item_large);
                        holder.imageView = (RecyclingImageView)convertView.findViewById(R.id.grid_item_image);
                        holder.name = (TextView)convertView.findViewById(R.id.grid_item_text);
                        holder.pick = (TextView)convertView.findViewById(R.id.grid_item_pick);

                        break;
                    case PrefUtils.VALUE_TYPE_CELL_MEDIUM:
                        convertView = mInflater.inflate(R.layout.dishes_grid_item_medium, container, false);
                        holder.container = (CardView)convertView.findViewById(R.id.dishes_grid_item_medium);
                        holder.imageView = (RecyclingImageView)convertView.findViewById(R.id.grid_item_image);
                        holder.name = (TextView)convertView.findViewById(R.id.grid_item_text);
                        break;
                    case PrefUtils.VALUE_TYPE_CELL_SMALL:
                        convertView = mInflater.inflate(R.layout.dishes_grid_item_small, container, false);
                        holder.container = (CardView)convertView.findViewById(R.id.dishes_grid_item_small);
                        holder.imageView = (RecyclingImageView)convertView.findViewById(R.id.grid_item_image);
                        break;
                    default:
                        convertView = mInflater.inflate(R.layout.dishes_grid_item_small, container, false);
                        holder.container = (CardView)convertView.findViewById(R.id.dishes_grid_item_small);
                        holder.imageView = (RecyclingImageView)convertView.findViewById(R.id.grid_item_image);
                        break;
                }

                // The holder is stored as the tag so recycled cells skip the findViewById calls,
                // and every new cell starts with the current shared layout params.
                convertView.setTag(holder);
                holder.container.setLayoutParams(mImageViewLayoutParams);
            } else { // Otherwise re-use the converted view
                holder = (GridItemHolder)convertView.getTag();
            }
            if( holder != null) {
                // Check the height matches our calculated column width
                if (holder.container != null && holder.container.getLayoutParams().height != mItemHeight) {
                    holder.container.setLayoutParams(mImageViewLayoutParams);
                }

                // imageUrl stays empty for a cell type outside the three cases, and then no image
                // is loaded.
                String imageUrl = "";
                switch (getItemViewType(position)) {
                    case PrefUtils.VALUE_TYPE_CELL_LARGE:
                        if (holder.name != null) {
                            holder.name.setText(mDishList.get(position).getName());
                        }
                        if( holder.pick != null){
                            // Large cells show a pick button. Its icon and tag follow
                            // DataManager.isDishPicked, and its text is the dish's pick count.
                            if(DataManager.getInstance().isDishPicked(mDishList.get(position))){
                                holder.pick.setTag(PICKED_STATUS_YES);
                                holder.pick.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.ic_menu_picked_round,0);
                            }else{
                                holder.pick.setTag(PICKED_STATUS_NO);
                                holder.pick.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_add_round, 0);
                            }
                            // A new listener is set on every bind, so the captured position
                            // matches the dish now shown in a recycled cell.
                            holder.pick.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // A picked dish is removed from its collection on the server,
                                    // and the response updates the cached collection and the dish
                                    // in the grid; an unpicked dish opens the add dialog.
                                    if(v.getTag().equals(PICKED_STATUS_YES)){
                                        TopicDataGetter.removeCollectionPost(mDishList.get(position), new RequestSender.ResponseListener<CollectionDishRsp>() {
                                            @Override
                                            public void onResponse(CollectionDishRsp response) {
                                                LogUtil.d(TAG, "[onResponse] response = " + response);
                                                Collection rspCollection = response.getCollection();
                                                DataManager.getInstance().updateMyCollections(rspCollection);

                                                Dish responseDish = response.getDish();
                                                updateDishListItem(responseDish);
                                            }
                                        });
                                    }else{
                                        showAddToDialog(mDishList.get(position));
                                    }
                                }
                            });
                            holder.pick.setText(String.valueOf(mDishList.get(position).getPickCount()));
                        }
                        // Each size asks ApiUtils for a different preset image URL: L for large, M
                        // for medium, S for small.
                        imageUrl = ApiUtils.getPresetImageUrl(mDishList.get(position).getiUrl(), "L");
                        break;
                    case PrefUtils.VALUE_TYPE_CELL_MEDIUM:
                        if (holder.name != null) {
                            holder.name.setText(mDishList.get(position).getName());
                        }
                        imageUrl = ApiUtils.getPresetImageUrl(mDishList.get(position).getiUrl(), "M");
                        break;
                    case PrefUtils.VALUE_TYPE_CELL_SMALL:
                        imageUrl = ApiUtils.getPresetImageUrl(mDishList.get(position).getiUrl(), "S");
                        break;
                }

                if (!TextUtils.isEmpty(imageUrl) && holder.imageView != null) {
                    // Load the image asynchronously into the ImageView
                    ImageLoaderMgr.getInstance().getDishImageFetcher().loadImage(imageUrl, holder.imageView);
                }
            }
            return convertView;
        }

        /**
         * Sets the item height. Useful for when we know the column width so the height can be set
         * to match.
         */
        public void setItemHeight(int height) {
            // Returns early for an unchanged height, so repeated calls cause no redraw. Otherwise
            // it builds new layout params, which getView compares against each cell's height,
            // passes the new size to the image fetcher and redraws.
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            mImageViewLayoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, mItemHeight);
            ImageLoaderMgr.getInstance().getDishImageFetcher().setImageSize(height);

            notifyDataSetChanged();
        }

        /**
         * Only stores the count; the GridView's own column count is set separately by the caller.
         */
        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }
    }

    /**
     * Reloads the first page with the current filter, replacing the list.
     */
    public void refreshPage(){
        requestDishList(mRequestType, 0, 0);
    }

    /**
     * Sends one page request for the current data mode. A timeStamp of 0 means a first page, and
     * the response replaces mDishList; any other stamp appends to the existing list, as load-more
     * does. The default mode pages by timeStamp, while ingredient and keyword modes pass page.
     * Both the response and the error path lower mRequestCount and recheck the spinner.
     */
    public void requestDishList(int filterType, final int timeStamp, int page){
        LogUtil.d(TAG, "[requestDishList] + BEGIN, filterType = "+filterType+", timeStamp = "+timeStamp + ", page = "+page);

        isSearchKeywords = false;
        // Recorded before the reply arrives, so load-more computes the next page from the last
        // request sent.
        mCurrentPage = page;

        RequestSender.ResponseListener<DishRsp> mRspListener = new RequestSender.ResponseListener<DishRsp>() {
            @Override
            public void onResponse(DishRsp response) {
                mProgress.setVisibility(View.GONE);
                mRequestCount--;
                checkRefreshStatus();

                LogUtil.d(TAG, "[parseDishListResponse] has data");
                // With a stamp and an existing list, the new dishes are appended and a null page
                // is skipped. Otherwise the response list replaces mDishList, which can leave it
                // null.
                if( timeStamp != 0 && mDishList != null) {
                    if (response.getData() != null) {
                        mDishList.addAll(response.getData());
                    }
                }else {
                    mDishList = response.getData();
                }

                if( mDishList != null ){
                    LogUtil.i(TAG, "[parseDishListResponse] mDishList.size = " + mDishList.size() );
                }

                LogUtil.d(TAG, "[parseDishListResponse] has hasMore");
                mHasMore = response.isHasMore();
                LogUtil.i(TAG, "[parseDishListResponse] hasMore = " + mHasMore);

                LogUtil.d(TAG, "[parseDishListResponse] has stamp");
                // The stamp from this response is what the next load-more sends.
                mLastStamp = response.getStamp();
                LogUtil.i(TAG, "[parseDishListResponse] stamp = " + mLastStamp);

                // The footer and its spinner are shown only while the server reports more pages.
                if( response.isHasMore()) {
                    mGridFooter.setVisibility(View.VISIBLE);
                    mProgressView.setVisibility(View.VISIBLE);
                }else{
                    mGridFooter.setVisibility(View.GONE);
                    mProgressView.setVisibility(View.GONE);
                }

                // A replaced list is always redrawn, even when empty, as the adapter reads mDishList.
                if( timeStamp == 0 || mDishList != null && !mDishList.isEmpty() ) {
                    mAdapter.notifyDataSetChanged();
                }

                // The no-result dialog appears only for a keyword search with filter 2 that leaves
                // the list null or empty.
                if(mRequestType == 2 && isSearchKeywords && CollectionUtil.isNullOrEmpty(mDishList) ){
                    showEmptyResultDialog(false);
                }

            }

            @Override
            public void onError(Exception e) {
                super.onError(e);

                // A failed request leaves mDishList, the footer and the stamp unchanged; it only
                // hides the progress bar and lowers the pending count.
                mProgress.setVisibility(View.GONE);
                mRequestCount--;
                checkRefreshStatus();

                // Same condition as on success, but the dialog gets the error title.
                if(mRequestType == 2 && isSearchKeywords && CollectionUtil.isNullOrEmpty(mDishList) ){
                    showEmptyResultDialog(true);
                }

            }
        };

        // Every request raises the pending count, but only first-page requests (stamp 0) show the
        // swipe spinner at once. The spinner stays on until every response or error has
        // decremented it back to 0.
        mRequestCount++;
        if( timeStamp == 0){
            checkRefreshStatus();
        }

        // Picks the getter by data mode. Only keyword mode shows the central progress bar and sets
        // isSearchKeywords, which the listener reads when the reply arrives.
        if (mDataType == DATA_TYPE_DISH_DEFAULT) {
            DishDataGetter.getDefaultDishList(filterType, timeStamp, mRspListener);
        } else if (mDataType == DATA_TYPE_POSTS_MATCH_INGREDIENT) {
            DishDataGetter.getPostsMatchIngredients(filterType, mIngredientIds, page, mRspListener);
        }else if (mDataType == DATA_TYPE_POSTS_MATCH_KEYWORDS) {
            mProgress.setVisibility(View.VISIBLE);
            isSearchKeywords = true;
            DishDataGetter.getPostsMatchKeyword(filterType, mKeyword, page, mSearchType, mRspListener);
        }

        // Starts the footer spinner animation on every request; whether it is visible is set by
        // the response.
        mProgressView.start();
    }

    /**
     * Mirrors mRequestCount on the swipe spinner: on while any request is pending, off at 0. The
     * isRefreshing checks skip calls when the spinner already has the wanted state. For example,
     * with two requests in flight the spinner stays on until the second reply brings the count
     * from 1 to 0.
     */
    protected void checkRefreshStatus() {
        LogUtil.d(TAG, "[checkRefreshStatus] mRequestCount = " + mRequestCount);
        if( mRequestCount > 0 ){
            if( !mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
        }else{
            if( mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void showEmptyResultDialog(boolean isError){
        // A reply that comes after the user left the results has no activity to show it on.
        if (getActivity() == null) {
            return;
        }
        // The message fits a keyword search with filter 2, the only case in which this dialog is
        // shown.
        String noResultMessage = "Sorry, there are no Instagram results, try a different hashtag word or search under Recipes. Good luck!";
        new AlertDialog.Builder(getActivity())
                .setTitle(isError ? "Error" : "No Result")
                .setMessage(noResultMessage)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Confirming also pops the back stack, leaving the empty results screen.
                        getFragmentManager().popBackStack();
                    }

                })
                .show();


    }

    /**
     * Applies a new cell size at once, without waiting for a layout pass. It sets the GridView and
     * adapter column counts, recomputes the square cell height and stores the type. A type outside
     * the three known ones gets three columns here, while the initial layout listener uses two.
     */
    private void updateGridCell(int cellType){
        mGridCellType = cellType;

        // Calculate the column width and number of columns in the grid
        final int numColumns;
        final int columnWidth;

        switch (cellType){
            case PrefUtils.VALUE_TYPE_CELL_LARGE:
                numColumns = 1;
                DaltenoApp.getInstance().sendTrackEvent("ui_action", "2.0_switch_dish_cell_style", "Large");
                break;
            case PrefUtils.VALUE_TYPE_CELL_MEDIUM:
                numColumns = 2;
                DaltenoApp.getInstance().sendTrackEvent("ui_action", "2.0_switch_dish_cell_style", "Medium");
                break;
            case PrefUtils.VALUE_TYPE_CELL_SMALL:
                numColumns = 3;
                DaltenoApp.getInstance().sendTrackEvent("ui_action", "2.0_switch_dish_cell_style", "Small");
                break;
            default:
                numColumns = 3;
                DaltenoApp.getInstance().sendTrackEvent("ui_action", "2.0_switch_dish_cell_style", "Small");

        }

        // For example, a 1080 px grid with three columns and 8 px spacing gives 360 - 8 = 352 px.
        // mGridCellType is already set, so when the height changes the redraw from setItemHeight
        // builds cells of the new type.
        columnWidth = (mGridView.getWidth() / numColumns) - mImageThumbSpacing;

        mGridView.setNumColumns(numColumns);
        mAdapter.setNumColumns(numColumns);
        mAdapter.setItemHeight(columnWidth);
        PrefUtils.saveCellType(cellType);

    }

    /**
     * Opens the add-to-collection dialog for the dish. If the cached collection list is empty, it
     * first fetches collections with getMyCollection and caches them. It shows the dialog only if
     * the activity is still present and not finishing.
     */
    private void showAddToDialog(final Dish dish) {
        if (DataManager.getInstance().getMyCollections().isEmpty()) {
            TopicDataGetter.getMyCollection(new RequestSender.ResponseListener<CollectionRsp>() {
                @Override
                public void onResponse(CollectionRsp response) {
                    DataManager.getInstance().setMyCollections(response.getData());
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        AddTopicDialogFragment fragment = AddTopicDialogFragment.newInstance(dish, response.getData());
                        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                        // The dialog is added in an async callback that may run after the state
                        // was saved, so commitAllowingStateLoss is used; show would throw in that
                        // case.
                        transaction.add(fragment, AddTopicDialogFragment.FRAGMENT_TAG).commitAllowingStateLoss();

                    }
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                }
            });
        } else {
            // With cached collections the dialog opens at once with that list.
            AddTopicDialogFragment fragment = AddTopicDialogFragment.newInstance(dish, DataManager.getInstance().getMyCollections());
            fragment.show(getChildFragmentManager(), AddTopicDialogFragment.FRAGMENT_TAG);
        }

    }
}
