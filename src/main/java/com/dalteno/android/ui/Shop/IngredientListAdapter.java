/*
 * Binds each Ingredient to a list row that shows its name and an icon loaded through
 * ImageAdapter's displayImage. Each newly inflated row looks up its views once and keeps them in
 * an IngredientListViewHolder in the row's default tag, so recycled rows skip the lookups.
 */
package com.dalteno.android.ui.Shop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalteno.android.R;
import com.dalteno.android.data.Ingredient;
import com.dalteno.android.ui.ingredients.IngredientListViewHolder;
import com.dalteno.android.ui.widget.ImageAdapter;
import com.dalteno.android.util.ImageFetcher;

public class IngredientListAdapter  extends ImageAdapter<Ingredient> {

	private String mImageUrlFormat;

	public IngredientListAdapter(Context context, ImageFetcher imageWorker, String imgUrlFomat) {
		super(context, imageWorker);
		// Format string passed to String.format with the ingredient's icon as its only argument to
		// build each image URL.
		mImageUrlFormat = imgUrlFomat;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		IngredientListViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.bundle_ingredient_list_item,
					null);
			holder = new IngredientListViewHolder(mContext);
			holder.image = (ImageView) convertView.findViewById(R.id.bundle_ingredient_list_img);
			holder.title = (TextView) convertView
					.findViewById(R.id.bundle_ingredient_list_title);
			convertView.setTag(holder);
		} else {
			holder = (IngredientListViewHolder) convertView.getTag();
		}
		Ingredient item = getItem(position);
		// Set again on every bind, so a recycled row always carries, under tag_ingredient_item,
		// the item it currently shows.
		convertView.setTag(R.id.tag_ingredient_item, item);
		holder.title.setText(item.getName());
		
		displayImage(String.format(mImageUrlFormat, item.getIcon()), holder.image);
	
		return convertView;
	}
}
