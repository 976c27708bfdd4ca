/*
 * Lazily builds four image fetchers (dish, ingredient, topic and bundle) and keeps them for reuse.
 * Each one has its own disk cache directory, memory-cache share and lock. init must run before the
 * first getter, because each fetcher is built with the thumbnail sizes read there, and those are
 * zero until then. The pause, exit-early, clear and destroy methods act only on the dish,
 * ingredient and topic fetchers. After a clear, the next getter call builds a new fetcher.
 */
package com.dalteno.android;

import android.content.Context;

import com.dalteno.android.util.ImageCache;
import com.dalteno.android.util.ImageFetcher;
import com.dalteno.android.util.LogUtil;

public class ImageLoaderMgr {
    private static final String TAG = ImageLoaderMgr.class.getSimpleName();

    /**
     * Each fetcher has its own lock, so creating or clearing one does not block the others.
     */
    private static final Object DISH_LOCK = new Object();
    private static final Object INGREDIENT_LOCK = new Object();
    private static final Object TOPIC_LOCK = new Object();
    private static final Object BUNDLE_LOCK = new Object();

    private static final ImageLoaderMgr INSTANCE = new ImageLoaderMgr();
    public static ImageLoaderMgr getInstance() {
        return INSTANCE;
    }

    private ImageFetcher mDishImageFetcher, mIngredientImageFetcher, mTopicImageFetcher, mBundleImageFetcher;
    /**
     * Pixel sizes read in init; ingredients use the smaller one, and all other fetchers use
     * mImageThumbSize.
     */
    private int mImageThumbSize, mImageThumbSizeS;
    private int mImageThumbSpacing;

    private static final String DISH_IMAGE_CACHE_DIR = "dish_thumbs";
    private static final String INGREDIENT_IMAGE_CACHE_DIR = "ingredient_thumbs";
    private static final String TOPIC_IMAGE_CACHE_DIR = "topic_thumbs";
    private static final String BUNDLE_IMAGE_CACHE_DIR = "bundle_thumbs";
    private ImageLoaderMgr(){}

    /**
     * DaltenoApp calls this in onCreate, before any getter can run.
     */
    public void init(Context context) {
        mImageThumbSize = context.getResources().getDimensionPixelSize(
                R.dimen.image_thumbnail_size);
        mImageThumbSizeS = context.getResources().getDimensionPixelSize(
                R.dimen.image_thumbnail_size_s);
    }

    /**
     * The bundle fetcher is left in place. Any cleared fetcher is rebuilt on the next getter call.
     */
    public void destory() {
        LogUtil.i(TAG, "destory()........");
        clearDishImageLoader();
        clearIngriendentImageLoader();
        clearTopicImageLoader();
    }

    public ImageFetcher getDishImageFetcher() {
        synchronized (DISH_LOCK) {
            // Creation happens under the lock, so concurrent first calls all receive the same
            // instance.
            if (mDishImageFetcher == null) {
                ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                        DaltenoApp.getInstance(), DISH_IMAGE_CACHE_DIR);
                // Dish images get the largest memory-cache share, 0.2, against 0.1 for ingredients
                // and 0.15 each for topics and bundles.
                cacheParams.setMemCacheSizePercent(0.2f);
                cacheParams.diskCacheEnabled = true;
                mDishImageFetcher = new ImageFetcher(DaltenoApp.getInstance(), mImageThumbSize);
                mDishImageFetcher.setLoadingImage(R.drawable.loading_dish);
                mDishImageFetcher.setImageFadeIn(false);
                mDishImageFetcher.addImageCache(
                        null, cacheParams);
            }
            return mDishImageFetcher;
        }
    }

    public ImageFetcher getIngredientImageFetcher() {
        synchronized (INGREDIENT_LOCK) {
            if (mIngredientImageFetcher == null) {
                ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                        DaltenoApp.getInstance(), INGREDIENT_IMAGE_CACHE_DIR);
                cacheParams.setMemCacheSizePercent(0.1f);
                cacheParams.diskCacheEnabled = true;
                // The only fetcher built with the small thumbnail size.
                mIngredientImageFetcher = new ImageFetcher(DaltenoApp.getInstance(), mImageThumbSizeS);
                mIngredientImageFetcher.setLoadingImage(R.drawable.loading_ingredient);
                mIngredientImageFetcher.addImageCache(
                        null, cacheParams);
            }
            return mIngredientImageFetcher;
        }
    }

    public ImageFetcher getTopicImageFetcher() {
        synchronized (TOPIC_LOCK) {
            if (mTopicImageFetcher == null) {
                ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                        DaltenoApp.getInstance(), TOPIC_IMAGE_CACHE_DIR);
                cacheParams.setMemCacheSizePercent(0.15f);
                cacheParams.diskCacheEnabled = true;
                // Unlike dishes and ingredients, topic and bundle fetchers set no loading image,
                // and only the dish fetcher turns fade-in off.
                mTopicImageFetcher = new ImageFetcher(DaltenoApp.getInstance(), mImageThumbSize);
                mTopicImageFetcher.addImageCache(
                        null, cacheParams);
            }
            return mTopicImageFetcher;
        }
    }

    public ImageFetcher getBundleImageFetcher() {
        synchronized (BUNDLE_LOCK) {
            if (mBundleImageFetcher == null) {
                ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(
                        DaltenoApp.getInstance(), BUNDLE_IMAGE_CACHE_DIR);
                cacheParams.setMemCacheSizePercent(0.15f);
                cacheParams.diskCacheEnabled = true;
                mBundleImageFetcher = new ImageFetcher(DaltenoApp.getInstance(), mImageThumbSize);
                mBundleImageFetcher.addImageCache(
                        null, cacheParams);
            }
            return mBundleImageFetcher;
        }
    }

    /**
     * Fetchers that have not been created yet are skipped, and the bundle fetcher is never changed
     * here.
     */
    public void setExitTaskEarly(boolean exitTaskEarly) {
        if (mDishImageFetcher != null) {
            mDishImageFetcher.setExitTasksEarly(exitTaskEarly);
        }

        if (mIngredientImageFetcher != null) {
            mIngredientImageFetcher.setExitTasksEarly(exitTaskEarly);
        }

        if (mTopicImageFetcher != null) {
            mTopicImageFetcher.setExitTasksEarly(exitTaskEarly);
        }
    }

    /**
     * Pausing also forces exit-early on, but resuming leaves it on; only setExitTaskEarly(false)
     * turns it off again. The cache is flushed in both directions.
     */
    public void setPauseWork(boolean pauseWork) {
        if (mDishImageFetcher != null) {
            mDishImageFetcher.setPauseWork(pauseWork);
            if (pauseWork) {
                mDishImageFetcher.setExitTasksEarly(true);
            }
            mDishImageFetcher.flushCache();
        }

        if (mIngredientImageFetcher != null) {
            mIngredientImageFetcher.setPauseWork(pauseWork);
            if (pauseWork) {
                mIngredientImageFetcher.setExitTasksEarly(true);
            }
            mIngredientImageFetcher.flushCache();
        }

        if (mTopicImageFetcher != null) {
            mTopicImageFetcher.setPauseWork(pauseWork);
            if (pauseWork) {
                mTopicImageFetcher.setExitTasksEarly(true);
            }
            mTopicImageFetcher.flushCache();
        }
    }

    /**
     * The cache is cleared, then closed, then the field is nulled, so the next getDishImageFetcher
     * call builds a fresh fetcher with a new cache.
     */
    public void clearDishImageLoader() {
        synchronized (DISH_LOCK) {
            if (mDishImageFetcher != null) {
                LogUtil.v(TAG, "clearTemplateThumbLoader()");
                mDishImageFetcher.clearCache();
                mDishImageFetcher.closeCache();
                mDishImageFetcher = null;
            }
        }
    }

    public void clearIngriendentImageLoader() {
        synchronized (INGREDIENT_LOCK) {
            if (mIngredientImageFetcher != null) {
                LogUtil.v(TAG, "clearIngriendentImageLoader()");
                mIngredientImageFetcher.clearCache();
                mIngredientImageFetcher.closeCache();
                mIngredientImageFetcher = null;
            }
        }
    }

    public void clearTopicImageLoader() {
        synchronized (TOPIC_LOCK) {
            if (mTopicImageFetcher != null) {
                LogUtil.v(TAG, "clearTopicImageLoader()");
                mTopicImageFetcher.clearCache();
                mTopicImageFetcher.closeCache();
                mTopicImageFetcher = null;
            }
        }
    }
}
