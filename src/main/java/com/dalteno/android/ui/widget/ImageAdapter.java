/*
 * The base for image list adapters: it serves the count, items and ids from mDataSource and passes
 * image loading to the ImageFetcher. Subclasses build rows with mInflater and call displayImage.
 */
package com.dalteno.android.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalteno.android.util.ImageFetcher;

import java.util.ArrayList;

/**
 * A BaseAdapter over a list whose rows show images through an ImageFetcher; subclasses write
 * getView.
 */
public abstract class ImageAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected LayoutInflater mInflater;
    protected ArrayList<T> mDataSource;
    private ImageFetcher mImageFetcher;

    public ImageAdapter(Context context, ImageFetcher imageFetcher) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mImageFetcher = imageFetcher;
    }

    public void setDatasource(ArrayList<T> datasource) {
        // The list is kept as given, so later changes to it appear only after another
        // notifyDataSetChanged.
        mDataSource = datasource;
        notifyDataSetChanged();
    }

    public ArrayList<T> getDataSource() {
        return mDataSource;
    }

    @Override
    public int getCount() {
        return mDataSource == null ? 0 : mDataSource.size();
    }

    @Override
    public T getItem(int position) {
        // Returns null for an out-of-range position or when there is no data, instead of throwing.
        return position >= 0 && position < getCount() ? mDataSource.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when rows move.
        return position;
    }

    protected void displayImage(String url, ImageView imageView) {
        mImageFetcher.loadImage(url, imageView);
    }
}
