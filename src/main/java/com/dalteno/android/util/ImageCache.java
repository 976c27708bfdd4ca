package com.dalteno.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Bitmaps by URL: a memory cache sized as a share of the heap and, when enabled, a disk cache
 * holding each downloaded file whole, named by the MD5 of its URL.
 */
public class ImageCache {
    private static final String TAG = ImageCache.class.getSimpleName();

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheDir;

    public static class ImageCacheParams {
        public int memCacheSize = 5 * 1024; // KB
        public File diskCacheDir;
        public boolean diskCacheEnabled = false;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        public void setMemCacheSizePercent(float percent) {
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
        mDiskCacheDir = params.diskCacheEnabled ? params.diskCacheDir : null;
        if (mDiskCacheDir != null) {
            mDiskCacheDir.mkdirs();
        }
    }

    /**
     * With a FragmentManager the cache is kept in a RetainFragment, so it outlives a configuration
     * change; without one a new cache is made.
     */
    public static ImageCache getInstance(FragmentManager fm, ImageCacheParams params) {
        if (fm == null) {
            return new ImageCache(params);
        }
        RetainFragment retainFragment = (RetainFragment) fm.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fm.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
        }
        if (retainFragment.mImageCache == null) {
            retainFragment.mImageCache = new ImageCache(params);
        }
        return retainFragment.mImageCache;
    }

    public void addBitmapToCache(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            mMemoryCache.put(url, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String url) {
        return url == null ? null : mMemoryCache.get(url);
    }

    /**
     * The disk file for a URL (it may not exist yet), or null with no disk cache.
     */
    public File getDiskCacheFile(String url) {
        if (mDiskCacheDir == null || url == null) {
            return null;
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            return new File(mDiskCacheDir, String.format("%032x", new BigInteger(1, md5)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the image stored for the exact URL at full size; null if it was never fetched. Not on
     * the main thread.
     */
    public Bitmap getBitmapFromDiskCache(String url) {
        File file = getDiskCacheFile(url);
        if (file == null || !file.exists()) {
            return null;
        }
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    public void clearCache() {
        mMemoryCache.evictAll();
        File[] files = mDiskCacheDir == null ? null : mDiskCacheDir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    public void close() {
        mMemoryCache.evictAll();
    }

    /**
     * Holds the cache across configuration changes; it has no view.
     */
    public static class RetainFragment extends Fragment {
        private ImageCache mImageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
