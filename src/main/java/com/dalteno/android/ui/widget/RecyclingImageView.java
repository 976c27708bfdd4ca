package com.dalteno.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalteno.android.util.ImageWorker;

/**
 * An ImageView for list rows: taken off the window, it stops its pending load and lets go of its
 * image; the adapter binds it again when it comes back.
 */
public class RecyclingImageView extends ImageView {

    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        ImageWorker.cancelWork(this);
        setImageDrawable(null);
        super.onDetachedFromWindow();
    }
}
