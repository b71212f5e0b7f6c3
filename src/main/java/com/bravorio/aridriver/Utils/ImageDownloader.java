/*
 * Downloads one image off the main thread and hands the decoded Bitmap, with the View given at
 * construction, to an AsyncResponse. Only args[0] is read. A failed download or decode delivers
 * null, so the receiver must handle a null bitmap.
 */
package com.bravorio.aridriver.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.net.URL;

public class ImageDownloader extends AsyncTask<String, Boolean, Bitmap> {

    private AsyncResponse delegate = null;//Call back interface,
    private View view;
    public ImageDownloader(AsyncResponse asyncResponse, View view) {
        delegate = asyncResponse;
        this.view = view;
    }

    @Override
    protected Bitmap doInBackground(String... args) {
        Bitmap bitmap = null;
        String imageUrl  = args[0];
        try{
            URL url = new URL(imageUrl);
            bitmap = BitmapFactory.decodeStream(url.openStream());
        }catch(Exception e){
            // getMessage may be null, which Log.e does not accept, hence valueOf; the bitmap
            // stays null on failure.
            Log.e("Error", String.valueOf(e.getMessage()));
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap returnedBitMap) {
        // AsyncTask runs this on the main thread, so processFinish can update the view directly.
        delegate.processFinish(returnedBitMap, view);
    }

    public interface AsyncResponse {
        void processFinish(Bitmap output, View view);
    }
}
