/*
 * Lets the user pick a bundle provider from a grid loaded through ShopDataGetter. onCreate sets up
 * the views and starts the request. A non-empty response is kept in mProviderList and bound to a
 * ProviderListAdapter, and the progress bar is hidden whatever the outcome. A tap stores the
 * chosen provider through PrefUtils and closes the screen; the back image closes it with
 * RESULT_CANCELED.
 */
package com.dalteno.android.ui.Shop;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.data.BundleProvider;
import com.dalteno.android.data.BundleProviderRsp;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.ShopDataGetter;
import com.dalteno.android.util.CollectionUtil;
import com.dalteno.android.util.PrefUtils;

import java.util.ArrayList;

public class BundleProviderPickActivity extends Activity implements View.OnClickListener {
    public static final String TAG = BundleProviderPickActivity.class.getSimpleName();

    private ImageView mBackImgVw;
    private GridView mProviderGridVw;
    private ProgressBar mProgressBar;

    /**
     * Filled only from a non-empty response; the click listener indexes into it by grid position.
     */
    private ArrayList<BundleProvider> mProviderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLayout();
        loadData();
    }

    @Override
    public void onClick(View view) {
        if (view == mBackImgVw) {
            // Back returns RESULT_CANCELED explicitly. A successful pick sets no result, so the
            // choice reaches other screens only through PrefUtils.
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void setLayout() {
        setContentView(R.layout.activity_bundle_provider_pick);
        mBackImgVw = (ImageView)findViewById(R.id.bundle_provider_pick_back_img);
        mProviderGridVw = (GridView)findViewById(R.id.bundle_provider_pick_grid);
        mProgressBar = (ProgressBar)findViewById(R.id.bundle_provider_pick_progress);

        mBackImgVw.setOnClickListener(this);
    }

    private void loadData() {
        RequestSender.ResponseListener<BundleProviderRsp> listener =
                new RequestSender.ResponseListener<BundleProviderRsp>() {
                    @Override
                    public void onResponse(BundleProviderRsp response) {
                        // A null response or an empty data list leaves the grid without an
                        // adapter, so the user sees an empty screen with no message.
                        if (response != null && !CollectionUtil.isNullOrEmpty(response.getData())) {
                            mProviderList = response.getData();
                            bindGridView();
                        }
                        // Hidden outside the if-block so the spinner also goes away when the
                        // response has no providers.
                        mProgressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                        mProgressBar.setVisibility(View.GONE);
                    }
                };
        ShopDataGetter.getProviderList(listener);
    }

    private void bindGridView() {
        // Repeats the emptiness check, so the method does nothing if it is called before any data
        // has arrived.
        if (!CollectionUtil.isNullOrEmpty(mProviderList)) {
            ProviderListAdapter adp =
                    new ProviderListAdapter(this, ImageLoaderMgr.getInstance().getBundleImageFetcher());
            adp.setDatasource(mProviderList);
            mProviderGridVw.setAdapter(adp);
            mProviderGridVw.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Positions outside the list are ignored; a valid one saves that provider to
                    // preferences and closes the picker.
                    if (i >= 0 && i < mProviderList.size()) {
                        PrefUtils.setBundleProvider(mProviderList.get(i));
                        finish();
                    }
                }
            });
        }
    }
}
