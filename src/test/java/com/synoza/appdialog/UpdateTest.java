/*
 * Drives the update flow end to end against a test server whose files live in serverDir. Each test
 * changes what the server serves (newerPackage, newerPackageAgain, a garbage config.xml, a stopped
 * server) or the network type. It then starts the app through the splash or the WebView menu and
 * waits with Device.runUntil for a toast, dialog, injected script or installed file. Results are
 * checked in the package store's files directory through installed, and setInstalled changes the
 * installed config.xml so later checks read the new setting. The two tests that stop the server
 * start it again in finally, so it runs again even when an assertion fails.
 */
package com.synoza.appdialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synoza.device.Device;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.UpdateState;
import com.synoza.util.WebViewJavaScriptInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

public class UpdateTest extends AppTestBase {

    /**
     * The file need not exist; tests use this to check whether an update wrote or deleted a name.
     */
    private File installed(String name) {
        return new File(app.getPackageStore().getFilesDir(), name);
    }

    private void setInstalled(String setting, String value) {
        // The edit comes first and loadAppConfig reads the file after it, so the app picks up the
        // changed value rather than the one it loaded earlier.
        OperationFileHelper.updateXmlElement(installed("config.xml"), setting, value);
        app.loadAppConfig();
    }

    /**
     * Gives the moment millis before now as yyyyMMddHHmmss in UTC, the form passed to
     * saveLastSync. For example, utcAgo(60000) at 10:05:30 UTC ends in 100430. The zone is set
     * because SimpleDateFormat otherwise uses the device's zone.
     */
    private static String utcAgo(long millis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(System.currentTimeMillis() - millis));
    }

    private static Dialog waitForDialog() {
        // Fails the test unless some dialog is showing within 10000. The dialog returned is the
        // newest one created, so a dialog still showing from an earlier step also satisfies the
        // wait.
        assertTrue(Device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    private static String splashStatus(SplashScreenActivity splash) {
        return ((TextView) splash.findViewById(R.id.splash_status)).getText().toString();
    }

    /** Makes the served package newer than the last newerPackage made it, with the given files (name, content pairs) */
    private static void newerPackageAgain(String... files) throws Exception {
        // No config settings are passed. The second line raises packageDate in the served
        // config.xml above the value newerPackage writes, so the app sees yet another newer
        // package after it has already installed the first one.
        newerPackage(new String[0], files);
        OperationFileHelper.updateXmlElement(new File(serverDir, "config.xml"), "packageDate", "20280101000000");
    }

    /** files.txt naming 15 files, two of them served only one by one */
    private static String[] packageWithLazyFiles() {
        // Lists fifteen names: six here plus p1.html to p9.html below, matching the
        // ===TOTAL===\t15 line. Each line has size 0 and an empty md5 field.
        StringBuilder list = new StringBuilder("config.xml\t0\t\nindex.html\t0\t\nforce-sync.html\t0\t\nfiles.txt\t0\t\nlazy1.png\t0\t\nlazy2.png\t0\t\n");
        for (int i = 1; i <= 9; i++) {
            list.append("p").append(i).append(".html\t0\t\n");
        }
        // These are name/content pairs for newerPackage: files.txt, lazy.txt naming lazy1.png and
        // lazy2.png, the two lazy files, and p1.html to p9.html. config.xml, index.html and
        // force-sync.html are listed in files.txt but given no content here.
        return new String[]{"files.txt", list + "===TOTAL===\t15\t\n", "lazy.txt", "lazy1.png\nlazy2.png\n", "lazy1.png", "one", "lazy2.png", "two",
                "p1.html", "1", "p2.html", "2", "p3.html", "3", "p4.html", "4", "p5.html", "5", "p6.html", "6", "p7.html", "7", "p8.html", "8", "p9.html", "9"};
    }

    @Test
    public void splashShowsServerFaultThenOpensWebView() throws Exception {
        // The served config.xml becomes text that is not a config, so the check gets a reply it
        // cannot use. The WebView must still open, with code 4 and the versioncheck_error status.
        Files.write(new File(serverDir, "config.xml").toPath(), "not a config".getBytes());
        SplashScreenActivity splash = startSplash();
        assertNotNull(openWebView());
        assertEquals(4, app.getUpdateState().getCode());
        assertEquals(app.getString(R.string.versioncheck_error), splashStatus(splash));
    }

    @Test
    public void splashShowsConnectionFailureThenOpensWebView() throws Exception {
        // With the server down the check cannot connect, and the test expects code 5 with the
        // socket_error status.
        server.stop();
        try {
            SplashScreenActivity splash = startSplash();
            assertNotNull(openWebView());
            assertEquals(5, app.getUpdateState().getCode());
            assertEquals(app.getString(R.string.socket_error), splashStatus(splash));
        } finally {
            server.start();
        }
    }

    @Test
    public void offlineStartOpensWebViewWithoutCheck() {
        // With no network the test expects code 3 and no saved last sync time.
        Device.setNetwork(Device.NETWORK_NONE);
        assertNotNull(startApp());
        assertEquals(3, app.getUpdateState().getCode());
        assertNull(app.getLastSync());
    }

    @Test
    public void menuUpdateShowsEachOutcomeWithWebViewInFront() throws Exception {
        WebViewActivity web = startApp();
        shadowOf(web).clickMenuItem(R.id.action_update);
        // connect_server is expected right after the click, while the outcome toast comes later,
        // hence runUntil for noneed_update.
        assertEquals(app.getString(R.string.connect_server), lastToast());
        assertTrue(Device.runUntil(() -> app.getString(R.string.noneed_update).equals(lastToast()), 5000));

        Files.write(new File(serverDir, "config.xml").toPath(), "not a config".getBytes());
        shadowOf(web).clickMenuItem(R.id.action_update);
        assertTrue(Device.runUntil(() -> app.getString(R.string.versioncheck_error).equals(lastToast()), 5000));

        server.stop();
        try {
            shadowOf(web).clickMenuItem(R.id.action_update);
            assertTrue(Device.runUntil(() -> app.getString(R.string.socket_error).equals(lastToast()), 5000));
        } finally {
            server.start();
        }

        Device.setNetwork(Device.NETWORK_NONE);
        shadowOf(web).clickMenuItem(R.id.action_update);
        // The test expects no_internet right after the click, without running the device.
        assertEquals(app.getString(R.string.no_internet), lastToast());
    }

    @Test
    public void splashDownloadsWithProgressAndInstallsAtOnce() throws Exception {
        // Serves a newer package with one extra page. With the splash in front, the progress bar
        // must reach 100 and page2.html and the new packageDate must be installed by the time the
        // WebView opens.
        newerPackage(new String[0], "page2.html", "<html>two</html>");
        SplashScreenActivity splash = startSplash();
        assertNotNull(openWebView());
        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.splash_progress)).getProgress());
        assertTrue(installed("page2.html").exists());
        assertEquals("20270101000000", app.getAppConfig().getPackageDate());
    }

    @Test
    public void installPromptWithWebViewInFrontElseInstallAtOnceAndHideOverlay() throws Exception {
        WebViewActivity web = startApp();
        // The first array holds config setting/value pairs for the served package. startUrl and
        // updateScript are checked after the install: the WebView must load page2.html and run
        // updated().
        newerPackage(new String[]{"startUrl", "page2.html", "updateScript", "updated()"}, "page2.html", "<html>two</html>");
        shadowOf(web).clickMenuItem(R.id.action_update);
        // Declining the prompt: the download is still expected to finish (setLoadingPercent(100)
        // ran), but page2.html is not installed.
        waitForDialog().findViewById(R.id.negativeButton).performClick();
        Device.run(300);
        assertTrue(ranScript("setLoadingPercent(100)"));
        assertFalse(installed("page2.html").exists());

        // Asking again offers the same package; accepting it installs it, runs updated() and loads
        // the startUrl page.
        shadowOf(web).clickMenuItem(R.id.action_update);
        Dialog prompt = waitForDialog();
        assertEquals(app.getString(R.string.download_toast_info), ((TextView) prompt.findViewById(R.id.toast_title)).getText().toString());
        prompt.findViewById(R.id.positiveButton).performClick();
        assertTrue(Device.runUntil(() -> ranScript("updated()"), 5000));
        assertEquals("file:///" + installed("page2.html"), shadowOf(web.getWebView()).getLastLoadedUrl());
        assertEquals("20270101000000", app.getAppConfig().getPackageDate());

        // the user leaves the app while the next update is checked and downloaded
        newerPackageAgain("page3.html", "<html>three</html>");
        shadowOf(web).clickMenuItem(R.id.action_update);
        // No prompt button is clicked after this, so page3.html must appear on its own while the
        // activity is stopped, and the update overlay must end up GONE.
        webController.pause().stop();
        assertTrue(Device.runUntil(() -> installed("page3.html").exists(), 10000));
        Device.run(100);
        assertEquals(View.GONE, web.findViewById(R.id.update_overlay).getVisibility());
    }

    @Test
    public void forcedUpdateInstallsWithoutPrompt() throws Exception {
        WebViewActivity web = startApp();
        // With forceUpdate Y in the served config, page2.html must be installed with no dialog
        // showing, ending with the install_finish toast.
        newerPackage(new String[]{"forceUpdate", "Y"}, "page2.html", "<html>two</html>");
        shadowOf(web).clickMenuItem(R.id.action_update);
        assertTrue(Device.runUntil(() -> installed("page2.html").exists(), 10000));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Device.runUntil(() -> app.getString(R.string.install_finish).equals(lastToast()), 5000));
    }

    @Test
    public void sizeOverMobileLimitAsksFirst() throws Exception {
        // Random(1) gives the same 700 KiB every run, and random data barely compresses, so the
        // download stays large.
        byte[] big = new byte[700 * 1024];
        new Random(1).nextBytes(big);
        newerPackage(new String[0]);
        Files.write(new File(serverDir, "big.bin").toPath(), big);
        // On a mobile network the size must be asked about first, in an AlertDialog whose message
        // gives it in kB.
        Device.setNetwork(Device.NETWORK_MOBILE);
        startSplash();
        AlertDialog sizeDialog = (AlertDialog) waitForDialog();
        assertTrue(shadowOf(sizeDialog).getMessage().toString().contains("kB"));
        // Declining must leave neither big.bin nor the downloaded zip; a new UpdateState is used
        // only to find the zip's path.
        sizeDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        WebViewActivity web = openWebView();
        assertFalse(installed("big.bin").exists());
        assertFalse(new UpdateState(app).getZipFile().exists());

        shadowOf(web).clickMenuItem(R.id.action_update);
        // Waits for an AlertDialog other than the declined one, accepts it, then accepts the
        // install prompt that follows.
        assertTrue(Device.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != sizeDialog, 5000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(Device.runUntil(() -> installed("big.bin").exists(), 10000));
    }

    @Test
    public void notEnoughSpaceWarnsAndDownloadsNothing() throws Exception {
        startApp();
        UpdateState state = app.getUpdateState();
        // Fills the update state by hand, without the server: an update one byte larger than the
        // package store's usable space, code 2 and the sync-ready state. The test then expects the
        // not_enough_space_on_device alert and no zip file.
        state.read(new JSONObject().put("update", "Y").put("size", app.getPackageStore().getUsableSpace() + 1));
        state.setCode(2);
        app.setApplicationState(AppdialogApplication.STATE_SYNCSTATEREADY);
        Device.run(500);
        assertEquals(app.getString(R.string.not_enough_space_on_device), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(state.getZipFile().exists());
    }

    @Test
    public void installDeletesUnlistedFilesAndLazyLoadsMissingOnes() throws Exception {
        WebViewActivity web = startApp();
        // old.html is not in the new files.txt, so the install must delete it.
        Files.write(installed("old.html").toPath(), "old".getBytes());
        newerPackage(new String[0], packageWithLazyFiles());
        shadowOf(web).clickMenuItem(R.id.action_update);
        waitForDialog().findViewById(R.id.positiveButton).performClick();
        // The lazy files must arrive after the install, announced to the page with
        // showLazyLoadNotification(1, 2) and (2, 2), and with the served content.
        assertTrue(Device.runUntil(() -> installed("lazy1.png").exists() && installed("lazy2.png").exists(), 10000));
        assertFalse(installed("old.html").exists());
        assertTrue(ranScript("showLazyLoadNotification(1, 2)"));
        assertTrue(ranScript("showLazyLoadNotification(2, 2)"));
        assertEquals("one", new String(Files.readAllBytes(installed("lazy1.png").toPath())));
    }

    @Test
    public void postponedLazyLoadingFetchesNothing() throws Exception {
        WebViewActivity web = startApp();
        ((WebViewJavaScriptInterface) shadowOf(web.getWebView()).getJavascriptInterface("appdialog")).postponeLazyLoad();
        newerPackage(new String[0], packageWithLazyFiles());
        shadowOf(web).clickMenuItem(R.id.action_update);
        waitForDialog().findViewById(R.id.positiveButton).performClick();
        assertTrue(Device.runUntil(() -> installed("p9.html").exists(), 10000));
        Device.run(500);
        assertFalse(installed("lazy1.png").exists() || installed("lazy2.png").exists());
    }

    @Test
    public void wakeUpFromBackgroundSyncsSilentlyAndAppliesUpdateAndRefreshesPage() throws Exception {
        WebViewActivity web = startApp();
        // The new package changes index.html, the page on screen, and adds area/info.html for the
        // second half of the test.
        newerPackage(new String[0], "index.html", "<html>new index</html>", "area/info.html", "<html>info</html>");
        wakeUp();
        // The wake-up must sync without any dialog: the page gets showWakeUpNotification, then
        // refreshCurrentPage once the new index.html is in place.
        assertTrue(ranScript("showWakeUpNotification"));
        assertTrue(Device.runUntil(() -> ranScript("refreshCurrentPage"), 10000));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("<html>new index</html>", new String(Files.readAllBytes(installed("index.html").toPath())));

        // a page in a subfolder
        web.loadFile("area/info.html");
        // Cleared so the next refreshCurrentPage check cannot match the call from the first
        // wake-up.
        scripts().clear();
        newerPackageAgain("area/info.html", "<html>new info</html>");
        wakeUp();
        assertTrue(Device.runUntil(() -> ranScript("refreshCurrentPage"), 10000));
        assertEquals("<html>new info</html>", new String(Files.readAllBytes(installed("area/info.html").toPath())));
    }

    /** The user leaves the app and comes back after its wake-up time */
    private void wakeUp() {
        // wakeUpMinutes -1 and a last sync one minute ago make the wake-up due;
        // wakeUpRulesStartASyncOnlyWhenDue shows ten seconds is already enough, while one second
        // is not. The activity is then paused, stopped and brought back, and the check is expected
        // after the resume.
        setInstalled("wakeUpMinutes", "-1");
        app.saveLastSync(utcAgo(60000));
        webController.pause().stop();
        Device.run(1000);
        webController.restart().resume();
    }

    @Test
    public void wakeUpRulesStartASyncOnlyWhenDue() {
        // No activity is started here: the package and config are set up directly and checkWakeUp
        // is called by hand.
        app.initPackage();
        app.loadAppConfig();
        app.saveLastSync(utcAgo(1000));
        assertEquals(0, app.checkWakeUp(false));                         // wake-up 0, sync 240 minutes, just synced
        setInstalled("syncMinutes", "-1");
        // syncMinutes -1 makes the periodic sync due even though the last sync was one second ago.
        assertEquals(AppdialogApplication.WAKEUP_STATUS_SYNC, app.checkWakeUp(false));
        Device.run(500);
        setInstalled("wakeUpMinutes", "30");
        app.saveLastSync(utcAgo(1000));
        // wakeUpMinutes 30 with a sync one second ago gives NOTYET without the flag, but WAKEUP
        // with it.
        assertEquals(AppdialogApplication.WAKEUP_STATUS_NOTYET, app.checkWakeUp(false));
        assertEquals(AppdialogApplication.WAKEUP_STATUS_WAKEUP, app.checkWakeUp(true));
        Device.run(500);
        setInstalled("wakeUpMinutes", "-1");
        app.saveLastSync(utcAgo(1000));
        // At -1 wake-up minutes a sync one second old still gives NOTYET, while one ten seconds
        // old gives WAKEUP.
        assertEquals(AppdialogApplication.WAKEUP_STATUS_NOTYET, app.checkWakeUp(false));
        app.saveLastSync(utcAgo(10000));
        assertEquals(AppdialogApplication.WAKEUP_STATUS_WAKEUP, app.checkWakeUp(false));
    }

    @Test
    public void periodicSyncCheckRunsAfterItsMinutes() {
        startApp();
        // With the last sync two hours ago, idling the main looper for 61 seconds must start the
        // periodic check, shown by connect_server and then noneed_update.
        app.saveLastSync(utcAgo(2 * 3600 * 1000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(app.getString(R.string.connect_server), lastToast());
        assertTrue(Device.runUntil(() -> app.getString(R.string.noneed_update).equals(lastToast()), 5000));
    }

    @Test
    public void menuResetRestoresBundledPackage() throws Exception {
        WebViewActivity web = startApp();
        Files.write(installed("extra.html").toPath(), "extra".getBytes());
        // An extra file and a later installed packageDate; reset must remove the file, bring back
        // the bundled packageDate and reload index.html.
        setInstalled("packageDate", "20270101000000");
        shadowOf(web).clickMenuItem(R.id.action_reset);
        assertFalse(installed("extra.html").exists());
        assertEquals("20260801000000", app.getAppConfig().getPackageDate());
        assertEquals("file:///" + installed("index.html"), shadowOf(web.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void olderInstalledPackageIsReplacedUnlessOverrideUrl() throws Exception {
        // Builds an installed config.xml from the bundled one in the source tree, but with an
        // older packageDate.
        String old = new String(Files.readAllBytes(new File("src/main/assets/app/config.xml").toPath()))
                .replace("20260801000000</packageDate>", "20250101000000</packageDate>");
        try (FileWriter writer = new FileWriter(installed("config.xml"))) {
            // First with overrideUrl added: initPackage must keep the older installed package.
            writer.write(old.replace("</config>", "<overrideUrl>http://127.0.0.1:8765/</overrideUrl></config>"));
        }
        app.initPackage();
        assertEquals("20250101000000", app.getAppConfig().getPackageDate());

        try (FileWriter writer = new FileWriter(installed("config.xml"))) {
            // Then without overrideUrl: starting the app must replace it with the bundled
            // package's date.
            writer.write(old);
        }
        startApp();
        assertEquals("20260801000000", app.getAppConfig().getPackageDate());
    }

    @Test
    public void forceSyncPageOpensAfterConfiguredDays() {
        // With the last sync 31 days ago and no network, the app must open force-sync.html instead
        // of index.html.
        app.saveLastSync(utcAgo(31L * 24 * 3600 * 1000));
        Device.setNetwork(Device.NETWORK_NONE);
        WebViewActivity web = startApp();
        assertEquals("file:///" + installed("force-sync.html"), shadowOf(web.getWebView()).getLastLoadedUrl());
    }
}
