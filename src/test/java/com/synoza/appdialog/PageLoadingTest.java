/*
 * Checks what WebViewActivity decides on its own: which page it loads from an update's landing
 * page, a pending URL, intent extras and appdialog deep links. It also covers how an intent's
 * message is shown and its script run, how keys and back presses are handled, and how its
 * WebViewClient routes links. open builds a fresh activity for an intent through setup. loaded
 * compares the last loaded URL with a file in the package's files directory, and write puts a
 * minimal page there.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.synoza.device.Device;
import com.synoza.util.AppPreferences;
import com.synoza.util.WebViewJavaScriptInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** What WebViewActivity loads and does on its own: landing pages, intents, back key, links */
public class PageLoadingTest extends AppTestBase {

    private static WebViewActivity open(Intent intent) {
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    private File file(String name) {
        return new File(app.getPackageStore().getFilesDir(), name);
    }

    private void loaded(String page, WebViewActivity web) {
        assertEquals("file:///" + file(page), shadowOf(web.getWebView()).getLastLoadedUrl());
    }

    private void write(String name) throws IOException {
        Files.write(file(name).toPath(), "<html></html>".getBytes());
    }

    @Test
    public void landingPageOfUpdatePendingUrlIntentOrDeepLink() throws Exception {
        // The newer package names update.html as its landing page, so the first start loads it.
        newerPackage(new String[] {"landingPage", "update.html"}, "update.html", "<html></html>");
        WebViewActivity web = startApp();
        loaded("update.html", web);

        // Language variants are named like page_<lang>.html after the current locale's language
        // code.
        String lang = "_" + Locale.getDefault().getLanguage() + ".html";
        write("page.html");
        write("page" + lang);
        write("plain.html");
        ((WebViewJavaScriptInterface) shadowOf(web.getWebView()).getJavascriptInterface("appdialog")).setPendingUrl("plain.html");
        // A pending URL wins once; the following open is back on the update's landing page, so the
        // pending URL is used up.
        loaded("plain.html", open(new Intent()));
        loaded("update.html", open(new Intent()));

        web = open(new Intent().putExtra("landingPage", "page.html?a=1&b=x%20y#top"));
        // With a language variant present it is loaded instead, and the fragment is kept on the
        // URL.
        assertEquals("file:///" + file("page" + lang) + "#top", shadowOf(web.getWebView()).getLastLoadedUrl());
        SharedPreferences preferences = AppPreferences.getPreferences(app);
        // Each query parameter is stored decoded as a cli_<name> preference: "x%20y" becomes "x
        // y".
        assertEquals("1", preferences.getString("cli_a", null));
        assertEquals("x y", preferences.getString("cli_b", null));

        write("stadtmission-app-news.html");
        // A missing landing page falls back to the news page written here, and to index.html once
        // that page is deleted.
        loaded("stadtmission-app-news.html", open(new Intent().putExtra("landingPage", "missing.html")));
        file("stadtmission-app-news.html").delete();
        loaded("index.html", open(new Intent().putExtra("landingPage", "missing.html")));

        // The deep link's path names the page, and its query fills cli_ preferences in the same
        // way.
        loaded("plain.html", open(new Intent(Intent.ACTION_VIEW, Uri.parse("appdialog://stadtmission/plain.html?c=3"))));
        assertEquals("3", preferences.getString("cli_c", null));
        // An empty path loads the current landing page.
        loaded("update.html", open(new Intent(Intent.ACTION_VIEW, Uri.parse("appdialog://stadtmission/?topic=choir"))));
        assertEquals("choir", preferences.getString("cli_topic", null));
        write("../outside.html");
        // A path that decodes to a parent-directory step loads index.html, even though the file it
        // points to exists.
        loaded("index.html", open(new Intent(Intent.ACTION_VIEW, Uri.parse("appdialog://stadtmission/..%2Foutside.html"))));
    }

    @Test
    public void intentMessageShowsAsAlertOrToastAndScriptRunsOnLoad() {
        startApp();
        // Created but not started: the alert already shows with the gcm_message title, while the
        // script waits until the activity resumes.
        ActivityController<WebViewActivity> created = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra("message", "Hello").putExtra("script", "greeted()")).create();
        assertFalse(ranScript("greeted()"));
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Hello", alert.getMessage().toString());
        assertEquals(app.getString(R.string.gcm_message), alert.getTitle().toString());
        created.start().resume();
        Device.run(50);
        assertTrue(ranScript("greeted()"));

        open(new Intent().putExtra("message", "Hello").putExtra("title", "News"));
        assertEquals("News", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // With alert set to "toast", title and message are shown as one toast, separated by a
        // newline.
        open(new Intent().putExtra("message", "Hello").putExtra("title", "News").putExtra("alert", "toast"));
        assertEquals("News\nHello", lastToast());
    }

    private static void back(WebViewActivity web, String pageType) {
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The back key makes the app evaluate a script to ask for the page type; the helper
        // answers it directly with a JSON-quoted string.
        shadowOf(web.getWebView()).getLastEvaluatedJavascriptCallback().onReceiveValue(pageType);
    }

    @Test
    public void keysReachPageAndBackExitsFromIndexOnSecondPressElseNavigatesBack() {
        WebViewActivity closed = startApp();
        // The first web activity is destroyed and a fresh one opened, so the test can show that
        // finishing the new one leaves the old one untouched.
        webController.pause().stop().destroy();
        WebViewActivity web = open(new Intent());
        List<Integer> keys = new ArrayList<>();
        // Robolectric gives the web view no size, so the frame around it takes the focus and the keys
        View frame = (View) web.getWebView().getParent();
        frame.setFocusable(true);
        frame.requestFocus();
        frame.setOnKeyListener((view, code, event) -> keys.add(code));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_A), keys);
        back(web, "\"index\"");
        // The first back press on the index page only warns.
        assertEquals(app.getString(R.string.back_exit), lastToast());
        Device.run(2100);
        // Once the warning window has passed, a back press on the index page only warns again.
        back(web, "\"index\"");
        assertFalse(web.isFinishing());
        back(web, "\"detail\"");
        // On any other page, back navigates within the page instead of leaving it.
        assertTrue(ranScript("navigateBack();"));
        back(web, "\"index\"");
        // A second press soon after the warning finishes the activity.
        assertTrue(web.isFinishing());
        assertFalse(closed.isFinishing());
    }

    @Test
    public void linksGoOutStayInsideOrReportMissingTargetsAndLongPress() {
        WebViewActivity web = startApp();
        WebView view = web.getWebView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        // An external https link is handed to the system as ACTION_VIEW and consumed.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.org/a"));
        Intent external = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://example.org/a", external.getDataString());
        String dir = "file://" + app.getPackageStore().getFilesDir();
        // Links into the package directory that point to missing files are consumed with a toast:
        // file_not_found for the document, page_not_found for the HTML page.
        assertTrue(client.shouldOverrideUrlLoading(view, dir + "/file_doc.pdf"));
        assertEquals(app.getString(R.string.file_not_found), lastToast());
        assertTrue(client.shouldOverrideUrlLoading(view, dir + "/missing.html"));
        assertEquals(app.getString(R.string.page_not_found), lastToast());
        assertFalse(client.shouldOverrideUrlLoading(view, dir + "/index.html"));
        // The load_internal=true query keeps an external link inside the web view, and nothing
        // else is started.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/b?load_internal=true"));
        assertNull(shadowOf(app).getNextStartedActivity());
        view.performLongClick();
        // A long press makes the app schedule window.longPress after a 100 ms timeout.
        assertTrue(ranScript("setTimeout(window.longPress, 100)"));
    }
}
