package com.dalteno.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
        File file = cache == null ? null : cache.getDiskCacheFile(url);
        byte[] data = null;
        if (file == null || !file.exists()) {
            data = download(url);
            if (data == null) {
                return null;
            }
            if (file != null) {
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
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(data, file, options);
        int sampleSize = 1;
        while (mImageWidth > 0 && mImageHeight > 0 && options.outWidth / (sampleSize * 2) >= mImageWidth
                && options.outHeight / (sampleSize * 2) >= mImageHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return decode(data, file, options);
    }

    private static Bitmap decode(byte[] data, File file, BitmapFactory.Options options) {
        return data != null ? BitmapFactory.decodeByteArray(data, 0, data.length, options)
                : BitmapFactory.decodeFile(file.getPath(), options);
    }

    private static byte[] download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            LogUtil.e(TAG, "download " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
