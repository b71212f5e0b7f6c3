/*
 * Loads a stored image by file name on a background thread and hands the Bitmap to a listener on
 * the main thread. When nothing could be decoded, it falls back to a BitmapLoader fetch of url.
 * loadAsync runs decodeBitmap on the loader's single-thread executor, then posts onBitmapLoaded to
 * the main looper. decodeBitmap records imageName, width and height, which onBitmapLoaded reuses
 * for the fallback.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import abbi.io.abbisdk.api.ApiManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {

    /**
     * Weak so a pending load does not keep the Context alive; once it is cleared, decodeBitmap
     * yields null.
     */
    public final WeakReference<Context> contextRef;
    public final String cacheKey, url;
    public final ImageListener listener;
    public final ExecutorService executor;
    public final Handler mainHandler;
    public String imageName;
    /**
     * Null until a scaled decode parses them, and passed as they are to the fallback load.
     */
    public Integer width, height;


    public ImageLoader(Context context, String url, String cacheKey, ImageListener imageListener) {
        contextRef = new WeakReference<>(context);
        this.url = url;
        this.cacheKey = cacheKey;
        listener = imageListener;
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static Handler getMainHandler(ImageLoader loader) {
        return loader.mainHandler;
    }


    /**
     * Relies on decodeBitmap having run first, since it reads imageName, width and height;
     * exceptions are logged, not thrown.
     */
    public void onBitmapLoaded(Bitmap bitmap) {
        try {
            if (bitmap != null) {
                if (listener != null) listener.onImageLoaded(cacheKey, bitmap);

            } else {
                // nothing to fetch when no one listens and the image is already on disk
                if (listener != null || !new File(contextRef.get().getFilesDir(), imageName).exists()) {
                    BitmapLoader l = new BitmapLoader(listener, cacheKey);
                    l.loadAsync(url, cacheKey, ApiManager.getInstance().getEventManager().getSdkKey(), width, height);
                }
            }
        } catch (Exception e) {
            SdkLog.error("failed to set bitmap " + e.getMessage());
        }
    }

    /**
     * params holds the file name and, for a scaled load, width and height as decimal strings, e.g.
     * ("a.png", "200", "100") decodes at 200 by 100.
     */
    public void loadAsync(final String... params) {

        executor.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decodeBitmap(params);

                getMainHandler(ImageLoader.this).post(new Runnable() {
                    @Override
                    public void run() {
                        onBitmapLoaded(bitmap);
                    }
                });
            }
        });
    }


    public Bitmap decodeBitmap(String... params) {

        try {
            // Set before the early return so that onBitmapLoaded can still check the file and fall
            // back.
            imageName = params[0];

            // Without a listener nothing is decoded, so onBitmapLoaded then fetches only if the
            // file is missing.
            if (contextRef == null || contextRef.get() == null || listener == null)
                return null;

            if (params.length == 1) {
                return BitmapFileLoader.loadBitmapFromDisk(contextRef.get(), imageName);

            } else {
                width = Integer.parseInt(params[1]);
                height = Integer.parseInt(params[2]);
                return BitmapFileLoader.loadScaledBitmapFromDisk(contextRef.get(), imageName, width, height);
            }
        } catch (Exception e) {
            SdkLog.error("failed to get ImageBitmap " + e.getMessage());
        }
        return null;
    }
}
