/*
 * Shows each BundleProvider as a single logo image, loaded from its logo URL through displayImage.
 * The image view is cached in a ViewHolder tag when a row is first inflated.
 */
package com.dalteno.android.ui.Shop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dalteno.android.R;
import com.dalteno.android.data.BundleProvider;
import com.dalteno.android.ui.widget.ImageAdapter;
import com.dalteno.android.ui.widget.RecyclingImageView;
import com.dalteno.android.util.DeviceUtil;
import com.dalteno.android.util.ImageFetcher;

class ProviderListAdapter extends ImageAdapter<BundleProvider> {
	
	private String mRequestSize;

	public ProviderListAdapter(Context context, ImageFetcher imageWorker) {
		super(context, imageWorker);
		mRequestSize = DeviceUtil.getDisplayPoint(context).x >= 800 ? "M" : "S";
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.bundle_provider_pick_list_item, parent, false);
			holder.imageVw = (RecyclingImageView) convertView.findViewById(R.id.bundle_provider_pick_list_item_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		BundleProvider item = getItem(position);
		// A null item skips loading, so a recycled row keeps whatever image it last showed.
		if (item != null) {
			displayImage(item.getLogoUrl(), holder.imageVw);
		}
		return convertView;
	}
	
	/**
	 * Holds only the logo view, since the row shows nothing else.
	 */
	static class ViewHolder {
		public RecyclingImageView imageVw;
	}
}
