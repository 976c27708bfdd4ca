/*
 * Narrows IngredientListAdapter so that only row 0 shows a header, and its text is the title given
 * through setTitle rather than the row's first letter. Rows use a separate layout, and needTitle
 * here ignores setNeedTitle.
 */
package com.dalteno.android.ui.ingredients;

import android.content.Context;

import com.dalteno.android.R;
import com.dalteno.android.util.ImageFetcher;

public class IngredientHeaderSearchAdapter extends IngredientListAdapter {

	private String mTitle;
	
	public IngredientHeaderSearchAdapter(Context context, ImageFetcher imageFetcher) {
		super(context, imageFetcher);
	}

	@Override
	protected int getResourceId() {
		return R.layout.ingredient_list_item_header_list_title;
	}

	@Override
	protected boolean needTitle(int position) {
		return position == 0;
	}

	public void setTitle(String title) {		
		this.mTitle = title;
	}
	
	@Override
	protected String getHeaderString(int position) {
		return mTitle;
	}

}
