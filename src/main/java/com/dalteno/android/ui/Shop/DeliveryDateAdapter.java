/*
 * Backs the checkout's delivery-day spinner with the array built from the server response. Each
 * row shows the item's date label, drawn black when the day is available and grey otherwise.
 * Count, items and enabled state come straight from the array, and the position doubles as the
 * item id.
 */
package com.dalteno.android.ui.Shop;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalteno.android.data.DeliveryTimeRsp;

/**
 * Spinner adapter for Delivery Time.
 */
public class DeliveryDateAdapter extends ArrayAdapter<DeliveryTimeRsp.DeliveryTime> {
    private Context mCtx;
    /**
     * The same array the checkout keeps in mDeliveryTimeArray, so spinner positions index both.
     */
    private DeliveryTimeRsp.DeliveryTime[] mArray;

    public DeliveryDateAdapter(Context context, int resource, DeliveryTimeRsp.DeliveryTime[] objects) {
        super(context, resource, objects);
        mCtx = context;
        mArray = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView)super.getView(position, convertView, parent);

        if(position >= 0 & position < mArray.length){
            DeliveryTimeRsp.DeliveryTime item = mArray[position];
            tv.setText(item.getDateString());

            boolean enabled = isEnabled(position);
            tv.setTextColor(enabled ? Color.BLACK : Color.GRAY);
        }

        return tv;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        // Drop-down rows are built the same way as the closed spinner view, with the same label
        // and colour rule.
        TextView tv = (TextView)super.getView(position, convertView, parent);

        if(position >= 0 & position < mArray.length){
            DeliveryTimeRsp.DeliveryTime item = mArray[position];
            tv.setText(item.getDateString());

            boolean enabled = isEnabled(position);
            tv.setTextColor(enabled ? Color.BLACK : Color.GRAY);
        }

        return tv;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public DeliveryTimeRsp.DeliveryTime getItem(int position){
        return mArray[position];
    }

    @Override
    public int getCount() {
        return mArray.length;
    }

    @Override
    public boolean isEnabled(int position){
        if(position >= 0 && position < mArray.length) {
            return mArray[position].getAvailable() == 1 ? true : false;
        }else {
            return false;
        }
    }

}
