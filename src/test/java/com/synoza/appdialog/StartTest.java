/*
 * Checks the first launch on a fresh install: startSplash must leave index.html in the package
 * store's files directory. openWebView must then show the WebView with state code 1, the
 * noneed_update status on the splash and index.html as the last loaded URL. After Device.run(100)
 * the page must report that it is loaded.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.synoza.device.Device;

import org.junit.Test;

import java.io.File;

public class StartTest extends AppTestBase {

    @Test
    public void freshInstallExtractsBundledPackageChecksAndOpensIndex() {
        SplashScreenActivity splash = startSplash();
        File index = new File(app.getPackageStore().getFilesDir(), "index.html");
        assertTrue(index.exists());

        WebViewActivity webView = openWebView();
        assertEquals(1, app.getUpdateState().getCode());
        assertEquals(app.getString(R.string.noneed_update), ((TextView) splash.findViewById(R.id.splash_status)).getText().toString());
        assertEquals("file:///" + index, shadowOf(webView.getWebView()).getLastLoadedUrl());
        Device.run(100);
        assertTrue(webView.isPageLoaded());
    }
}
