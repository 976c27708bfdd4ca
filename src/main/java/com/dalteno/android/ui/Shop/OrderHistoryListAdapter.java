/*
 * Fills order-history rows from BundleOrderDetail items: the first bundle's image and name, a
 * status label from a fixed code table, the creation date, and a translucent shield over the
 * image. Views are looked up once per inflated row and cached in an OrderListItemHolder tag. Every
 * field is rewritten on each bind, so recycled rows don't keep values from an earlier order.
 */
package com.dalteno.android.ui.Shop;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalteno.android.R;
import com.dalteno.android.data.BundleOrderDetail;
import com.dalteno.android.ui.widget.ImageAdapter;
import com.dalteno.android.ui.widget.RecyclingImageView;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.CollectionUtil;
import com.dalteno.android.util.ImageFetcher;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.volley.DateUtils;

import java.text.SimpleDateFormat;
import java.util.HashMap;

/**
 * Adapter for order history page
 *
 */
public class OrderHistoryListAdapter extends ImageAdapter<BundleOrderDetail> {

	private static final String TAG = OrderHistoryListAdapter.class.getSimpleName();
	/**
	 * The pattern yields the full weekday, a comma, the short month and the day, e.g. "Monday,Mar
	 * 4". One static instance is shared by all adapters.
	 */
	static private SimpleDateFormat format = new SimpleDateFormat("EEEE,MMM d");
	/**
	 * Status codes 2 to 5 map to labels; any other code, including 0 and 1, leaves the status text
	 * blank.
	 */
	private HashMap<Integer, String> orderStatus = new HashMap<Integer, String>();;
	
	public OrderHistoryListAdapter(Context context, ImageFetcher imageWorker) {
		super(context, imageWorker);
		orderStatus.put(2, "Confirmed");
		orderStatus.put(3, "On the way");
		orderStatus.put(4, "Cancelled");
		orderStatus.put(5, "Delivered");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LogUtil.i(TAG, "[getView] position = " + position + ", viewType = " + getItemViewType(position));
		final OrderListItemHolder holder;

		if (convertView == null) {
			holder = new OrderListItemHolder();
			convertView = mInflater.inflate(R.layout.bundle_order_history_list_item, parent, false);
			
			holder.bundleImgVw = (RecyclingImageView) convertView
					.findViewById(R.id.bundle_order_history_list_img);
			holder.bundleNameTxtVw = (TextView) convertView
					.findViewById(R.id.bundle_order_history_list_item_name);
			holder.imageShieldVw = convertView
					.findViewById(R.id.bundle_order_history_list_img_shield);
			holder.orderDateTxtVw = (TextView) convertView
					.findViewById(R.id.bundle_order_history_order_data);
			holder.orderStatusTxtVw = (TextView) convertView
					.findViewById(R.id.bundle_order_history_order_status);
			convertView.setTag(holder);
		} else {
			holder = (OrderListItemHolder) convertView.getTag();
		}

		BundleOrderDetail item = getItem(position);
		
		// Only the first bundle is shown. An order with no bundles clears the image and name so
		// that a recycled row doesn't show another order's bundle.
		if (!CollectionUtil.isNullOrEmpty(item.getBundles())) {
			BundleOrderDetail.BundleDetails bundleDetails = item.getBundles().get(0);
			String imgUrl = ApiUtils.getPresetImageUrl(bundleDetails.getBundleImageLink(), "M");
            displayImage(imgUrl, holder.bundleImgVw);
            holder.bundleNameTxtVw.setText(bundleDetails.getBundleName());
		} else {
			holder.bundleImgVw.setImageDrawable(null);
			holder.bundleNameTxtVw.setText("");
		}
		
		if (orderStatus.containsKey(item.getStatus())) {
			holder.orderStatusTxtVw.setText(orderStatus.get(item.getStatus()));
			// Green is reapplied on each bind before the cancelled check, so a row reused after a
			// cancelled order doesn't stay red.
			holder.orderStatusTxtVw.setTextColor(mContext.getResources().getColor(R.color.com_text_color_green_light));
			if (item.getStatus() == 4) { // cancelled, set color to red
			   holder.orderStatusTxtVw.setTextColor(Color.RED);
			}
		} else {
			holder.orderStatusTxtVw.setText("");
		}
		
		String orderDateStr = DateUtils.formatUnixTime(item.getCreateTime(), format);
		holder.orderDateTxtVw.setText(orderDateStr);
		// An alpha of 127 out of 255 makes the dark overlay about half opaque.
		holder.imageShieldVw.setBackgroundColor(Color.argb(127, 58, 66, 73));

		return convertView;
	}
	
	/**
	 * Caches a row's child views so that findViewById runs only when the row is inflated.
	 */
	static class OrderListItemHolder {
		public RecyclingImageView bundleImgVw;
		public TextView bundleNameTxtVw;
		public View imageShieldVw;
		public TextView orderDateTxtVw;
		public TextView orderStatusTxtVw;
	}
}
