/*
 * Implements ImageWorker's processBitmap. The bytes for a URL come from the disk cache file if it
 * exists; otherwise they are downloaded and written to that file through a temporary file. The
 * bytes are then decoded with a power-of-two sample size chosen from mImageWidth and mImageHeight.
 * read turns either an open stream or a file path into a byte array.
 */
package com.dalteno.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageWorker that downloads images over HTTP into the disk cache (when the cache has one) and
 * decodes them sampled down to about the fetcher's image size.
 */
public class ImageFetcher extends ImageWorker {
    private static final String TAG = ImageFetcher.class.getSimpleName();

    /**
     * If either side is 0 or less, no downsampling is done.
     */
    private int mImageWidth;
    private int mImageHeight;

    public ImageFetcher(Context context, int imageSize) {
        super(context);
        setImageSize(imageSize);
    }

    public void setImageSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }

    public void setImageSize(int size) {
        setImageSize(size, size);
    }

    @Override
    protected Bitmap processBitmap(String url) {
        ImageCache cache = getImageCache();
        // A null file means there is no cache or no disk cache. In that case every call downloads
        // and nothing is stored.
        File file = cache == null ? null : cache.getDiskCacheFile(url);
        byte[] data;
        if (file != null && file.exists()) {
            // If the cached file can't be read, data is null and the method returns null without
            // downloading again.
            data = read(file.getPath(), null);
        } else {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                data = read(url, connection.getInputStream());
            } catch (Exception e) {
                LogUtil.e(TAG, "download " + url + ": " + e);
                data = null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            if (data != null && file != null) {
                // Writing to a temporary file and then renaming it means the cache name never
                // shows a half-written file to exists(). On a write error the temporary file is
                // deleted.
                File tmp = new File(file.getPath() + ".tmp");
                try {
                    FileOutputStream out = new FileOutputStream(tmp);
                    out.write(data);
                    out.close();
                    tmp.renameTo(file);
                } catch (IOException e) {
                    tmp.delete();
                }
            }
        }
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the image's dimensions into outWidth and outHeight, without
        // allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        // The size keeps doubling while a further halving would still meet both targets. For
        // 1600x1200 with a target of 300: 800x600 passes, then 400x300 passes, then 200 fails, so
        // sampleSize is 4 and the result is 400x300.
        while (mImageWidth > 0 && mImageHeight > 0 && options.outWidth / (sampleSize * 2) >= mImageWidth
                && options.outHeight / (sampleSize * 2) >= mImageHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Reads the stream (or, with none, the file at the path) whole; null on failure.
     */
    private static byte[] read(String source, InputStream in) {
        try {
            // A null stream means the cached file; for downloads, source is the URL and is used
            // only in the log message.
            if (in == null) {
                in = new FileInputStream(source);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            LogUtil.e(TAG, "read " + source + ": " + e);
            return null;
        }
    }
}
