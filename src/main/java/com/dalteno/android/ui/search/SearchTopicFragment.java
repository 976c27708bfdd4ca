/*
 * Shows a search box whose edits trigger collection searches and lists the matching collections,
 * and tapping a row hands the chosen collection to the host listener. Each edit goes through
 * sendSearchCollectionMsg, which debounces through UiHandler. The handler calls searchCollection,
 * whose network reply arrives in mRspListener. That listener rebuilds mSearchCollectionList and
 * pushes it into CollectionAdapter, which backs the ListView. The views and the adapter are only
 * bound in onViewCreated, so the response path needs the view to have been created first.
 */
package com.dalteno.android.ui.search;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalteno.android.DaltenoApp;
import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.data.Collection;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.SearchDataGetter;
import com.dalteno.android.ui.BaseFragment;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchTopicFragment extends BaseFragment {

    public static final String TAG = SearchTopicFragment.class.getSimpleName();

    /**
     * Message code for a pending debounced search; sendSearchCollectionMsg keeps at most one of
     * these queued at a time.
     */
    private static final int MSG_SEARCH_COLLECTION = 1001;

    private EditText mSearchBox;

    private ListView mCollectionListView;

    private View mEmptyView;

    private CollectionAdapter mCollectionAdapter;

    /**
     * Parsed results of the latest search. After the first response the adapter holds this same
     * list object, so clearing it here also empties the adapter's data.
     */
    private ArrayList<Collection> mSearchCollectionList = new ArrayList<Collection>();

    /**
     * Tab name read from the arguments and forwarded together with the clicked collection.
     */
    private String mTabName;

    /**
     * Created with the fragment, so the handler is bound to the looper of the thread that
     * constructs the fragment.
     */
    private UiHandler mUiHandler = new UiHandler(this);

    public static final String KEY_TAB_NAME = "tabName";

    /**
     * Stores the tab name under KEY_TAB_NAME in the argument bundle, which the system keeps when
     * it recreates the fragment; onCreate reads it back from there.
     */
    public static SearchTopicFragment newInstance(String tabName) {
        SearchTopicFragment fragment = new SearchTopicFragment();
        Bundle args = new Bundle();
        args.putString(SearchTopicFragment.KEY_TAB_NAME, tabName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "[onCreate] + BEGIN");
        setHasOptionsMenu(true);

        // Without arguments mTabName stays null, and null is what row clicks pass on.
        if (getArguments() != null) {
            mTabName = getArguments().getString(SearchTopicFragment.KEY_TAB_NAME);
        }

        LogUtil.d(TAG, "[onCreate] + END");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The same title is applied again in onHiddenChanged whenever the fragment is shown after
        // being hidden.
        getActivity().setTitle(getResources().getString(R.string.search_topics_title).toUpperCase());
        return inflater.inflate(R.layout.fragment_search_collection, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtil.d(TAG, "[onViewCreated] + BEGIN");
        mSearchBox = (EditText) view.findViewById(R.id.search_bar_edit_text);
        mSearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including deleting text, schedules a search with the full current
                // text of the box.
                sendSearchCollectionMsg(s.toString());
            }
        });

        // The hint is shown first and is swapped for the edit box 300 ms after the view is
        // created.
        final TextView mSearchHint = (TextView) view.findViewById(R.id.search_bar_hint_text);
        mSearchHint.postDelayed(new Runnable() {
            @Override
            public void run() {
                mSearchHint.setVisibility(View.GONE);
                mSearchBox.setVisibility(View.VISIBLE);
            }
        }, 300);

        mCollectionListView = (ListView) view.findViewById(R.id.search_collection_list);
        // The list only gets this as its empty view once a response arrives, so it cannot appear
        // before the first search returns.
        mEmptyView = view.findViewById(R.id.search_dish_list_empty);

        mCollectionAdapter = new CollectionAdapter();
        mCollectionListView.setAdapter(mCollectionAdapter);

        mCollectionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The keyboard is dismissed on every tap, even when no screen is opened
                // afterwards.
                hideSoftInput();

                // getItem returns null for an out-of-range position, and in that case nothing is
                // opened.
                Collection collection = (Collection) mCollectionAdapter.getItem(position);
                if (mListener != null && collection != null) {
                    mListener.showTopicProfileFragment(mTabName, collection);
                    DaltenoApp.getInstance().sendTrackScreen("TopicList_FromSearch");
                }
            }
        });

        LogUtil.d(TAG, "[onViewCreated] + END");
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        LogUtil.d(TAG, "[onHiddenChanged] hidden = " + hidden);
        if (!hidden) {
            getActivity().setTitle(getResources().getString(R.string.search_topics_title).toUpperCase());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        LogUtil.d(TAG, "[setUserVisibleHint] isVisibleToUser = " + isVisibleToUser);
    }

    private void hideSoftInput() {
        // Uses the search box's window token, so mSearchBox must already be bound by
        // onViewCreated.
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchBox.getWindowToken(), 0);
    }

    /**
     * Caches a row's child views in the row's tag so that recycled rows skip the findViewById
     * lookups.
     */
    private static class ViewHolder {

        ImageView img;
        TextView count;
        TextView title;
        TextView follows;
    }

    /**
     * Starts with its own empty list, so the ListView shows no rows until the first response calls
     * setData.
     */
    private class CollectionAdapter extends BaseAdapter {

        private ArrayList<Collection> mCollections = new ArrayList<>();

        /**
         * Keeps the given reference rather than a copy; callers must call notifyDataSetChanged
         * afterwards, as onResponse does.
         */
        public void setData(ArrayList<Collection> data) {
            mCollections = data;
        }

        @Override
        public int getCount() {
            return mCollections == null ? 0 : mCollections.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for a null list or for a position outside 0 to size minus one, for
            // example position 3 when there are two results.
            return (mCollections == null || ((position < 0) || (position >= mCollections.size())))
                    ? null : mCollections.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LogUtil.i(TAG, "[getView] position = " + position);
            ViewHolder holder;
            // A null convertView means a new row, so it is inflated and given a holder; otherwise
            // the holder stored in its tag is reused.
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.collection_list_item, parent, false);

                holder = new ViewHolder();
                holder.img = (ImageView) convertView.findViewById(R.id.add_to_list_item_img);
                holder.count = (TextView) convertView.findViewById(R.id.add_to_list_item_count);
                holder.title = (TextView) convertView.findViewById(R.id.add_to_list_item_title);
                holder.follows = (TextView) convertView.findViewById(R.id.add_to_list_item_follows);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Collection collection = (Collection) getItem(position);
            if (collection != null) {
                String imgUrl = ApiUtils.getImageUrl(collection.getCoverId(), "M");
                ImageLoaderMgr.getInstance()
                        .getDishImageFetcher().loadImage(imgUrl, holder.img);

                holder.count.setText(String.valueOf(collection.getCount()));
                holder.title.setText(collection.getName());
                // A follower count of 12 is shown as "12 followers".
                holder.follows.setText(
                        String.format("%d followers", collection.getFollowers()));
            }

            return convertView;
        }
    }

    /**
     * Static, with only a weak reference to the fragment, so queued messages do not keep a
     * destroyed fragment in memory.
     */
    private static class UiHandler extends Handler {

        private WeakReference<SearchTopicFragment> mRef;

        public UiHandler(SearchTopicFragment fragment) {
            mRef = new WeakReference<SearchTopicFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final SearchTopicFragment fragment = mRef.get();
            // Drops the message once the fragment has been collected or is being removed, so no
            // search starts for a screen that is going away.
            if (fragment == null || fragment.isRemoving()) {
                return;
            }

            switch (msg.what) {
                case MSG_SEARCH_COLLECTION:
                    // obj holds the keyword string that sendSearchCollectionMsg put into the
                    // message.
                    final String keyword = msg.obj.toString();
                    LogUtil.i(TAG, "[handleMessage] MSG_SEARCH_COLLECTION, keyword = " + keyword);
                    fragment.searchCollection(keyword);
                    break;

                default:
                    break;
            }
        }

    }

    private void sendSearchCollectionMsg(String keyword) {
        // Removing the queued search before posting a new one debounces typing. Typing "pas"
        // quickly queues and cancels "p" and "pa" in turn, so only "pas" is searched, 200 ms after
        // the last keystroke.
        mUiHandler.removeMessages(MSG_SEARCH_COLLECTION);
        mUiHandler.sendMessageDelayed(
                mUiHandler.obtainMessage(MSG_SEARCH_COLLECTION, keyword), 200);
    }

    public void searchCollection(String keyword) {
        // The request runs asynchronously and its results come back through mRspListener.
        SearchDataGetter.searchCollection(keyword, mRspListener);
    }

    private RequestSender.ResponseListener<JSONArray> mRspListener = new RequestSender.ResponseListener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
            // A null response leaves the rows already on screen in place.
            if (response != null) {
                final int length = response.length();
                LogUtil.d(TAG, "[onResponse] response.length = " + length);

                // Clearing first makes the list hold only the latest response's collections.
                mSearchCollectionList.clear();

                for (int i = 0; i < length; i++) {
                    JSONObject jsonObj = response.optJSONObject(i);
                    Collection collection = new Collection();
                    // Missing keys fall back to the optInt and optString defaults instead of
                    // throwing. coverId is read as a number and stored as its decimal string, so
                    // 4711 becomes "4711".
                    collection.setCount(jsonObj.optInt("count"));
                    collection.setCoverId(String.valueOf(jsonObj.optInt("coverId")));
                    collection.setFollowers(jsonObj.optInt("followers"));
                    collection.setId(jsonObj.optInt("id"));
                    collection.setIsFollowing(jsonObj.optInt("isFollowing"));
                    collection.setIsMine(jsonObj.optInt("isMine"));
                    collection.setIsPublic(jsonObj.optInt("isPublic"));
                    collection.setName(jsonObj.optString("name"));
                    collection.setDescription(jsonObj.optString("description"));
                    collection.setUserId(jsonObj.optInt("userId"));
                    collection.setUserName(jsonObj.optString("userName"));

                    mSearchCollectionList.add(collection);
                    LogUtil.d(TAG, "[onResponse] i = " + i + ", collection = " + collection);
                }

                LogUtil.i(TAG, "[onResponse] mSearchCollectionList.size = " + mSearchCollectionList.size());
                // Once registered, the empty view appears whenever a response yields zero rows.
                mCollectionListView.setEmptyView(mEmptyView);
                if (mSearchCollectionList != null) {
                    mCollectionAdapter.setData(mSearchCollectionList);
                    mCollectionAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onError(Exception error) {
            super.onError(error);
        }
    };
}
