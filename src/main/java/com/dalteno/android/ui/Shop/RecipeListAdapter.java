/*
 * Binds Dish items to rows that show a detail image, a name and an info line with the ingredient
 * count and cook level. The constructor fixes the image height and the preset image size from the
 * display width, and each row is configured once when inflated.
 */
package com.dalteno.android.ui.Shop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalteno.android.R;
import com.dalteno.android.data.Dish;
import com.dalteno.android.ui.widget.ImageAdapter;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.DeviceUtil;
import com.dalteno.android.util.ImageFetcher;

import java.text.MessageFormat;

public class RecipeListAdapter extends ImageAdapter<Dish> {

	private String mRequestSize;
	private int mImageHeight;
	
	public RecipeListAdapter(Context context, ImageFetcher imageWorker) {
		super(context, imageWorker);
		// The image height is set to the display width, e.g. 1080 on a display 1080 pixels wide.
		mImageHeight = DeviceUtil.getDisplayPoint(mContext).x ;
		// Widths of 800 or more request the "L" preset and smaller widths request "M"; e.g. a
		// width of 720 gives "M".
		mRequestSize = mImageHeight >= 800 ? "L" : "M";
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		DishViewHolder dishHolder = null;
		if (convertView == null) {
			dishHolder = new DishViewHolder();
			convertView = mInflater.inflate(R.layout.bundle_recipe_list_item, null);
			dishHolder.image = (ImageView) convertView.findViewById(R.id.bundle_detail_recipe_image);
			dishHolder.nameTxt = (TextView) convertView.findViewById(R.id.bundle_detail_recipe_name);
			dishHolder.infoTxt = (TextView) convertView.findViewById(R.id.bundle_detail_recipe_info);
			// The height is set only when a row is inflated; it never changes, so recycled rows
			// already have it.
			ViewGroup.LayoutParams lp = dishHolder.image.getLayoutParams();
			lp.height = mImageHeight;
			dishHolder.image.setLayoutParams(lp);
			convertView.setTag(dishHolder);
		} else {
			dishHolder = (DishViewHolder) convertView.getTag();
		}
		
		Dish item = getItem(pos);
        // A null item leaves the recycled row's image and texts as they were.
        if (item != null) {
        	String imgUrl = ApiUtils.getPresetImageUrl(item.getDetailImageUrl(), mRequestSize);
        	displayImage(imgUrl, dishHolder.image);
        	// For example, 5 ingredients and cook level X render as "5 ingredients·X".
        	String info = MessageFormat.format("{0} ingredients·{1}", item.getIngredientCount(), item.getCookLevel());
        	dishHolder.infoTxt.setText(info);
        	dishHolder.nameTxt.setText(item.getName());
        }
		return convertView;
	}
	
	public static class DishViewHolder {
		public ImageView image;
		public TextView nameTxt;
		public TextView infoTxt;
	}

}
