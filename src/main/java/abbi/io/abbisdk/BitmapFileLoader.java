/*
 * Loads bitmaps saved under a file name in the app's private files directory, either at full size
 * or scaled down. The scaled loader decodes twice. The first pass reads only the bounds, which
 * feed calculateInSampleSize and a memory estimate checked by ViewUtils.hasEnoughMemory. The
 * second pass decodes the pixels with the chosen sample size. Both loaders log failures and return
 * null instead of throwing.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;

public class BitmapFileLoader {

    /**
     * Returns the largest power of two that keeps both halved dimensions at least as large as the
     * requested ones. For a 4000x3000 image and a 1000x1000 request, it tries 1 (2000 and 1500
     * both fit), doubles to 2, then stops because 1500/2 is 750, giving 2.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight, width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap loadBitmapFromDisk(Context context, String key) {
        try {
            if (context != null && new File(context.getFilesDir(), key).exists()) {
                try (FileInputStream fis = context.openFileInput(key)) {
                    return BitmapFactory.decodeStream(fis);
                }
            }
        } catch (Exception e) {
            SdkLog.error("===ERR getImageBitmapFromDisk " + key + " , err " + e.getLocalizedMessage());
        }
        return null;
    }

    public static Bitmap loadScaledBitmapFromDisk(Context context, String key, int reqWidth, int reqHeight) {
        try {
            if (context != null && new File(context.getFilesDir(), key).exists()) {
                Bitmap bitmap;
                BitmapFactory.Options options = new BitmapFactory.Options();
                FileInputStream fis = context.openFileInput(key);
                // A bounds-only decode fills outWidth and outHeight without allocating pixels. It
                // uses up the stream, so the file is reopened before the real decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fis, null, options);

                BitmapFactory.Options options2 = new BitmapFactory.Options();
                int sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

                // Estimates four bytes per pixel, divided once by the sample size: 2000x1000 with
                // sample 2 gives 4,000,000.
                double requiredTotalMemory = (double) (options.outWidth * options.outHeight * 4) / sampleSize;
                if (!ViewUtils.hasEnoughMemory(requiredTotalMemory)) {
                    SdkLog.error("Not enough memory for loading image!");
                    fis.close();
                    return null;
                }

                options2.inSampleSize = sampleSize;
                fis.close();
                options2.inJustDecodeBounds = false;
                fis = context.openFileInput(key);
                bitmap = BitmapFactory.decodeStream(fis, null, options2);
                fis.close();
                return bitmap;
            }
        } catch (Exception e) {
            SdkLog.error("===ERR getImageBitmapFromDiskWithReqSize " + key + " , err " + e.getLocalizedMessage());
        }
        return null;
    }

}
