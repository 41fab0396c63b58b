/*
 * Exercises the page's calls through the "appdialog" JavaScript interface against the running
 * package server. It covers single, queued and parameterised server requests, an update started by
 * an answer, socket messages tied to pause and resume, push token registration, nonce popping, and
 * the browser, image viewer, dialog and loading helpers. start() must run first because it
 * launches the app and fetches the interface into web and page. Results are read from recorded
 * scripts, toasts, dialogs and the server's own records: the client count from sendMessage and the
 * map from getTokens.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.synoza.device.Device;
import com.synoza.util.AppPreferences;
import com.synoza.util.ToastDialog;
import com.synoza.util.WebViewJavaScriptInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The page's calls through the appdialog bridge, on the started app against the server replacement */
public class PageBridgeTest extends AppTestBase {

    private WebViewActivity web;
    private WebViewJavaScriptInterface page;

    private void start() {
        web = startApp();
        page = (WebViewJavaScriptInterface) shadowOf(web.getWebView()).getJavascriptInterface("appdialog");
    }

    @Test
    public void serverCallsReachServerAndAnswersReachPage() throws Exception {
        start();
        // Only one started request may be pending; the second call is refused with a toast while
        // the first is still in flight.
        page.startRequest("got", "it's");
        page.startRequest("other", "x");
        assertEquals("Another request is still pending. Please wait until finished.", lastToast());
        assertTrue(Device.runUntil(() -> ranScript("got('{"), 5000));
        // The apostrophe in the data comes back escaped as \' inside the callback's single-quoted
        // argument.
        assertTrue(ranScript("\"data\":\"it\\'s\""));
        // Clearing first means the order check below sees only the queued answers.
        scripts().clear();
        page.queueRequest("first", "1");
        page.queueRequest("second", "2");
        page.queueRequest("third", "3");
        assertTrue(Device.runUntil(() -> ranScript("third('"), 5000));
        // (?s) lets "." span line breaks, so this requires the first, second and third callbacks
        // to appear in that order.
        assertTrue(String.join("", scripts()).matches("(?s).*first\\('.*second\\('.*third\\('.*"));
        page.queueRequest("failed", "{\"appState\":90}");
        page.queueRequest("next", "n");
        // The queue goes on after the "failed" request: the next request's callback still runs,
        // and "failed" still gets its own callback.
        assertTrue(Device.runUntil(() -> ranScript("next('"), 5000));
        assertTrue(ranScript("failed('"));
        page.startRequestWithParams("params", "[\"a\",\"b\"]", "ev");
        assertTrue(Device.runUntil(() -> ranScript("params('"), 5000));
        assertTrue(ranScript("\"args\":[\"a\",\"b\"]") && ranScript("\"event\":\"ev\""));
        page.startRequest("asked", "{\"script\":\"ran()\",\"functionName\":\"named\"}");
        assertTrue(Device.runUntil(() -> ranScript("asked('"), 5000));
        // An answer carrying script and functionName runs both: the script as given and the named
        // function called with no arguments.
        assertTrue(ranScript("ran()") && ranScript("named()"));

        scripts().clear();
        // With an empty argument list the call ends with hideLoading and the versioncheck_error
        // toast.
        page.startRequestWithParams("params", "[]", "ev");
        assertTrue(Device.runUntil(() -> ranScript("hideLoading()"), 5000));
        assertEquals(app.getString(R.string.versioncheck_error), lastToast());
    }

    @Test
    public void answerWithUpdateStartsUpdate() throws Exception {
        start();
        // With no settings, newerPackage only moves the package date forward. The next answer then
        // leads to an update: a ToastDialog, showLocalLoading and the background-sync toast.
        newerPackage(new String[0]);
        page.startRequest("got", "x");
        assertTrue(Device.runUntil(() -> ShadowDialog.getLatestDialog() instanceof ToastDialog, 10000));
        assertTrue(ranScript("showLocalLoading()"));
        assertEquals(app.getString(R.string.sync_in_background), lastToast());
    }

    /** The clients of the room once the socket had time to (dis)connect: the server must not send meanwhile */
    private int roomClients(JSONObject message) {
        // Waits before sending so that the socket has finished connecting or disconnecting;
        // returns how many room clients the server sent to.
        Device.run(2000);
        return server.sendMessage("room", message);
    }

    @Test
    public void socketMessagesReachPageWhileResumed() throws Exception {
        start();
        JSONObject message = new JSONObject().put("text", "hi");
        page.openSocket("room");
        assertEquals(1, roomClients(message));
        assertTrue(Device.runUntil(() -> ranScript("webSocketEvent({\"text\":\"hi\"})"), 5000));
        webController.pause();
        // Pausing the activity drops its socket, so no client is left in the room.
        assertEquals(0, roomClients(message));
        // Cleared so that the check below must see a new delivery after resuming.
        scripts().clear();
        webController.resume();
        assertEquals(1, roomClients(message));
        assertTrue(Device.runUntil(() -> ranScript("webSocketEvent({\"text\":\"hi\"})"), 5000));
    }

    @Test
    public void pushTokenIsSharedWithServer() {
        start();
        page.sendFcmTokenToServer();
        // The server keeps the token under the device's uuid, and it must match the token from
        // FirebaseInstanceId.
        assertEquals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken(), server.getTokens().get("device-0001"));
    }

    @Test
    public void noncesOfSyncArePoppedInOrder() {
        start();
        // Startup leaves three nonces joined by ";"; popNonce hands them out front to back and
        // returns null once they are used up.
        String[] nonces = AppPreferences.getPreferences(app).getString("nonces", "").split(";");
        assertEquals(3, nonces.length);
        for (String nonce : nonces) {
            assertEquals(nonce, page.popNonce());
        }
        assertNull(page.popNonce());
    }

    @Test
    public void browserShowsUrlWithTitleAndToolbarAndCloses() {
        start();
        for (String position : new String[] {"top", "bottom"}) {
            page.openBrowser("http://127.0.0.1:8765/", "Title", position);
            BrowserActivity browser = (BrowserActivity) Device.launchStarted();
            assertEquals("Title", ((TextView) browser.findViewById(R.id.browser_title)).getText().toString());
            // The toolbar sits at index 0 of the root layout for "top" and at index 1 for
            // "bottom".
            assertEquals(position.equals("top") ? 0 : 1, ((LinearLayout) browser.findViewById(R.id.browser_root))
                    .indexOfChild(browser.findViewById(R.id.browser_toolbar)));
            assertEquals("http://127.0.0.1:8765/", shadowOf((WebView) browser.findViewById(R.id.browser_view)).getLastLoadedUrl());
            browser.findViewById(R.id.browser_close).performClick();
            assertTrue(browser.isFinishing());
        }
    }

    @Test
    public void imageViewerShowsPackageFileOrServerImageOnline() throws Exception {
        start();
        File icon = new File("src/main/res/mipmap-mdpi/icon.png");
        // A file in the package's files directory is shown straight from disk, while remote.png
        // exists only on the server.
        Files.copy(icon.toPath(), new File(app.getPackageStore().getFilesDir(), "local.png").toPath());
        Files.copy(icon.toPath(), new File(serverDir, "remote.png").toPath());
        page.openImageViewer("local.png");
        ImageView local = Device.launchStarted().findViewById(R.id.image_view);
        assertTrue(((BitmapDrawable) local.getDrawable()).getBitmap() != null);
        page.openImageViewer("remote.png");
        // Remote images are loaded through a server URL that carries the device uuid and a numeric
        // otp parameter.
        assertTrue(shadowOf(app).peekNextStartedActivity().getStringExtra("url")
                .matches(".*app.php\\?action=file&app=stadtmission&uuid=device-0001&otp=\\d+&id=remote.png"));
        ImageView remote = Device.launchStarted().findViewById(R.id.image_view);
        // The remote image arrives asynchronously, so the test polls until a bitmap is set.
        assertTrue(Device.runUntil(() -> remote.getDrawable() != null && ((BitmapDrawable) remote.getDrawable()).getBitmap() != null, 5000));
        Device.setNetwork(Device.NETWORK_NONE);
        // Offline, the viewer is not started and a toast says the action needs a connection.
        page.openImageViewer("other.png");
        assertEquals("Aktion nur online m\u00f6glich", lastToast());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void dialogsAndHelpersForThePage() throws Exception {
        start();
        page.showConfirmDialog("Sure?", "Question", "confirmed");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.run(50);
        // The negative button never calls the callback; the positive one calls it behind a typeof
        // guard.
        assertFalse(ranScript("confirmed"));
        page.showConfirmDialog("Sure?", "Question", "confirmed");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.run(50);
        assertTrue(ranScript("if (typeof confirmed == 'function') confirmed();"));
        page.showAlert("Text", "Title");
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Text", alert.getMessage().toString());
        assertEquals("Title", alert.getTitle().toString());
        page.showToast("Hello", 0);
        assertEquals("Hello", lastToast());
        page.setLoadingIndicator(true);
        assertTrue(ranScript("showLoading();"));
        page.setLoadingIndicator(false);
        assertTrue(ranScript("hideLoading();"));
        page.callWebViewFunction("fn", "it's");
        // The argument's apostrophe is escaped for the single-quoted JavaScript string.
        assertTrue(ranScript("if (typeof fn === 'function') fn('it\\'s');"));

        File content = new File(app.getPackageStore().getFilesDir(), "content.html");
        Files.write(content.toPath(), "<html></html>".getBytes());
        page.showInWebView("content.html", "{\"a\":1}", "{\"b\":2}");
        // Once the page has loaded, showContent is called with both JSON strings passed through
        // unchanged.
        assertTrue(Device.runUntil(() -> ranScript("showContent({\"a\":1}, {\"b\":2})"), 2000));
        assertEquals("file:///" + content, shadowOf(web.getWebView()).getLastLoadedUrl());
        page.loadFile("index.html");
        assertTrue(shadowOf(web.getWebView()).getLastLoadedUrl().endsWith("/index.html"));
        // loadLocalFile resolves the name inside the package's files directory.
        page.loadLocalFile("content.html");
        assertEquals("file:///" + content, shadowOf(web.getWebView()).getLastLoadedUrl());
    }
}
