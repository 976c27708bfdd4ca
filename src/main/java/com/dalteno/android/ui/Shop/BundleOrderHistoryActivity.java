/*
 * Lists the user's past bundle orders and opens one order's detail page when a row is tapped.
 * onCreate builds the layout first and then asks ShopDataGetter for the order list. When the
 * response arrives it is stored in mOrderList, and only then are the adapter and the item-click
 * listener attached. Tapping a row starts BundleOrderDetailActivity with that order's detail link.
 */
package com.dalteno.android.ui.Shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dalteno.android.ImageLoaderMgr;
import com.dalteno.android.R;
import com.dalteno.android.data.BundleOrderDetail;
import com.dalteno.android.net.RequestSender;
import com.dalteno.android.net.ShopDataGetter;

import java.util.ArrayList;

public class BundleOrderHistoryActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private ImageView mBackImgVw;
    private ListView mOrderListVw;
    /**
     * Set from the network response and read by both the adapter and onItemClick, so row positions
     * index straight into it.
     */
    private ArrayList<BundleOrderDetail> mOrderList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must come first, since bindOrderList relies on mOrderListVw once the response
        // arrives.
        setLayout();
        requestOrderHistory();
    }

    @Override
    public void onClick(View view) {
        if (view == mBackImgVw) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Rows can only be tapped after bindOrderList, but the empty and range checks also drop
        // any position outside the stored list.
        if (mOrderList == null || mOrderList.size() == 0) {
            return;
        }
        if (i >= 0 && i < mOrderList.size()) {
            BundleOrderDetail bd = mOrderList.get(i);
            String url = bd.getDetailLink();
            Intent it = new Intent(BundleOrderHistoryActivity.this, BundleOrderDetailActivity.class);
            // The link is passed on even if it is null; the detail screen then just hides its
            // progress bar.
            it.putExtra(BundleOrderDetailActivity.EXTRA_DETAIL_URL,url);
            startActivity(it);
        }
    }

    private void setLayout() {
        setContentView(R.layout.activity_bundle_order_history);
        mBackImgVw = (ImageView)findViewById(R.id.bundle_order_history_back_img);
        mOrderListVw = (ListView)findViewById(R.id.bundle_order_history_list);
        mBackImgVw.setOnClickListener(this);
    }

    private void requestOrderHistory() {
        RequestSender.ResponseListener<ArrayList<BundleOrderDetail>> listener =
                new RequestSender.ResponseListener<ArrayList<BundleOrderDetail>>() {
            @Override
            public void onResponse(ArrayList<BundleOrderDetail> response) {
                mOrderList = response;
                bindOrderList();
            }

            // Errors are left to the base listener; the list stays unbound and nothing is shown to
            // the user here.
            @Override
            public void onError(Exception e) {
                super.onError(e);
            }
        };
        ShopDataGetter.getBundleOrderList(listener);
    }

    private void bindOrderList() {
        // A new adapter is created for each response, using the shared bundle image fetcher from
        // ImageLoaderMgr.
        OrderHistoryListAdapter adp =
                new OrderHistoryListAdapter(this,ImageLoaderMgr.getInstance().getBundleImageFetcher());
        adp.setDatasource(mOrderList);
        mOrderListVw.setAdapter(adp);
        mOrderListVw.setOnItemClickListener(this);
    }
}
