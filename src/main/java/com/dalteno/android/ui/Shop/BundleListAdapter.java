/*
 * Renders each shop bundle as a list row with a cover image, name, abstract, tags, price texts and
 * a sold-out marker, reusing rows through a view holder stored as the view's tag. The constructor
 * works out one image size and one preset code from the display width. getView then applies that
 * size to every new row and passes the code to ApiUtils when it builds each cover URL. Each field
 * that changes per item is set on every call, so a recycled row never shows data left over from
 * the bundle it showed before.
 */
package com.dalteno.android.ui.Shop;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalteno.android.R;
import com.dalteno.android.data.Bundle;
import com.dalteno.android.ui.widget.ImageAdapter;
import com.dalteno.android.ui.widget.RecyclingImageView;
import com.dalteno.android.util.ApiUtils;
import com.dalteno.android.util.DeviceUtil;
import com.dalteno.android.util.ImageFetcher;
import com.dalteno.android.util.LogUtil;
import com.dalteno.android.util.StringUtil;

import java.text.MessageFormat;
import java.util.HashMap;

public class BundleListAdapter extends ImageAdapter<Bundle> {
    private static final String TAG = BundleListAdapter.class.getSimpleName();

    /**
     * Worked out once in the constructor and applied to every inflated row, so all cover images
     * share one size.
     */
    private int mImageWidth;
    private int mImageHeight;
    /**
     * Preset code handed to ApiUtils.getPresetImageUrl, either "L" or "M" depending on display
     * width.
     */
    private String mRequestImgSize;

    public BundleListAdapter(Context context, ImageFetcher imageFetcher) {
        super(context, imageFetcher);
        // Example: a display 1080 px wide gives width 1080, height (int)(1080 * 0.9) = 972 and
        // code "L"; at 720 px it gives 720, 648 and "M", since the cutoff is 800.
        Point p = DeviceUtil.getDisplayPoint(mContext);
        mImageHeight = (int)(p.x * 0.9f);
        mImageWidth = p.x;
        mRequestImgSize = mImageWidth >= 800 ? "L" : "M";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        LogUtil.i(TAG, "[getView] position = " + position + ", viewType = " + getItemViewType(position));
        BundleListItemHolder holder;
        // A holder is built only for a freshly inflated row; a recycled convertView already
        // carries its holder as its tag.
        if (convertView == null && mInflater != null) {
            holder = new BundleListItemHolder();
            convertView = mInflater.inflate(R.layout.bundles_list_item, viewGroup, false);

            holder.nameTxtVw = (TextView)convertView.findViewById(R.id.bundle_list_item_name);
            holder.abstractTxtVw = (TextView)convertView.findViewById(R.id.bundle_list_item_abstract);
            holder.soldOutTxtVw = (TextView)convertView.findViewById(R.id.bundle_list_item_sold_out);
            holder.priceTxtVw = (TextView)convertView.findViewById(R.id.bundle_list_item_price);
            holder.servingTxtVw = (TextView)convertView.findViewById(R.id.bundle_list_item_servings);
            holder.perPriceTxtVw = (TextView)convertView.findViewById(R.id.bundle_list_item_pre_price);
            holder.imgView = (RecyclingImageView)convertView.findViewById(R.id.bundle_list_item_image);
            holder.priceLayout = (LinearLayout)convertView.findViewById(R.id.bundle_list_item_price_layout);
            holder.tagsLinLayout = (LinearLayout)convertView.findViewById(R.id.bundle_list_item_tags_layout);
            holder.perPriceLayout = (LinearLayout)convertView.findViewById(R.id.bundle_list_item_pre_price_layout);

            // The image size only has to be set when the row is inflated, because recycled rows
            // keep their layout params.
            ViewGroup.LayoutParams lp = holder.imgView.getLayoutParams();
            lp.height = mImageHeight;
            lp.width = mImageWidth;
            holder.imgView.setLayoutParams(lp);

            convertView.setTag(holder);
        } else {
            holder = (BundleListItemHolder)convertView.getTag();
        }
        Bundle bl = getItem(position);
        // Only the first serving pricing entry is shown. With a null or empty list every price
        // text falls back to "0".
        HashMap<String, String> pricing = null;
        if (bl.getServingPricings() != null && bl.getServingPricings().size() > 0) {
            pricing = bl.getServingPricings().get(0);
        }
        // For example, bundlePrice "59" with a dish count of 3 renders as "$59 / 3".
        holder.priceTxtVw.setText(MessageFormat.format("${0} / {1}",
                 pricing == null ? "0":pricing.get("bundlePrice"),
                 bl.getDishCount()));
        holder.servingTxtVw.setText(pricing == null ? "0":pricing.get("servings"));
        holder.perPriceTxtVw.setText(MessageFormat.format("${0} /", pricing == null ? "0" : pricing.get("pricePerMealPerPeople")));

        holder.nameTxtVw.setText(bl.getName());
        holder.abstractTxtVw.setText(StringUtil.trimEnd(bl.getAbstractStr(), "\n"));

        // Tag views from the row's previous bundle must be cleared first, or a recycled row would
        // add new tags after the old ones.
        holder.tagsLinLayout.removeAllViews();
        if (bl.getTags() != null) {
            for (String tag:bl.getTags()) {
                TextView tagTxtVw = new TextView(mContext);
                tagTxtVw.setText(tag);
                tagTxtVw.setTextColor(Color.WHITE);
                // getDimension returns pixels, which is why the size is set with COMPLEX_UNIT_PX
                // rather than as sp.
                float txtSize = mContext.getResources().getDimension(R.dimen.text_size_tiny);
                tagTxtVw.setTextSize(TypedValue.COMPLEX_UNIT_PX, txtSize);
                tagTxtVw.setBackgroundResource(R.drawable.bundle_tags_rounded_corners);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Layout margins are in raw pixels, so this gap does not scale with screen
                // density.
                lp.rightMargin = 4;
                holder.tagsLinLayout.addView(tagTxtVw, lp);
            }
        }

        String imgUrl = ApiUtils.getPresetImageUrl(bl.getCoverImageUrl(),mRequestImgSize);
        displayImage(imgUrl, holder.imgView);

        // Only the value 1 counts as sold out. The else branch must restore both price layouts
        // because a recycled row may have hidden them.
        if (bl.getSoldOut() == 1) {
            holder.soldOutTxtVw.setVisibility(View.VISIBLE);
            holder.priceLayout.setVisibility(View.GONE);
            holder.perPriceLayout.setVisibility(View.GONE);
        } else {
            holder.soldOutTxtVw.setVisibility(View.GONE);
            holder.priceLayout.setVisibility(View.VISIBLE);
            holder.perPriceLayout.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    /**
     * Caches a row's child views so that getView does not call findViewById again for a recycled
     * row.
     */
    public static class BundleListItemHolder {
        public RecyclingImageView imgView;
        public TextView nameTxtVw;
        public TextView abstractTxtVw;
        public TextView servingTxtVw;
        public TextView priceTxtVw;
        public TextView soldOutTxtVw;
        public TextView perPriceTxtVw;
        public LinearLayout tagsLinLayout;
        public LinearLayout priceLayout;
        public LinearLayout perPriceLayout;
    }
}
