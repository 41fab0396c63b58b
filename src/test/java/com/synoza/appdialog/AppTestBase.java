/*
 * Gives the app tests a common setup: one package server per test class serving a temp directory,
 * which is refilled from src/main/assets/app before each test, and a device that each test boots
 * and shuts down. Subclasses go from the launcher to the WebViewActivity with startApp, or with
 * startSplash then openWebView. They change what the server offers with newerPackage, and inspect
 * the app through scripts, ranScript and lastToast. @Config installs RecordingWebView as the
 * WebView shadow, so every evaluateJavascript call lands in one static list that boot empties.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.synoza.device.Device;
import com.synoza.server.PackageServer;
import com.synoza.util.OperationFileHelper;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Runs the app on the device stand-in against the server replacement, which serves a fresh copy of the bundled package to each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.RecordingWebView.class)
public abstract class AppTestBase {

    /** Keeps every script a web view evaluates, not only the last one */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so that scripts from any web view a test creates end up in one place; boot clears
         * it, so it holds only the current test's scripts.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Delegating keeps ShadowWebView's own tracking of the last script and callback
            // working, which PageLoadingTest reads through getLastEvaluatedJavascriptCallback.
            super.evaluateJavascript(script, callback);
        }
    }

    protected static PackageServer server;
    protected static File serverDir;
    protected AppdialogApplication app;
    protected ActivityController<? extends Activity> webController;
    protected ActivityController<SplashScreenActivity> splashController;

    @BeforeClass
    public static void startServer() throws Exception {
        serverDir = Files.createTempDirectory("package").toFile();
        // The browser test loads a page from this same port.
        server = new PackageServer(8765, serverDir);
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The server is stopped before the directory it serves from is deleted.
        server.stop();
        OperationFileHelper.deleteRecursively(serverDir);
    }

    @Before
    public void boot() throws IOException {
        // Clearing first is required: Files.copy without REPLACE_EXISTING throws if a file from
        // the previous test is still there. It also discards whatever newerPackage changed.
        OperationFileHelper.clearDirectory(serverDir);
        for (File file : new File("src/main/assets/app").listFiles()) {
            Files.copy(file.toPath(), new File(serverDir, file.getName()).toPath());
        }
        RecordingWebView.scripts.clear();
        Device.boot();
        app = (AppdialogApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void settle() {
        Device.run(200);
        Device.shutdown();
    }

    /** Starts the app from its launcher and returns the web view it opens */
    protected WebViewActivity startApp() {
        startSplash();
        return openWebView();
    }

    /** Starts the launcher activity */
    protected SplashScreenActivity startSplash() {
        // setup() drives the activity through create, start and resume, so the splash begins its
        // own work right away.
        splashController = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return splashController.get();
    }

    /** Waits until the app starts the web view, launches it and closes the finished splash, as the device does */
    protected WebViewActivity openWebView() {
        // Fails the test if the splash has not asked for another activity within the limit.
        assertTrue(Device.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        webController = Device.launchStartedController();
        // A splash that called finish is driven to destroy as the system would do; one still
        // running is left alone.
        if (splashController.get().isFinishing()) {
            splashController.pause().stop().destroy();
        }
        Device.run(100);
        // The cast assumes the started activity is the WebViewActivity.
        return (WebViewActivity) webController.get();
    }

    /** Makes the served package newer than the bundled one, with the given config settings and files (name, content pairs) */
    protected static void newerPackage(String[] settings, String... files) throws IOException {
        File config = new File(serverDir, "config.xml");
        // Moves packageDate past the bundled package's date so the app treats the served package
        // as newer.
        OperationFileHelper.updateXmlElement(config, "packageDate", "20270101000000");
        String xml = new String(Files.readAllBytes(config.toPath()), "UTF-8");
        StringBuilder extra = new StringBuilder();
        // Settings are tag and value pairs, and an odd last entry is ignored; {"landingPage",
        // "update.html"} appends <landingPage>update.html</landingPage> just before the closing
        // config tag. Values are written without XML escaping.
        for (int i = 0; i + 1 < settings.length; i += 2) {
            extra.append("<").append(settings[i]).append(">").append(settings[i + 1]).append("</").append(settings[i]).append(">");
        }
        Files.write(config.toPath(), xml.replace("</config>", extra + "</config>").getBytes("UTF-8"));
        // Files are name and content pairs; mkdirs allows nested names such as "dir/page.html".
        for (int i = 0; i + 1 < files.length; i += 2) {
            File file = new File(serverDir, files[i]);
            file.getParentFile().mkdirs();
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(files[i + 1]);
            }
        }
    }

    protected static List<String> scripts() {
        return RecordingWebView.scripts;
    }

    /**
     * Plain substring match over every script recorded since the last clear.
     */
    protected static boolean ranScript(String part) {
        for (String script : scripts()) {
            if (script.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Text of the most recent toast, or null if none was shown.
     */
    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
