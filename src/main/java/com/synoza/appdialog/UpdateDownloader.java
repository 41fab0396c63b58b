/*
 * Fetches the update zip from the server's sync action into the file the update state names, on
 * the thread that runs it. The static download routine is shared with LazyLoader. When given a
 * downloader as listener, it writes that downloader's progress field and sends message 2 to its
 * handler. The handler's owner reads getProgress on each such message.
 */
package com.synoza.appdialog;

import android.os.Handler;
import android.util.Log;

import com.synoza.util.HttpPoster;
import com.synoza.util.UpdateState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Downloads the update zip of an update state.
 * Reports to its handler: 0 done, 2 progress, 1 failed.
 */
public class UpdateDownloader implements Runnable {

    private static final String TAG = "UpdateDownloader";

    private AppdialogApplication app;
    private Handler handler;
    private UpdateState updateState;
    /**
     * Percent from 0 to 100 of the running download; volatile because the worker thread writes it
     * while another thread reads it.
     */
    private volatile int progress;

    public void init(AppdialogApplication app, Handler handler, UpdateState updateState) {
        this.app = app;
        this.handler = handler;
        this.updateState = updateState;
    }

    @Override
    public void run() {
        Map<String, String> params = UpdateState.requestParams(app);
        try {
            // Passing this as the listener makes download publish its progress here.
            download(app.getServerUrl() + "?action=sync&method=zip&" + HttpPoster.encode(params), updateState.getZipFile(), this);
            handler.sendEmptyMessage(0);
        } catch (IOException e) {
            Log.w(TAG, "Update download failed: " + e.getLocalizedMessage());
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Saves what the url answers in the target file; reports the progress to the given downloader, if any
     */
    static void download(String url, File target, UpdateDownloader listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The body is written to a sibling ".part" file and renamed only once complete, so the
        // target never holds a half-written download.
        File part = new File(target.getPath() + ".part");
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Any status other than 200 fails before anything is written to disk.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server answered " + connection.getResponseCode());
            }
            // -1 when the server sends no length; then total > 0 is false and no progress is
            // reported.
            long total = connection.getContentLengthLong();
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // A message goes out only when the whole percent changes. Example: with total
                    // 100000, the first 8192 bytes give 819200 / 100000 = 8, which differs from 0,
                    // so progress becomes 8 and message 2 is sent; a later read that still gives 8
                    // sends nothing.
                    if (listener != null && total > 0 && (int) (done * 100 / total) != listener.progress) {
                        listener.progress = (int) (done * 100 / total);
                        listener.handler.sendEmptyMessage(2);
                    }
                }
            }
            if (!part.renameTo(target)) {
                throw new IOException("Could not save " + target);
            }
        } finally {
            // After a successful rename the part file no longer exists, so this delete only clears
            // what a failed download left.
            part.delete();
            connection.disconnect();
        }
    }

    public int getProgress() {
        return progress;
    }
}
