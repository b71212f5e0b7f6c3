/*
 * Buffers log entries in memory and appends them to a file in the app's files directory, later
 * handing out a size-capped copy. log adds entries on a background queue, and when the fixed-size
 * array fills, flushEntries passes it to an AsyncTask that appends it to the file. A static
 * semaphore serializes writing, clearing and copying. The logger also flushes when the event bus
 * reports the app leaving the foreground while debug logging is on.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class FileLogger implements EventBus.BusListener {

    public static String LOG_FILE_NAME = "WMLogger.txt";
    /**
     * One permit shared by every FileLogger, so only one of write, clear or copy touches the log
     * file at a time.
     */
    public static Semaphore fileLock = new Semaphore(1);

    public String[] entries;
    /**
     * The buffer capacity. log flushes when the count reaches this value, so the count stays
     * between 0 and 199 between flushes.
     */
    public int maxEntries = 200;
    public AtomicInteger entryCount = new AtomicInteger(0);
    /**
     * The byte limit that copyTail keeps from the end of the log file.
     */
    public long maxLogBytes = 5000000L;

    /**
     * Created on the first log call.
     */
    public BackgroundQueue executor = null;

    public FileLogger() {
        entries = new String[maxEntries];
        // Registers for the foreground event that onEvent handles.
        EventBus.getInstance().register(this, "synotor.sdk.IS_APP_FOREGROUND");
    }

    /**
     * Appends each non-null entry of the array it is given as its own line, opening the file in
     * append mode and creating it if needed. Nothing is written if the array or the application
     * context is null. The semaphore permit is taken before the file is opened.
     */
    public static class SaveLogTask extends AsyncTask<String[], Void, Void> {
        @Override
        public Void doInBackground(String[]... params) {
            String[] entries = params[0];

            if (entries != null) {
                Context context = SdkManager.resolveApplication();
                if (context != null) {
                    OutputStreamWriter fileWriter = null;
                    FileOutputStream out = null;
                    boolean locked = false;

                    try {
                        // The permit, once taken, is released in finally, also after an exception.
                        fileLock.acquire();
                        locked = true;
                        File file = new File(context.getFilesDir(), LOG_FILE_NAME);
                        if (!file.exists())
                            file.createNewFile();

                        out = new FileOutputStream(file, true);
                        fileWriter = new OutputStreamWriter(out, Charset.defaultCharset());

                        for (String entry : entries) {
                            if (entry != null) {
                                fileWriter.append(entry).append("\n");
                            }
                        }
                        fileWriter.close();
                        out.close();
                    } catch (Exception e) {
                        Log.e("SynoTor", "Problem on writing to log file: " + e.getMessage());
                    } finally {
                        try {
                            if (fileWriter != null)
                                fileWriter.close();

                            if (out != null)
                                out.close();
                        }
                        catch (Exception ignored) {}
                        if (locked)
                            fileLock.release();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Runs on the background queue, so the caller returns before the entry is stored. Any
     * exception, such as an index out of range, is logged and the entry is lost.
     */
    public void log(final LogEntry entry) {
        if (executor == null)
            executor = new BackgroundQueue("FileLogger");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The slot is taken before the count is compared, so the flush fires when the
                    // 200th entry lands in the last index. The lock keeps a flush from another
                    // thread out while the entry is stored.
                    synchronized (FileLogger.this) {
                        entries[entryCount.getAndIncrement()] = entry.toString();
                        if (entryCount.get() == maxEntries) {
                            flushEntries();
                        }
                    }
                } catch (Exception e) {
                    SynoTorLog.error(e.getMessage());
                }
            }
        });
    }

    /**
     * Copies only the last maxLogBytes bytes of source into destination, overwriting destination.
     * For example, a 7,000,000-byte file is read from offset 2,000,000 and the last 5,000,000
     * bytes are copied, while a 3,000-byte file is read from offset 0 and copied whole. Errors are
     * logged and streams are closed in finally.
     */
    public final void copyTail(File source, File destination) {
        byte[] buffer = new byte[1024];
        RandomAccessFile in = null;
        FileOutputStream out = null;
        try {
            in = new RandomAccessFile(source, "r");

            long bytesToCopy = in.length() > maxLogBytes ? (in.length() - maxLogBytes) : 0;
            in.seek(bytesToCopy);

            out = new FileOutputStream(destination);
            int bytesRead;
            while ((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }

            out.close();
            in.close();
        } catch (Exception e) {
            Log.e("SynoTor", "Problem on copying log file: " + e.getMessage());
        } finally {
            try {
                if (out != null)
                    out.close();

                if (in != null)
                    in.close();
            }
            catch (Exception ignored) {}
        }
    }

    @Override
    public void onEvent(String event, Bundle data) {
        if (event.equals("synotor.sdk.IS_APP_FOREGROUND")) {
            // A missing flag counts as foreground, so only an explicit false triggers a flush.
            boolean isForeground = data.getBoolean("synotor.sdk.IS_APP_FOREGROUND", true);
            if (!isForeground) {
                if (SynoTorLog.debugEnabled) {
                    try {
                        flushEntries();
                    } catch (Exception e) {
                        Log.e("SynoTor", "Problem on saveAllEntries: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Deletes the log file and empties the buffer while holding the permit. The context comes from
     * the current activity. If there is none, neither the file nor the buffer changes, and the
     * permit is still released.
     */
    public void clearLog() {
        try {
            fileLock.acquire();
            Context context = InspectorManager.getInstance().getCurrentActivity();
            if (context != null) {
                File file = new File(context.getFilesDir(), LOG_FILE_NAME);
                file.delete();
                entries = new String[maxEntries];
                entryCount.set(0);
            }
        } catch (Exception e) {
            Log.e("SynoTor", "Problem on getting log file: " + e.getMessage());
        }
        finally {
            fileLock.release();
        }
    }

    /**
     * Flushes the buffer, then holds the permit while writing the capped copy to a file named with
     * a copy_ prefix in the same directory. Returns null when there is no current activity or when
     * setup throws before the copy file is named.
     */
    public File copyLogFile() {
        File copy = null;
        try {
            flushEntries();
            fileLock.acquire();
            Context context = InspectorManager.getInstance().getCurrentActivity();
            if (context != null) {
                File original = new File(context.getFilesDir(), LOG_FILE_NAME);
                copy = new File(context.getFilesDir(), "copy_" + LOG_FILE_NAME);
                copyTail(original, copy);
            }
        } catch (Exception e) {
            Log.e("SynoTor", "Problem on getting log file: " + e.getMessage());
        }
        finally {
            fileLock.release();
        }

        return copy;
    }

    /**
     * Hands the current array to a new SaveLogTask and swaps in a fresh one, so the task writes
     * the old array while new entries go into the new one. Being synchronized on the logger, it
     * cannot interleave with the store-and-check block in log.
     */
    public final synchronized void flushEntries() {
        new SaveLogTask().execute(entries);
        entries = new String[maxEntries];
        entryCount.set(0);
    }
}
