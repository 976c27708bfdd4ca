/*
 * Runs ImageFetcher under Robolectric against a local HTTP server that answers /{size}/{delay}
 * with a blank size-by-size PNG after the delay, and counts every request. setUp must start the
 * server before url() is used, since url() reads the port the system picked. The fetcher is built
 * with 16, a 10% memory cache and a disk cache. One test checks that a 64-pixel image is shown at
 * 16 pixels, that the disk cache holds the 64-pixel original, and that a second load is answered
 * from memory. The other checks that a view given a newer URL keeps that image when the older
 * download lands later.
 */
package com.dalteno.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.dalteno.android.TestServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFetcherTest {
    private HttpServer mServer;
    private final AtomicInteger mRequests = new AtomicInteger();
    private ImageFetcher mFetcher;

    /** Serves /{size}/{delay ms}: a size x size PNG after the delay. */
    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 means the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            mRequests.incrementAndGet();
            // For "/64/400" the split gives ["", "64", "400"], so parts[1] is the size and
            // parts[2] the delay in milliseconds.
            String[] parts = exchange.getRequestURI().getPath().split("/");
            int size = Integer.parseInt(parts[1]);
            try {
                Thread.sleep(Long.parseLong(parts[2]));
            } catch (InterruptedException e) {
                // serve at once
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // The NATIVE graphics mode set on the class makes this encode a real PNG that the
            // fetcher can decode.
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            // The body's length is known beforehand, so it is sent as a fixed content length.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        mServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(app, "test_thumbs");
        params.setMemCacheSizePercent(0.1f);
        params.diskCacheEnabled = true;
        mFetcher = new ImageFetcher(app, 16);
        // bitmap() only recognises a BitmapDrawable, so the view must receive the bitmap itself
        // and not a fade drawable.
        mFetcher.setImageFadeIn(false);
        mFetcher.addImageCache(null, params);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private String url(int size, int delay) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + size + "/" + delay;
    }

    private static Bitmap bitmap(ImageView view) {
        Drawable d = view.getDrawable();
        // Gives null while the view shows nothing or shows a non-bitmap drawable, which is what
        // awaitBitmap polls on.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static Bitmap awaitBitmap(ImageView view) throws Exception {
        TestServer.await(() -> bitmap(view) != null);
        return bitmap(view);
    }

    @Test
    public void showsSampledImageThenServesItFromMemory() throws Exception {
        String url = url(64, 0);
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        mFetcher.loadImage(url, view);
        Bitmap bitmap = awaitBitmap(view);
        // The 64-pixel image is shown at 16 pixels, the size the fetcher was built with, while the
        // disk cache keeps the full 64 pixels.
        assertEquals(16, bitmap.getWidth());
        assertEquals(64, mFetcher.getImageCache().getBitmapFromDiskCache(url).getWidth());

        ImageView second = new ImageView(RuntimeEnvironment.getApplication());
        mFetcher.loadImage(url, second);
        // No wait here: the second load must put the bitmap in place at once, as the same
        // instance, from the memory cache, and the request count of 1 shows no second download.
        assertSame(bitmap, ((BitmapDrawable) second.getDrawable()).getBitmap());
        assertEquals(1, mRequests.get());
    }

    @Test
    public void viewGivenAnotherUrlKeepsOnlyTheLatest() throws Exception {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        // The first URL is served 400 ms late, so its result arrives after the second URL's image
        // is already shown.
        mFetcher.loadImage(url(64, 400), view);
        mFetcher.loadImage(url(24, 0), view);
        assertEquals(24, awaitBitmap(view).getWidth());
        // Sleeping 600 ms lets the delayed download finish, and idling the main looper then runs
        // anything it posted, so a stale result would overwrite the view before this assert.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(24, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }
}
