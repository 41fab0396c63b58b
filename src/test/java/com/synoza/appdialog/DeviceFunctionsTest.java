/*
 * Drives the app's device features through the "appdialog" JavaScript interface of the started
 * WebViewActivity: SMS, the location, recording and storage permissions, the file chooser, where
 * data is stored, and the notification-settings menu item. Helpers play the user's part. answer
 * settles a pending permission request and delivers the result through the intent the activity
 * started. proceed confirms the rationale dialog, and pick taps a file in the picker the app
 * opened. page() must run first because it sets web, which answer and pick read. Checks then look
 * at the scripts the page received, toasts, dialogs, preferences and the files copied into the
 * upload directory.
 */
package com.synoza.appdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.internal.telephony.ISms;
import com.synoza.device.Device;
import com.synoza.util.AppPreferences;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.WebViewJavaScriptInterface;

import droidninja.filepicker.FilePickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

public class DeviceFunctionsTest extends AppTestBase {

    /**
     * Set by page(); answer and pick dereference it.
     */
    private WebViewActivity web;

    private WebViewJavaScriptInterface page() {
        web = startApp();
        return (WebViewJavaScriptInterface) shadowOf(web.getWebView()).getJavascriptInterface("appdialog");
    }

    /** The user answers the permission request; the result comes back as the system sends it. Returns the request code */
    private int answer(boolean grant) {
        // Robolectric records the permission request and the activity started for its result; both
        // are needed to send the answer back the way the framework does.
        ShadowActivity.PermissionsRequest request = shadowOf(web).getLastRequestedPermission();
        Intent asked = shadowOf(web).getNextStartedActivityForResult().intent;
        // A new int array is all zeros, which equals PERMISSION_GRANTED, so only a denial has to
        // fill in results.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // Updating the app's permission state as well means later checkSelfPermission calls
            // agree with the answer.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        // Returning the started intent with the permission name and result extras reaches the
        // activity along the framework's permission-result path.
        shadowOf(web).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return request.requestCode;
    }

    /** The user confirms the rationale dialog; returns its message */
    private String proceed() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the request that follows the click happen before answer looks for it.
        Device.run(20);
        return shadowOf(dialog).getMessage().toString();
    }

    /** The user taps the file in the picker the app started, which returns to the app */
    private void pick(File file) {
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(FilePickerActivity.class, started.intent).setup().get();
        // Assumes the picker's first content child is a ListView whose ArrayAdapter holds absolute
        // paths; getPosition gives -1 for a file that is not listed.
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(list).performItemClick(((ArrayAdapter<String>) list.getAdapter()).getPosition(file.getAbsolutePath()));
        // Hands the picker's result code and intent back to the app, as if the picker had
        // finished.
        shadowOf(web).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static File file(String name, int size) throws Exception {
        // Writes size zero bytes, so size 0 gives an empty file.
        return Files.write(new File(Environment.getExternalStorageDirectory(), name).toPath(), new byte[size]).toFile();
    }

    private File upload(String name) {
        return new File(app.getPackageStore().getUploadDir(), name);
    }

    @Test
    public void smsAsksThenSendsLongTextInParts() {
        // the device's SIM card: its SMS service, which Robolectric does not have
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override
            public int getPreferredSmsSubscription() {
                return 1;
            }

            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        WebViewJavaScriptInterface page = page();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Without the permission, sending fails: the failure toast names the number and no message
        // is recorded.
        assertFalse(page.sendSms("+49170", "hello"));
        assertEquals(app.getString(R.string.sms_failure, "+49170"), lastToast());
        assertNull(sms.getLastSentMultipartTextMessageParams());

        page.checkSmsPermission("smsAllowed");
        // The request code identifies the SMS request, and a refusal reaches the callback as
        // false.
        assertEquals(WebViewActivity.MY_SMS_PERMISSIONS, answer(false));
        assertTrue(ranScript("smsAllowed(false)"));
        page.checkSmsPermission("smsAllowed");
        answer(true);
        assertTrue(ranScript("smsAllowed(true)"));

        // A new char[400] is all '\0', so the replace yields 400 'x' characters, which the app
        // sends as three parts that join back to the text.
        String text = new String(new char[400]).replace('\0', 'x');
        assertTrue(page.sendSms("+49170", text));
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals("+49170", sent.getDestinationAddress());
        assertEquals(3, sent.getParts().size());
        assertEquals(text, String.join("", sent.getParts()));
        assertEquals(app.getString(R.string.sms_success, "+49170"), lastToast());
    }

    @Test
    public void locationRefusalIsRemembered() {
        WebViewJavaScriptInterface page = page();
        page.checkLocationPermission("located");
        // The rationale dialog comes before the system request; proceed returns its message.
        assertEquals(app.getString(R.string.location_permission_rationale), proceed());
        assertEquals(WebViewActivity.MY_LOCATION_PERMISSIONS, answer(false));
        assertTrue(ranScript("located('{\"isAbleToLocate\":\"N\"}')"));

        // After a refusal a second check answers "N" at once and opens no new dialog, so the
        // latest dialog stays the same object.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        page.checkLocationPermission("again");
        assertTrue(ranScript("again('{\"isAbleToLocate\":\"N\"}')"));
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

        // A grant given outside the app makes the next check answer "Y" without asking.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        page.checkLocationPermission("granted");
        assertTrue(ranScript("granted('{\"isAbleToLocate\":\"Y\"}')"));
    }

    @Test
    public void recordingRationaleThenRequestAnswersPageAndRemembersAllowed() {
        WebViewJavaScriptInterface page = page();
        page.checkRecordingPermission("denied");
        // Unlike location, a recording refusal is not remembered: the next check shows the
        // rationale again.
        assertEquals(app.getString(R.string.recording_permission_rationale), proceed());
        assertEquals(WebViewActivity.MY_RECORDING_PERMISSIONS, answer(false));
        assertTrue(ranScript("denied('{\"recordingPermission\":\"N\"}')"));

        page.checkRecordingPermission("recording");
        assertEquals(app.getString(R.string.recording_permission_rationale), proceed());
        answer(true);
        assertTrue(ranScript("recording('{\"recordingPermission\":\"Y\"}')"));
        // After a grant, the app stores "allowed" under recordingPermission.
        assertEquals("allowed", AppPreferences.getPreferences(app).getString("recordingPermission", null));

        // taken back in the system settings
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // With the permission revoked, the check answers "N" straight away and shows no new
        // dialog, even though "allowed" is still stored.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        page.checkRecordingPermission("later");
        assertTrue(ranScript("later('{\"recordingPermission\":\"N\"}')"));
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void fileChooserAsksThenCopiesDocumentUnlessEmptyOrTooBig() throws Exception {
        WebViewJavaScriptInterface page = page();
        File doc = file("letter.pdf", 1000);
        page.showFileChooser("picked", "doc", 0);
        // Gives the chooser time to ask for permission before answer looks for the request.
        Device.run(600);
        assertEquals(WebViewActivity.MY_FILEPICKER_PERMISSIONS, answer(false));
        // After a refusal the page gets needFileChooserPermissions with the no_permission text.
        assertTrue(ranScript("needFileChooserPermissions('" + app.getString(R.string.no_permission) + "')"));

        page.showFileChooser("picked", "doc", 0);
        Device.run(600);
        answer(true);
        pick(doc);
        // The document is copied byte for byte into the upload directory under its own name, and
        // the page gets that name with its MIME type.
        assertEquals(1000, upload("letter.pdf").length());
        assertTrue(ranScript("picked('{\"filePath\":\"letter.pdf\", \"fileType\":\"application/pdf\"}');"));

        // The permission is already granted, so the picker opens directly. An empty file and a
        // file of 5 * 1024 * 1024 + 1 = 5242881 bytes are both refused with the size toast, and
        // nothing is copied.
        for (File bad : new File[] {file("empty.txt", 0), file("big.txt", 5 * 1024 * 1024 + 1)}) {
            page.showFileChooser("picked", "doc", 0);
            pick(bad);
            assertEquals(app.getString(R.string.filechooser_size_error), lastToast());
            assertFalse(upload(bad.getName()).exists());
        }
    }

    @Test
    public void fileChooserScalesAndTurnsImageAndCopiesExif() throws Exception {
        WebViewJavaScriptInterface page = page();
        // Granting up front keeps any permission dialog out of the way between showFileChooser and
        // pick.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One landscape photo and one portrait photo.
        for (int[] size : new int[][] {{1200, 800}, {800, 1200}}) {
            File photo = new File(Environment.getExternalStorageDirectory(), "p" + size[0] + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
            exif.setAttribute(ExifInterface.TAG_MAKE, "Cam");
            exif.saveAttributes();

            page.showFileChooser("picked", "image", 600);
            pick(photo);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(upload(photo.getName()).getAbsolutePath(), bounds);
            // The orientation tag is applied to the pixels and the image is halved: 1200x800 comes
            // out 400 wide and 600 high.
            assertEquals(size[1] / 2, bounds.outWidth);
            assertEquals(size[0] / 2, bounds.outHeight);
            ExifInterface copied = new ExifInterface(upload(photo.getName()).getAbsolutePath());
            assertEquals("Cam", copied.getAttribute(ExifInterface.TAG_MAKE));
            // getAttributeInt returns the default of 1 only when the tag is missing, so reading
            // ORIENTATION_UNDEFINED shows that the copy keeps the tag but resets it.
            assertEquals(ExifInterface.ORIENTATION_UNDEFINED, copied.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1));
            assertTrue(ranScript("picked('{\"filePath\":\"" + photo.getName() + "\", \"fileType\":\"image/jpeg\"}');"));
        }
    }

    @Test
    public void storageExternalFromFirstStartOnlyWhenMountedPermittedAndNotInternal() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(AppdialogApplication.storagePermissions);
        // Running onCreate again makes the app choose its data directory under the conditions set
        // just above.
        app.onCreate();
        page();
        File data = new File(Environment.getExternalStorageDirectory(), "android/data/" + app.getPackageName());
        assertEquals(data, app.getPackageStore().getDataDir());
        for (String dir : new String[] {"cache", "sync", "upload"}) {
            assertTrue(new File(data, dir).isDirectory());
        }
        assertTrue(new File(data, "files/index.html").exists());

        // Each new OperationFileHelper checks the conditions again; the intStorage preference, an
        // unmounted card and a missing read permission each fall back to getFilesDir().
        AppPreferences.getPreferences(app).edit().putBoolean("intStorage", true).commit();
        assertEquals(app.getFilesDir(), new OperationFileHelper(app).getDataDir());
        // Clearing the preferences leaves only the mount state to decide the next check.
        AppPreferences.getPreferences(app).edit().clear().commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(app.getFilesDir(), new OperationFileHelper(app).getDataDir());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertEquals(app.getFilesDir(), new OperationFileHelper(app).getDataDir());
    }

    @Test
    public void menuOpensNotificationSettings() {
        page();
        shadowOf(web).clickMenuItem(R.id.action_gcm_setting);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
