/*
 * Downloads the text at a URL on a background thread and rewrites it line by line into
 * lists/<listName>.txt under the current activity's files directory, replacing any earlier copy.
 * The activity returned by InspectorManager supplies that directory, so with no current activity
 * nothing is fetched. The listener is told the list name once the work ends, whether the file was
 * written, the request failed, a non-200 status came back or the download was skipped, so callers
 * must check the file themselves.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class FileDownloadTask extends AsyncTask<Void, Void, Void> {

    public final String listName;
    public final String url;
    public final FileDownloadListener listener;

    public FileDownloadTask(String listName, String url, FileDownloadListener listener) {
        this.listName = listName;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public Void doInBackground(Void... params) {

        // Declared outside the try so the finally block can release them even when a step throws
        // partway through.
        HttpURLConnection urlConnection = null;
        BufferedInputStream bis = null;
        BufferedReader reader = null;

        final Activity act = InspectorManager.getInstance().getCurrentActivity();
        if (act != null) {
            try {
                if (url != null) {
                    URL url_ = new URL(url);
                    urlConnection = (HttpURLConnection) url_.openConnection();
                    int responseCode = urlConnection.getResponseCode();
                    // Any other status, such as 404, skips writing and leaves an existing file
                    // untouched.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                        // Kept as a second reference to the same stream so the finally block can
                        // close it if writing fails midway.
                        bis = (BufferedInputStream) in;
                        reader = new BufferedReader(new InputStreamReader(in, Charset.defaultCharset()));

                        // For example, listName "colors" gives <filesDir>/lists/colors.txt.
                        File file = new File(act.getFilesDir(), "lists/" + listName + ".txt");
                        // The old copy is removed before writing, so a failure after this point
                        // leaves an empty or partial file rather than the previous one.
                        if (file.exists()) {
                            file.delete();
                        }
                        // Creates the lists folder on first use.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                        FileOutputStream fs = new FileOutputStream(file);
                        OutputStreamWriter w = new OutputStreamWriter(fs, Charset.defaultCharset());

                        String line;
                        // readLine strips line endings, so each line is rewritten with "\n": CRLF
                        // input becomes LF, and a last line without a newline gains one.
                        while((line = reader.readLine()) != null) {
                            w.append(line);
                            w.append("\n");
                        }
                        w.close();
                        fs.close();
                        in.close();
                    }
                }
            } catch(Exception ex) {
                SdkLog.error("Failed to download and save file " + ex.getMessage());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                // On success these were already closed above; errors from closing here are
                // swallowed.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (bis != null) {
                        bis.close();
                    }
                } catch(Exception e) {
                    // ignore
                }
            }
        }

        // Runs on the background thread because it is still inside doInBackground.
        if (listener != null) {
            listener.onFileDownloaded(listName);
        }

        return null;
    }
}
