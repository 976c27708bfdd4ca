package com.dalteno.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads images into ImageViews off the main thread. While a load runs the view holds an
 * AsyncDrawable (the loading image) that points at its task, so a task only sets its bitmap on a
 * view that has not been given another URL since.
 */
public abstract class ImageWorker {
    private static final int FADE_IN_TIME = 200;

    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    private boolean mFadeInBitmap = true;
    private boolean mExitTasksEarly = false;
    private boolean mPauseWork = false;
    private final Object mPauseWorkLock = new Object();
    protected Resources mResources;

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /**
     * Shows the image from the memory cache at once, or the loading image until a background
     * task has fetched it.
     */
    public void loadImage(String url, ImageView imageView) {
        Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(url, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(url, imageView);
            imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void setLoadingImage(int resId) {
        mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    public ImageCache getImageCache() {
        return mImageCache;
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /**
     * While set, running tasks skip the download and set nothing.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
        synchronized (mPauseWorkLock) {
            mPauseWorkLock.notifyAll();
        }
    }

    /**
     * Tasks wait before their download while work is paused (as during a fling).
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseWorkLock) {
            mPauseWork = pauseWork;
            if (!pauseWork) {
                mPauseWorkLock.notifyAll();
            }
        }
    }

    /**
     * Nothing is pending: each disk entry is written whole as it is fetched.
     */
    public void flushCache() {
    }

    public void clearCache() {
        if (mImageCache != null) {
            mImageCache.clearCache();
        }
    }

    public void closeCache() {
        if (mImageCache != null) {
            mImageCache.close();
        }
    }

    /**
     * Fetches and decodes the image; runs on a background thread.
     */
    protected abstract Bitmap processBitmap(String url);

    public static void cancelWork(ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Cancels the view's load of another URL; false when the same URL is already loading.
     */
    private static boolean cancelPotentialWork(String url, ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            if (TextUtils.equals(task.mUrl, url) && !task.isCancelled()) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        Drawable drawable = imageView == null ? null : imageView.getDrawable();
        return drawable instanceof AsyncDrawable ? ((AsyncDrawable) drawable).mTaskReference.get() : null;
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mUrl;
        private final WeakReference<ImageView> mImageViewReference;

        BitmapWorkerTask(String url, ImageView imageView) {
            mUrl = url;
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            synchronized (mPauseWorkLock) {
                while (mPauseWork && !mExitTasksEarly && !isCancelled()) {
                    try {
                        mPauseWorkLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
            Bitmap bitmap = null;
            if (!isCancelled() && !mExitTasksEarly && getAttachedImageView() != null) {
                bitmap = processBitmap(mUrl);
            }
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(mUrl, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = getAttachedImageView();
            if (bitmap != null && imageView != null && !isCancelled() && !mExitTasksEarly) {
                setImageBitmap(imageView, bitmap);
            }
        }

        @Override
        protected void onCancelled(Bitmap bitmap) {
            synchronized (mPauseWorkLock) {
                mPauseWorkLock.notifyAll();
            }
        }

        /**
         * The view, while this task is still the one attached to it.
         */
        private ImageView getAttachedImageView() {
            ImageView imageView = mImageViewReference.get();
            return getBitmapWorkerTask(imageView) == this ? imageView : null;
        }
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        if (mFadeInBitmap) {
            TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                    new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mResources, bitmap) });
            imageView.setImageDrawable(td);
            td.startTransition(FADE_IN_TIME);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * The loading image, holding the task that loads the view's real image.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> mTaskReference;

        AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            mTaskReference = new WeakReference<BitmapWorkerTask>(task);
        }
    }
}
