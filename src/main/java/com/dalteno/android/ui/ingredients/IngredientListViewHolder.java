/*
 * Holds one ingredient row's views and shows selection by putting the picked drawable at the right
 * end of the title, or by clearing all of the title's compound drawables when unselected.
 */
package com.dalteno.android.ui.ingredients;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalteno.android.R;

public final class IngredientListViewHolder {
 
    private Context mContext;
	public ImageView image;
	public TextView title;
	public TextView header;
	
	public IngredientListViewHolder(Context context) {
		mContext = context;
	}
	
    public void setSelected(boolean selected) {
    	if (selected) {
        	Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_menu_picked_round);
            // setCompoundDrawables draws with the drawable's existing bounds, so they are set to
            // its minimum size first. Without this the icon would not appear at that size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            title.setCompoundDrawables(null, null, drawable, null);
    	} else {
    		title.setCompoundDrawables(null, null, null, null);
    	}
    	
    }
}
