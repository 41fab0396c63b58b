/*
 * Tests OperationFileHelper on a package store whose config.xml sets downloadMode nonhtml.
 * deleteObsolete writes a files.txt listing, creates the named files empty and runs
 * deleteObsoleteFiles. That call must delete files that are not listed and queue listed but
 * missing ones in getPendingFiles, or do nothing when the listing is refused. The unzip test
 * expects an entry whose path leaves the target folder to be refused.
 */
package com.synoza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.synoza.appdialog.AppdialogApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class OperationFileHelperTest {

    private AppdialogApplication app;
    private OperationFileHelper store;

    /** An installed package whose config.xml sets the download mode nonhtml */
    @Before
    public void install() throws Exception {
        app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        store = app.getPackageStore();
        Files.write(new File(store.getFilesDir(), "config.xml").toPath(),
                "<config><downloadMode>nonhtml</downloadMode></config>".getBytes("UTF-8"));
        app.loadAppConfig();
    }

    private static String line(String name) throws Exception {
        // A files.txt line holds the name, size 10 and OperationFileHelper.md5 of the name itself;
        // badLineOrCountDeletesNothing swaps in another name's md5 to make a bad line.
        return name + "\t10\t" + OperationFileHelper.md5(name);
    }

    /** files.txt lines for the names img/p0.png ... and the TOTAL line */
    private static List<String> listing(int names, String total) throws Exception {
        // listing(2, "2") gives the img/p0.png and img/p1.png lines, then ===TOTAL===\t2. The
        // total is a string so tests can give a wrong or non-numeric count.
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < names; i++) {
            lines.add(line("img/p" + i + ".png"));
        }
        lines.add("===TOTAL===\t" + total);
        return lines;
    }

    private File deleteObsolete(List<String> lines, String... present) throws Exception {
        Files.write(new File(store.getFilesDir(), "files.txt").toPath(), lines);
        for (String name : present) {
            // The parent folder is made first so names like img/old.png can be created; every
            // created file is empty.
            new File(store.getFilesDir(), name).getParentFile().mkdirs();
            new File(store.getFilesDir(), name).createNewFile();
        }
        store.deleteObsoleteFiles();
        return store.getFilesDir();
    }

    @Test
    public void deleteObsoleteFilesRemovesUnlistedAndQueuesMissingByDownloadMode() throws Exception {
        List<String> lines = listing(8, "15");
        // An empty md5 field must be accepted, and a.md's line carries an extra field before its
        // md5. With the 8 images and the 6 names below there are 15 names, matching TOTAL 15.
        lines.set(0, "img/p0.png\t10\t");
        lines.add("a.md\t10\t2\t" + OperationFileHelper.md5("a.md"));
        for (String name : new String[] {"config.xml", "index.html", "main.css", "page.html", "style.css", "app.js"}) {
            lines.add(line(name));
        }
        File files = deleteObsolete(lines, "index.html", "main.css", "old.html", "img/old.png");
        assertFalse(new File(files, "old.html").exists());
        assertFalse(new File(files, "img/old.png").exists());
        assertTrue(new File(files, "index.html").exists() && new File(files, "main.css").exists());
        // In nonhtml mode the missing a.md and images are queued, but the missing page.html,
        // style.css and app.js are not. Files that are present are never queued. The lists are
        // compared as sets, so order does not count.
        HashSet<String> pending = new HashSet<>(Arrays.asList("a.md", "img/p0.png", "img/p1.png", "img/p2.png",
                "img/p3.png", "img/p4.png", "img/p5.png", "img/p6.png", "img/p7.png"));
        assertEquals(pending, new HashSet<>(store.getPendingFiles()));

        // Switching to all must queue the missing html, css and js files too.
        OperationFileHelper.updateXmlElement(new File(files, "config.xml"), "downloadMode", "all");
        app.loadAppConfig();
        deleteObsolete(lines);
        pending.addAll(Arrays.asList("page.html", "style.css", "app.js"));
        assertEquals(pending, new HashSet<>(store.getPendingFiles()));
    }

    @Test
    public void badLineOrCountDeletesNothing() throws Exception {
        List<String> badMd5 = listing(15, "15");
        badMd5.set(3, "img/p3.png\t10\t" + OperationFileHelper.md5("img/p4.png"));
        // Each of these must delete nothing: 14 names even with TOTAL 14, 15 names with TOTAL 16,
        // a non-numeric TOTAL, and a line carrying another name's md5.
        for (List<String> lines : Arrays.asList(listing(14, "14"), listing(15, "16"), listing(15, "x"), badMd5)) {
            assertTrue(new File(deleteObsolete(lines, "old.html"), "old.html").exists());
        }
        // After the refused listings nothing is queued, and getPendingFiles gives null rather than
        // an empty list.
        assertNull(store.getPendingFiles());
    }

    @Test
    public void unzipRefusesEntryOutsideTarget() throws Exception {
        File zip = new File(app.getCacheDir(), "update.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name climbs out of out into out2; unzip must return 2 and write nothing
            // there.
            out.putNextEntry(new ZipEntry("../out2/evil.txt"));
            out.write(1);
        }
        assertEquals(2, OperationFileHelper.unzip(zip, new File(app.getCacheDir(), "out")));
        assertFalse(new File(app.getCacheDir(), "out2/evil.txt").exists());
    }
}
