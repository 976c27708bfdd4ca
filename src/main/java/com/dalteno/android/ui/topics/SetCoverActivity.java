/*
 * Lets the user pick a cover image for the collection passed in the intent, showing the candidate
 * covers in a two-column grid of square tiles. onCreate requests the collection's cover ids,
 * appends them to mCoverIdList and refreshes ImageAdapter. A global layout listener measures the
 * grid once and gives the adapter its column count and tile height. Tapping a tile writes its id
 * into mCollection and redraws the grid so the pick mark moves; only the right title bar button
 * sends the updated collection to the server. The adapter reports no items until its column count
 * is set, so tiles appear only after both the layout pass and the data have arrived.
 */
package com.dalteno.android.ui.topics;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.data.Collection;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.TopicDataGetter;
import com.dalteno.android.ui.BaseActivity;
import com.dalteno.android.ui.widget.RecyclingImageView;
import com.dalteno.android.ui.widget.TitleBar;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetCoverActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = SetCoverActivity.class.getSimpleName();

    /**
     * Intent extra key for the Collection. Callers must supply it, because onCreate calls getId on
     * it and getView calls getCoverId on it.
     */
    public static final String KEY_COLLECTION = "collection";

    private GridView mGridView;

    private ImageAdapter mAdapter;

    private Collection mCollection;

    /**
     * Cover ids in response order; grid positions index directly into this list.
     */
    private ArrayList<String> mCoverIdList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d(TAG, "[onCreate] + BEGIN");
        setContentView(R.layout.activity_set_cover);

        mCollection = getIntent().getParcelableExtra(KEY_COLLECTION);
        mAdapter = new ImageAdapter(this);

        TitleBar titleBar = (TitleBar) findViewById(R.id.set_cover_titlebar);
        titleBar.setOnActionBarClickListener(new TitleBar.OnActionBarClickListener() {
            @Override
            public void onActionBarClick(View view) {
                // The left text cancels: it finishes without saving, so a cover picked here is
                // discarded.
                if (view.getId() == R.id.titlebar_text_left) {
                    finish();
                } else if (view.getId() == R.id.titlebar_text_right) {
                    // The right text saves: the update request is sent and the activity finishes
                    // straight away, without waiting for the response, which is only logged.
                    TopicDataGetter.updateCollection(mCollection, new RequestSender.ResponseListener<Collection>() {
                        @Override
                        public void onResponse(Collection response) {
                            LogUtil.d(TAG, "[onResponse] response = " + response);
                        }
                    });
                    finish();
                }
            }
        });

        mGridView = (GridView) findViewById(R.id.set_cover_gridview);
        mGridView.setNumColumns(2);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Image loading is paused during a fling only when Utils.hasHoneycomb() is false;
                // any other scroll state resumes it.
                if (scrollState == SCROLL_STATE_FLING) {
                    if (!Utils.hasHoneycomb()) {
                        ImageLoaderMgr.getInstance().getDishImageFetcher().setPauseWork(true);
                    }
                } else {
                    ImageLoaderMgr.getInstance().getDishImageFetcher().setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });
        // Once the grid width is known, size each item as a square of the column width
        mGridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    @Override
                    public void onGlobalLayout() {
                        // The body runs only while the column count is still zero, which is the
                        // first layout pass, and then the listener unregisters itself. A 1080 px
                        // wide grid gives a column width of 540, so every tile is 540 px tall.
                        if (mAdapter.getNumColumns() == 0) {
                            final int numColumns = 2;
                            final int columnWidth = mGridView.getWidth() / numColumns;
                            mAdapter.setNumColumns(numColumns);
                            mAdapter.setItemHeight(columnWidth);
                            // removeOnGlobalLayoutListener exists from API 16; older versions need
                            // the deprecated removeGlobalOnLayoutListener.
                            if (Utils.hasJellyBean()) {
                                mGridView.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                            } else {
                                mGridView.getViewTreeObserver()
                                        .removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                });

        // The ids are appended to mCoverIdList. If the "ids" array is missing, getJSONArray throws
        // JSONException, which is only printed and leaves the grid empty.
        TopicDataGetter.getCoverIdList(mCollection.getId(), new RequestSender.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                LogUtil.d(TAG, "[onResponse] response = " + response);
                try {
                    JSONArray jsonArray = response.getJSONArray("ids");
                    final int length = jsonArray.length();
                    for (int i = 0; i < length; i ++) {
                        mCoverIdList.add(jsonArray.optString(i));
                    }
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LogUtil.d(TAG, "[onResponse] mCoverIdList = " + mCoverIdList);
            }
        });
        LogUtil.d(TAG, "[onCreate] + END");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Grid adapter over mCoverIdList. All tile frames share one LayoutParams object, which
     * setItemHeight replaces when the tile height changes.
     */
    private class ImageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private RelativeLayout.LayoutParams mImageViewLayoutParams;
        private int mItemHeight = 0;
        private int mNumColumns = 0;
        private final Context mContext;

        public ImageAdapter(Context context) {
            mContext = context;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Until setItemHeight runs, the frames fill their parent in both directions.
            mImageViewLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {
            // If columns have yet to be determined, return no items
            if (getNumColumns() == 0 || mCoverIdList == null || mCoverIdList.isEmpty()) {
                return 0;
            }
            return mCoverIdList.size();
        }

        @Override
        public Object getItem(int position) {
            // Does no bounds check; the grid only asks for positions below getCount.
            return mCoverIdList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            LogUtil.d(TAG, "[getView] position = " + position);
            GridItemHolder holder;
            // New views get a holder, and their frame gets the shared params at creation time.
            if (convertView == null && mInflater != null) {
                holder = new GridItemHolder();
                convertView = mInflater.inflate(R.layout.set_cover_grid_item, container, false);
                holder.container = (RelativeLayout) convertView
                        .findViewById(R.id.set_cover_grid_item_container);
                holder.imageFrame = (FrameLayout) convertView
                        .findViewById(R.id.grid_item_image_frame);
                holder.imageView = (RecyclingImageView) convertView
                        .findViewById(R.id.grid_item_image);
                holder.pick = (ImageView) convertView
                        .findViewById(R.id.grid_item_pick);
                convertView.setTag(holder);
                holder.imageFrame.setLayoutParams(mImageViewLayoutParams);
            } else {
                holder = (GridItemHolder) convertView.getTag();
            }

            // Check the height matches our calculated column width
            if (holder.imageFrame.getLayoutParams().height != mItemHeight) {
                // Re-applies the current shared params when the frame still carries an older
                // height, such as the MATCH_PARENT value it had before the first layout.
                holder.imageFrame.setLayoutParams(mImageViewLayoutParams);
            }

            String coverId = mCoverIdList.get(position);
            // Compares case-insensitively against the collection's current cover id; the matching
            // tile gets the pick mark and an alpha60_black foreground.
            if (coverId.equalsIgnoreCase(String.valueOf(mCollection.getCoverId()))) {
                holder.pick.setVisibility(View.VISIBLE);
                holder.imageFrame.setForeground(
                        new ColorDrawable(mContext.getResources().getColor(R.color.alpha60_black)));
            } else {
                // Other tiles clear both, because a recycled view may still carry the mark from
                // another position.
                holder.pick.setVisibility(View.GONE);
                holder.imageFrame.setForeground(null);
            }

            // Load the cover image into the ImageView
            String imageUrl = ApiUtils.getImageUrl(coverId, "M");
            LogUtil.d(TAG, "[getView] imageUrl = " + imageUrl);
            ImageLoaderMgr.getInstance().getDishImageFetcher()
                    .loadImage(imageUrl, holder.imageView);
            return convertView;
        }

        public void setItemHeight(int height) {
            // An unchanged height returns early, skipping the new params, the fetcher resize and
            // the refresh.
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            // The new params object replaces the shared one, and existing frames pick it up
            // through the height check in getView.
            mImageViewLayoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
            // Passes the tile height to the image fetcher as its image size.
            ImageLoaderMgr.getInstance().getDishImageFetcher().setImageSize(height);
            // Triggers getView for the visible tiles, which now appear because getCount no longer
            // returns zero.
            notifyDataSetChanged();
        }

        public void setNumColumns(int numColumns) {
            // Sets the count without a refresh; the layout listener calls setItemHeight right
            // after, which does the refresh.
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }
    }

    /**
     * View cache stored in each tile's tag.
     */
    private static class GridItemHolder {
        private RelativeLayout container;
        private FrameLayout imageFrame;
        private RecyclingImageView imageView;
        private ImageView pick;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LogUtil.d(TAG, "[onItemClick] position = " + position);
        // The choice is held only in mCollection until the right title bar button sends it.
        String coverId = mCoverIdList.get(position);
        mCollection.setCoverId(coverId);
        mAdapter.notifyDataSetChanged();
    }

}
