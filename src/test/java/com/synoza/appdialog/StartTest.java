package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.synoza.device.Device;
import com.synoza.server.PackageServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static PackageServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new PackageServer(8765, new File("src/main/assets/app"));
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void freshInstallExtractsBundledPackageChecksAndOpensIndex() {
        Device.boot();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        AppdialogApplication app = (AppdialogApplication) splash.getApplication();
        File index = new File(app.getPackageStore().getFilesDir(), "index.html");
        assertTrue(index.exists());

        assertTrue(Device.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        assertEquals(1, app.getUpdateState().getCode());
        assertEquals(app.getString(R.string.noneed_update), ((TextView) splash.findViewById(R.id.splash_status)).getText().toString());
        assertTrue(splash.isFinishing());

        WebViewActivity webView = (WebViewActivity) Device.launchStarted();
        assertEquals("file:///" + index, shadowOf(webView.getWebView()).getLastLoadedUrl());
        Device.run(100);
        assertTrue(webView.isPageLoaded());
    }
}
