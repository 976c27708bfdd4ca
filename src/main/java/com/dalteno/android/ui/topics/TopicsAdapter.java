/*
 * Binds collections to list rows showing each one's name, item count, owner name and cover image.
 * getView inflates a row only when no recycled view is passed in. It keeps the row's child views
 * in a TopicItemHolder stored as the view's tag, and reuses that holder for recycled rows. The
 * cover is loaded through the inherited displayImage, using a URL that ApiUtils builds from the
 * cover id.
 */
package com.dalteno.android.ui.topics;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalteno.android.R;
import com.dalteno.android.data.Collection;
import com.dalteno.android.ui.widget.ImageAdapter;
import com.dalteno.android.ui.widget.RecyclingImageView;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.ImageFetcher;
import com.dalteno.android.util.LogUtil;

public class TopicsAdapter extends ImageAdapter<Collection> {
	private final static String TAG = TopicsAdapter.class.getSimpleName();

	public TopicsAdapter(Context context, ImageFetcher fetcher) {
		super(context, fetcher);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		LogUtil.i(TAG, "[getView] position = " + position + ", viewType = " + getItemViewType(position));
		TopicItemHolder holder;

		// A recycled row already carries its holder in the tag, so inflating and view lookups
		// happen only for new rows.
		if (convertView == null && mInflater != null) {
			holder = new TopicItemHolder();
			convertView = mInflater.inflate(R.layout.topics_list_item, container, false);
			holder.imageView = (RecyclingImageView) convertView.findViewById(R.id.topic_list_item_image);
			holder.name = (TextView) convertView.findViewById(R.id.topic_list_item_title);
			holder.count = (TextView) convertView.findViewById(R.id.topic_list_item_count);
			holder.user = (TextView) convertView.findViewById(R.id.topic_list_item_user);

			convertView.setTag(holder);
		} else {
			holder = (TopicItemHolder) convertView.getTag();
		}

		Collection item = getItem(position);
		// These null checks let a row layout leave out any of the text views.
		if (holder.name != null) {
			holder.name.setText(item.getName());
		}
		if (holder.count != null) {
			holder.count.setText(String.valueOf(item.getCount()));
		}
		if (holder.user != null) {
			holder.user.setText(item.getUserName());
		}
		// Run on every bind, recycled rows included, so the image view always gets the current
		// item's cover URL.
		String url = ApiUtils.getImageUrl(item.getCoverId(), "M");
		LogUtil.d(TAG, "[getView] cover Url = " + url);
		displayImage(url, holder.imageView);

		return convertView;
	}

	/**
	 * Caches a row's child views after the one-time lookup in getView.
	 */
	public static class TopicItemHolder {
		public RecyclingImageView imageView;
		public TextView name;
		public TextView count;
		public TextView user;
		public RelativeLayout container;

	}

}
