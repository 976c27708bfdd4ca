package com.dalteno.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import java.io.ByteArrayOutputStream;

public class BitmapUtil {

    /**
     * The bitmap as PNG bytes; recycles it afterwards when needRecycle is set.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle) {
            bmp.recycle();
        }
        return output.toByteArray();
    }

    /**
     * Draws count as a badge into the icon's layer of id layerId; a count of 0 or less shows no
     * badge.
     */
    public static void setBadgeCount(LayerDrawable icon, int count, int layerId) {
        icon.mutate();
        icon.setDrawableByLayerId(layerId, new BadgeDrawable(count));
        icon.invalidateSelf();
    }

    /**
     * A red disc in the top right corner of its bounds with the count in white.
     */
    static class BadgeDrawable extends Drawable {
        private final int mCount;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BadgeDrawable(int count) {
            mCount = count;
        }

        @Override
        public void draw(Canvas canvas) {
            if (mCount <= 0) {
                return;
            }
            Rect bounds = getBounds();
            float radius = Math.min(bounds.width(), bounds.height()) / 4f;
            float cx = bounds.right - radius;
            float cy = bounds.top + radius;
            mPaint.setColor(Color.RED);
            canvas.drawCircle(cx, cy, radius, mPaint);

            String text = mCount > 99 ? "99+" : String.valueOf(mCount);
            mPaint.setColor(Color.WHITE);
            mPaint.setTextSize(radius * (text.length() > 1 ? 1.1f : 1.4f));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(text, cx, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
