/*
 * Lets the user search dishes by name or by hashtag. A radio group switches between the two modes,
 * and each mode has its own list and adapter. Typing, keyboard actions and mode switches all post
 * a delayed message to a handler, and each new message of the same kind cancels the pending one,
 * so only the last query in a 200 ms window goes out. The handler calls
 * SearchDataGetter.searchDish with the mode code and one shared response listener. That listener
 * parses the "data" array into SearchDish rows and gives them to the adapter of whichever mode
 * mSearchType holds when the response arrives. Tapping a row hides the keyboard and passes the
 * dish name and mode to mListener.
 */
package com.dalteno.android.ui.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalteno.android.DaltenoApp;
import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.data.SearchDish;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.SearchDataGetter;
import com.dalteno.android.ui.BaseFragment;
import com.dalteno.android.ui.widget.RecyclingImageView;
import com.dalteno.android.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchDishFragment extends BaseFragment {

    public static final String TAG = SearchDishFragment.class.getSimpleName();

    /**
     * Argument key for the tab name; onCreate reads it and item clicks pass it back with the
     * chosen dish.
     */
    public static final  String KEY_TAB_NAME = "tabName";
    /**
     * Message codes for the handler; each mode has its own code so a pending name query and a
     * pending tag query can be cancelled independently.
     */
    private static final int    MSG_SEARCH_DISH_BY_NAME = 8001;
    private static final int    MSG_SEARCH_DISH_BY_TAG  = 8002;

    /**
     * These values serve as the mode flag, as the code passed to searchDish, as the type passed to
     * the listener and as the adapter's view type.
     */
    public static final  int SEARCH_TYPE_BY_NAME = 1;
    public static final  int SEARCH_TYPE_BY_TAG  = 2;
    /**
     * Read when a search message is posted and again when a response arrives, so switching modes
     * between the two changes which list gets the result.
     */
    private int              mSearchType         = SEARCH_TYPE_BY_NAME;
    private String           mTabName;
    /**
     * Holds the rows from the latest parsed response; each response replaces it with a new list
     * rather than clearing it.
     */
    private ArrayList<SearchDish> mSearchDishList = new ArrayList<>();

    private EditText        mSearchBox;
    private RadioGroup      mRadioGroup;
    private RadioButton     mRadioNameBtn;
    private RadioButton     mRadioTagBtn;
    private ListView        mNameListView;
    private ListView        mTagListView;
    private Toolbar         mToolbar;
    private SearchAdapter   mSearchNameAdapter;
    private SearchAdapter   mSearchTagAdapter;
    private View            mEmptyView;
    private UiHandler       mUiHandler = new UiHandler(this);

    /**
     * The tab name goes into the arguments Bundle, which Android restores with the fragment,
     * rather than into a field.
     */
    public static SearchDishFragment newInstance(String tabName) {
        SearchDishFragment fragment = new SearchDishFragment();
        Bundle args = new Bundle();
        args.putString(KEY_TAB_NAME, tabName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtil.d(TAG, "[onCreate] + BEGIN");
        // Needed for onOptionsItemSelected to receive the home item handled below.
        setHasOptionsMenu(true);
        // When the fragment was built without newInstance there are no arguments and mTabName
        // stays null.
        if (getArguments() != null) {
            mTabName = getArguments().getString(KEY_TAB_NAME);
        }
        LogUtil.d(TAG, "[onCreate] + END");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_dish, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LogUtil.d(TAG, "[onViewCreated] + BEGIN");
        getActivity().setTitle("SEARCH");

        mSearchBox = (EditText) view.findViewById(R.id.search_bar_edit_text);
        // The listener returns true for every action id, so the box consumes all editor actions,
        // including ones that start no search.
        mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_SEARCH:
                    case EditorInfo.IME_ACTION_DONE:
                        hideSoftInput();
                        if (mSearchType == SEARCH_TYPE_BY_NAME) {
                            // The editor action posts the same debounced message as typing does,
                            // so pressing search right after a keystroke replaces the pending
                            // message and only one request goes out.
                            sendSearchByNameMsg(v.getEditableText().toString());
                        } else {
                            sendSearchByTagMsg(v.getEditableText().toString());
                        }
                        break;
                }
                return true;
            }
        });
        mSearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Every change, including clearing the box, posts a search, so an empty string is
                // sent as a query too.
                if (mSearchType == SEARCH_TYPE_BY_NAME) {
                    sendSearchByNameMsg(s.toString());
                } else {
                    sendSearchByTagMsg(s.toString());
                }
            }
        });

        final TextView mSearchHint = (TextView) view.findViewById(R.id.search_bar_hint_text);
        // The hint text shows for 300 ms and is then swapped for the editable search box.
        mSearchHint.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSearchHint.setVisibility(View.GONE);
                mSearchBox.setVisibility(View.VISIBLE);
            }
        }, 300);

        mRadioGroup = (RadioGroup) view.findViewById(R.id.search_dish_radio_group);
        // The buttons and list views used here are read when the callback fires; they are assigned
        // further down in this method.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.search_dish_radio_name:
                        // Cancels the other mode's pending query so it does not fire after the
                        // switch; the current text is then searched again in the new mode.
                        mUiHandler.removeMessages(MSG_SEARCH_DISH_BY_TAG);
                        hideSoftInput();
                        mSearchType = SEARCH_TYPE_BY_NAME;
                        mRadioNameBtn.setSelected(true);
                        // The green drawable at the bottom marks the active tab and is removed
                        // from the other one.
                        mRadioNameBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.baseline_green);
                        mRadioTagBtn.setSelected(false);
                        mRadioTagBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        mNameListView.setVisibility(View.VISIBLE);
                        mTagListView.setVisibility(View.GONE);
                        sendSearchByNameMsg(mSearchBox.getEditableText().toString());
                        DaltenoApp.getInstance().sendTrackScreen("Search_Dish");
                        break;
                    case R.id.search_dish_radio_hashtags:
                        mUiHandler.removeMessages(MSG_SEARCH_DISH_BY_NAME);
                        hideSoftInput();
                        mSearchType = SEARCH_TYPE_BY_TAG;
                        mRadioNameBtn.setSelected(false);
                        mRadioNameBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        mRadioTagBtn.setSelected(true);
                        mRadioTagBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.baseline_green);
                        mNameListView.setVisibility(View.GONE);
                        mTagListView.setVisibility(View.VISIBLE);
                        sendSearchByTagMsg(mSearchBox.getEditableText().toString());
                        DaltenoApp.getInstance().sendTrackScreen("Search_Hashtag");
                        break;
                }
            }
        });

        mRadioNameBtn = (RadioButton) view.findViewById(R.id.search_dish_radio_name);
        mRadioTagBtn = (RadioButton) view.findViewById(R.id.search_dish_radio_hashtags);
        mRadioNameBtn.setSelected(true);
        // The first search runs in name mode with whatever text the box holds. It is handled only
        // after the 200 ms delay.
        sendSearchByNameMsg(mSearchBox.getEditableText().toString());
        DaltenoApp.getInstance().sendTrackScreen("Search_Dish");

        mNameListView = (ListView) view.findViewById(R.id.search_dish_list_name);
        mTagListView = (ListView) view.findViewById(R.id.search_dish_list_hashtag);
        mEmptyView = view.findViewById(R.id.search_dish_list_empty);
        // Each adapter keeps its mode so getView knows whether to show a cover image.
        mSearchNameAdapter = new SearchAdapter(SEARCH_TYPE_BY_NAME);
        mSearchTagAdapter = new SearchAdapter(SEARCH_TYPE_BY_TAG);

        mNameListView.setAdapter(mSearchNameAdapter);
        mTagListView.setAdapter(mSearchTagAdapter);
        mNameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideSoftInput();
                // getItem returns null for a position out of range, and the check below then skips
                // the listener call.
                SearchDish item = (SearchDish) mSearchNameAdapter.getItem(position);
                // mListener belongs to BaseFragment; when it is unset a tap only hides the
                // keyboard.
                if (mListener != null && item != null) {
                    mListener.showSearchDishResult(mTabName, item.getDishName(), SEARCH_TYPE_BY_NAME);
                    DaltenoApp.getInstance().sendTrackScreen("DishList_FromSearchingDish");
                }
            }
        });
        mNameListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change, such as the start of a drag, hides the keyboard.
                hideSoftInput();
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        mTagListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                hideSoftInput();
                SearchDish item = (SearchDish) mSearchTagAdapter.getItem(position);
                if (mListener != null && item != null) {
                    mListener.showSearchDishResult(mTabName, item.getDishName(), SEARCH_TYPE_BY_TAG);
                    DaltenoApp.getInstance().sendTrackScreen("DishList_FromSearchingTag");
                }
            }
        });
        mTagListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                hideSoftInput();
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        LogUtil.d(TAG, "[onViewCreated] + END");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        LogUtil.d(TAG, "[onCreateOptionsMenu]");

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        LogUtil.d(TAG, "[onPrepareOptionsMenu]");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtil.i(TAG, "[onOptionsItemSelected] item = " + item);

        switch (item.getItemId()) {
            // Both home ids pop the back stack, and the result of super is still returned
            // afterwards.
            case android.R.id.home:
            case R.id.home:
                LogUtil.d(TAG, "[onOptionsItemSelected] menu_item_home");
                getFragmentManager().popBackStack();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtil.d(TAG, "[onHiddenChanged] hidden = " + hidden);
        if (!hidden) {
            // onViewCreated sets the title only once, so showing a hidden fragment again reapplies
            // it from the resource in upper case.
            getActivity().setTitle(getResources().getString(R.string.search_title).toUpperCase());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtil.d(TAG, "[setUserVisibleHint] isVisibleToUser = " + isVisibleToUser);
    }

    private void hideSoftInput() {
        // Uses the search box's window token, so it needs mSearchBox assigned and the fragment
        // attached to an activity.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
    }

    private void sendSearchByNameMsg(String s) {
        // This is the debounce. For example, if "s", "so" and "sou" are typed 100 ms apart, each
        // call removes the previous message, so only "sou" is searched, 200 ms after the last key.
        mUiHandler.removeMessages(MSG_SEARCH_DISH_BY_NAME);
        mUiHandler.sendMessageDelayed(mUiHandler.obtainMessage(MSG_SEARCH_DISH_BY_NAME, s), 200);
    }

    private void sendSearchByTagMsg(String s) {
        mUiHandler.removeMessages(MSG_SEARCH_DISH_BY_TAG);
        mUiHandler.sendMessageDelayed(mUiHandler.obtainMessage(MSG_SEARCH_DISH_BY_TAG, s), 200);
    }

    /**
     * Name searches pass SEARCH_TYPE_BY_NAME to searchDish as the mode code.
     */
    public void searchDishByName(String s) {
        // The result arrives at mRspListener, which both modes share.
        SearchDataGetter.searchDish(s, SEARCH_TYPE_BY_NAME, mRspListener);
    }

    /**
     * Hashtag searches pass SEARCH_TYPE_BY_TAG to searchDish as the mode code.
     */
    public void searchDishByTag(String s) {
        SearchDataGetter.searchDish(s, SEARCH_TYPE_BY_TAG, mRspListener);
    }

    /**
     * Backs one list; the fragment holds two instances, one per mode.
     */
    private class SearchAdapter extends BaseAdapter {

        private ArrayList<SearchDish> mData    = new ArrayList<>();
        private int                   searchType;

        public SearchAdapter(int type) {
            searchType = type;
        }

        /**
         * Stores the caller's list by reference without copying it; the caller must call
         * notifyDataSetChanged afterwards, as onResponse does.
         */
        public void setData(ArrayList<SearchDish> data) {
            mData = data;
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the list view shows its empty view.
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData == null || position < 0 || position >= mData.size() ? null : mData.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            // Returns the adapter's mode code, 1 or 2, for every position.
            return searchType;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogUtil.i(TAG, "[getView] position = " + position + ", viewType = " + getItemViewType(position));
            SearchDishHolder holder;
            // Inflates a row and looks up its children only when there is no recycled view, then
            // keeps them in a holder on the row's tag for later reuse.
            if (convertView == null) {
                holder = new SearchDishHolder();
                convertView = mInflater.inflate(R.layout.search_dish_list_item, parent, false);
                holder.imageView = (RecyclingImageView) convertView.findViewById(R.id.search_dish_list_item_image);
                holder.name = (TextView) convertView.findViewById(R.id.search_dish_list_item_text);
                holder.count = (TextView) convertView.findViewById(R.id.search_dish_list_item_count);
                convertView.setTag(holder);
            } else {
                holder = (SearchDishHolder) convertView.getTag();
            }
            if (holder.name != null) {
                // The position comes from the list view and lies within getCount, so get does not
                // go out of range.
                holder.name.setText(mData.get(position).getDishName());
            }
            if (holder.count != null) {
                holder.count.setText(String.valueOf(mData.get(position).getDishCount()));
            }


            // Name rows load a cover image through the shared dish image fetcher, and tag rows
            // hide the image view. Visibility is set on every call because a recycled row may come
            // from either branch.
            if (searchType == SEARCH_TYPE_BY_NAME) {
                holder.imageView.setVisibility(View.VISIBLE);
                String coverUrl = mData.get(position).getiUrl();
                LogUtil.d(TAG, "[getView] cover Url = " + coverUrl);
                ImageLoaderMgr.getInstance().getDishImageFetcher().loadImage(coverUrl, holder.imageView);
            } else {
                holder.imageView.setVisibility(View.GONE);
            }
            return convertView;
        }

    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep the fragment alive.
     */
    private static class UiHandler extends Handler {
        private WeakReference<SearchDishFragment> mRef;

        public UiHandler(SearchDishFragment fragment) {
            mRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {

            SearchDishFragment fragment = mRef.get();
            // Drops the message once the fragment has been collected or is being removed, so no
            // search starts for a closing screen.
            if(fragment==null||fragment.isRemoving()){
                return;
            }
            switch (msg.what) {
                case MSG_SEARCH_DISH_BY_NAME:
                    LogUtil.d(TAG, "[handleMessage] is MSG_SEARCH_DISH_BY_NAME");
                    // msg.obj is the query string given to obtainMessage in sendSearchByNameMsg or
                    // sendSearchByTagMsg.
                    fragment.searchDishByName(msg.obj.toString());
                    break;
                case MSG_SEARCH_DISH_BY_TAG:
                    LogUtil.d(TAG, "[handleMessage] is MSG_SEARCH_DISH_BY_TAG");
                    fragment.searchDishByTag(msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    }

    public static class SearchDishHolder {
        public RecyclingImageView imageView;
        public TextView          name;
        public TextView          count;
        public RelativeLayout    container;
    }

    /**
     * Shared by both modes; the target list is chosen from mSearchType when the response arrives.
     */
    private RequestSender.ResponseListener<JSONObject> mRspListener = new RequestSender.ResponseListener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // When "data" is missing or not an array, optJSONArray returns null and both lists
            // keep their current rows.
            JSONArray jsonArray = response.optJSONArray("data");
            if (jsonArray != null) {
                int size = jsonArray.length();
                // Each response fills a new list, so the adapter of the other mode keeps its own.
                mSearchDishList = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    JSONObject obj = jsonArray.optJSONObject(i);
                    SearchDish searchDish = new SearchDish();
                    // optString gives an empty string and optInt gives 0 for a missing key, so
                    // {"dishName":"Ramen"} yields a row with count 0 and an empty image URL.
                    searchDish.setDishName(obj.optString("dishName"));
                    searchDish.setDishCount(obj.optInt("dishCount"));
                    searchDish.setiUrl(obj.optString("iUrl"));
                    mSearchDishList.add(searchDish);
                    LogUtil.d(TAG, "[onResponse] i = " + i + ", searchDish = " + searchDish);
                }
                LogUtil.i(TAG, "[onResponse] mSearchDishList.size = " + mSearchDishList.size());
                // Both lists share one empty view, which the list view shows whenever its adapter
                // count is 0.
                mNameListView.setEmptyView(mEmptyView);
                mTagListView.setEmptyView(mEmptyView);
                // An empty result empties the current mode's list, which then shows the empty view.
                if (mSearchDishList != null) {
                    // Picks the list from the mode current when the response arrives, not the mode
                    // of the request, and makes that list visible.
                    if (mSearchType == SEARCH_TYPE_BY_NAME) {
                        mNameListView.setVisibility(View.VISIBLE);
                        mTagListView.setVisibility(View.GONE);
                        mSearchNameAdapter.setData(mSearchDishList);
                        mSearchNameAdapter.notifyDataSetChanged();
                    } else {
                        mNameListView.setVisibility(View.GONE);
                        mTagListView.setVisibility(View.VISIBLE);
                        mSearchTagAdapter.setData(mSearchDishList);
                        mSearchTagAdapter.notifyDataSetChanged();
                    }
                }
            }

        }

        @Override
        public void onError(Exception e) {
            // Error handling is left to the default in RequestSender.ResponseListener; the lists
            // keep their current rows.
            super.onError(e);
        }
    };
}
