/*
 * Checks a downloaded update zip and unpacks it into the package store's temp folder, on the
 * thread that runs it. It first lists the entries, summing their sizes and remembering their
 * names. It then compares the sum with the store's usable space, and only after that wipes and
 * recreates the temp folder and unzips. The remembered names let extract answer, once run has
 * listed them, whether the update held a given file.
 */
package com.synoza.appdialog;

import android.os.Handler;
import android.util.Log;

import com.synoza.util.OperationFileHelper;
import com.synoza.util.UpdateState;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts a downloaded update zip into the temp folder of the package store.
 * Reports to its handler: 0 done, 1 not enough space, 3 no zip, 2 failed.
 */
public class ZipExtractor implements Runnable {

    private static final String TAG = "ZipExtractor";

    private AppdialogApplication app;
    private Handler handler;
    private File zipFile;
    private final List<String> entries = new ArrayList<>();

    public void init(AppdialogApplication app, Handler handler, File zipFile) {
        this.app = app;
        this.handler = handler;
        // Without a zip file given, the update zip location of a new UpdateState is used.
        this.zipFile = zipFile != null ? zipFile : new UpdateState(app).getZipFile();
    }

    @Override
    public void run() {
        if (!zipFile.exists()) {
            handler.sendEmptyMessage(3);
            return;
        }
        long size = 0;
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> all = zip.entries();
            while (all.hasMoreElements()) {
                ZipEntry entry = all.nextElement();
                // The summed uncompressed sizes stand for the space the extraction needs.
                size += entry.getSize();
                entries.add(entry.getName());
            }
        } catch (Exception e) {
            Log.w(TAG, "Unreadable update zip: " + e.getLocalizedMessage());
            handler.sendEmptyMessage(2);
            return;
        }
        OperationFileHelper store = app.getPackageStore();
        if (store.getUsableSpace() < size) {
            handler.sendEmptyMessage(1);
            return;
        }
        File tempDir = store.getTempDir();
        // The temp folder is emptied first so files from an earlier extraction do not mix into
        // this one.
        OperationFileHelper.deleteRecursively(tempDir);
        tempDir.mkdirs();
        // Only a result of 1 from unzip counts as success; any other result is reported as 2.
        handler.sendEmptyMessage(OperationFileHelper.unzip(zipFile, tempDir) == 1 ? 0 : 2);
    }

    /**
     * Answers whether the extracted update held a file of the given name, in any folder
     */
    public boolean extract(String fileName) {
        for (String entry : entries) {
            // Only the part after the last slash is compared, so "img/logo.png" matches
            // "logo.png"; a name without a slash is compared whole, because lastIndexOf gives -1.
            if (entry.substring(entry.lastIndexOf('/') + 1).equals(fileName))
                return true;
        }
        return false;
    }
}
