/*
 * Downloads an image on a background thread, writes its raw bytes to an app-private file, decodes
 * that file (scaled if a size is given) and hands the bitmap to a callback on the main thread.
 * loadAsync submits loadBitmap to this instance's single-thread executor, so calls run one at a
 * time in submit order. loadBitmap opens the connection, estimates the size, checks memory and
 * then calls saveAndDecode. The result is posted through mainHandler to cache.onBitmapLoaded with
 * key. That result is null on any failure.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapLoader {

    public final String key;
    public final ImageCache.Callback cache;
    public final ExecutorService executor;
    public final Handler mainHandler;

    public BitmapLoader(ImageCache.Callback cache, String key) {

        this.cache = cache;
        this.key = key;
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());

    }


    /**
     * The args are forwarded as-is and must have at least five slots. A shorter array throws
     * inside loadBitmap, which catches it and yields a null bitmap for the callback.
     */
    public void loadAsync(final Object... args) {

        executor.submit(new Runnable() {
            @Override
            public void run() {

                final Bitmap bitmap = loadBitmap(args);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cache != null) {
                            cache.onBitmapLoaded(key, bitmap);
                        }
                    }
                });

            }
        });

    }

    /**
     * Positional args: [0] is the image URL, or the referer when [2] is set; [1] is the file name;
     * [2] is an optional URL that takes priority; [3] and [4] are an optional target width and
     * height.
     */
    public Bitmap loadBitmap(Object... args) {

        URL url;
        InputStream is = null;
        BufferedInputStream bis = null;

        int length = 0;

        try {

            String referer = null;

            if (args[2] != null) {

                url = new URL(args[2].toString());
                referer = args[0].toString();

            } else {

                url = new URL(args[0].toString());

            }


            URLConnection conn = url.openConnection();
            if(!TextUtils.isEmpty(referer)){
                conn.setRequestProperty("WM-Origin-Url", referer);
            }
            conn.connect();
            length = conn.getContentLength();

            is = conn.getInputStream();
            // A length of -1 means the server sent no content length. The fallback is only what
            // the stream can supply without blocking, and that may be 0.
            if (length == -1) {
                length = is.available();
            }

            BitmapFactory.Options opt = new BitmapFactory.Options();

            // Worked example: 3 MB (3,145,728 bytes) is above 2 MB and below 8 MB, so the sample
            // size is 2. Anything of 8 MB or more gets 4. Up to 2 MB keeps the default of 0.
            if (length > 2 * 1024 * 1024) {

                if (length < 8 * 1024 * 1024) {

                    opt.inSampleSize = 2;
                } else {

                    opt.inSampleSize = 4;

                }
            }

            // The default inSampleSize of 0 is treated as 1. So 3,145,728 bytes with sample 2
            // gives an estimate of 1,572,864 for the memory check.
            double approxImageSize = (double) length / (double) (opt.inSampleSize > 0 ? opt.inSampleSize : 1);

            if (!ViewUtils.hasEnoughMemory(approxImageSize)) {

                SdkLog.error("Not enough memory for saving image!");
                return null;
            }

            bis = new BufferedInputStream(is);

            // Both values are parsed with Integer.parseInt. Non-numeric text throws and ends in
            // the catch below with a null result.
            Integer widthToResize = args[3] != null ? Integer.parseInt(args[3].toString()) : null;
            Integer heightToResize = args[4] != null ? Integer.parseInt(args[4].toString()) : null;

            Bitmap bitmap = saveAndDecode(bis, args[1].toString(), widthToResize, heightToResize);

            bis.close();
            is.close();

            return bitmap;

        } catch (Exception e) {

            SdkLog.error("Failed to retrieve image from S3 " + e.getMessage());

        } finally {

            try {

                if (bis != null) {
                    bis.close();
                }

                if (is != null) {
                    is.close();
                }

            } catch (Exception e) {

            }
        }

        return null;

    }


    /**
     * Returns null when no Application is available, when cache is null (the file is still
     * written), or on any exception. The file is written under fileName whatever the outcome of
     * decoding.
     */
    public final Bitmap saveAndDecode(InputStream imageStream, String fileName, Integer widthToResize, Integer heightToResize) {

        Application app = null;

        Bitmap bm = null;

        FileOutputStream fos = null;

        try {

            int byteRead = 0;

            app = SdkManager.getApplication();

            if (app == null) {
                return bm;
            }

            fos = app.openFileOutput(fileName, Context.MODE_PRIVATE);

            byte[] buf = new byte[8192];
            // Copies the stream in 8 KB chunks until end of stream, overwriting any earlier file
            // of the same name.
            while ((byteRead = imageStream.read(buf)) != -1) {
                fos.write(buf, 0, byteRead);
            }
            fos.close();

            if (cache != null) {
                // Scaling applies only when both width and height are given. One of the two alone
                // loads the file at full size.
                if (widthToResize != null && heightToResize != null) {
                    bm = BitmapFileLoader.loadScaledBitmapFromDisk(app, fileName, widthToResize, heightToResize);
                } else {
                    bm = BitmapFileLoader.loadBitmapFromDisk(app, fileName);
                }

            }

        } catch (Exception e) {

            SdkLog.error("===ERR saveImage FAILED save image " + fileName + " , err " + e.getLocalizedMessage());

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {

                }
            }

        }

        return bm;
    }


}
