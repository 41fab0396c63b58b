/*
 * Downloads one named file from the server into the package store's files folder, on whatever
 * thread runs it, and tells the handler the outcome with an empty message. init must be called
 * before run, since run reads all three fields.
 */
package com.synoza.appdialog;

import android.os.Handler;
import android.util.Log;

import com.synoza.util.HttpPoster;
import com.synoza.util.UpdateState;

import java.io.File;
import java.util.Map;

/**
 * Fetches one file that the package lists but lacks from the server.
 * Reports to its handler: 1 done, 0 failed.
 */
public class LazyLoader implements Runnable {

    private static final String TAG = "LazyLoader";

    private AppdialogApplication app;
    private Handler handler;
    private String fileName;

    public void init(AppdialogApplication app, Handler handler, String fileName) {
        this.app = app;
        this.handler = handler;
        this.fileName = fileName;
    }

    @Override
    public void run() {
        Map<String, String> params = UpdateState.requestParams(app);
        // The file name goes out as the id parameter, next to the app, uuid, otp and version
        // parameters shared by every server call.
        params.put("id", fileName);
        try {
            // A null listener means no progress messages reach the handler; only the final 1 or 0
            // is sent.
            UpdateDownloader.download(app.getServerUrl() + "?action=file&" + HttpPoster.encode(params),
                    new File(app.getPackageStore().getFilesDir(), fileName), null);
            handler.sendEmptyMessage(1);
        } catch (Exception e) {
            Log.w(TAG, "Could not load " + fileName + ": " + e.getLocalizedMessage());
            handler.sendEmptyMessage(0);
        }
    }
}
