/*
 * Drives MainActivity's Echo plugin under Robolectric: each test launches the app through AppHost,
 * builds a PluginCall from key/value pairs, then checks the call's result or error message, or
 * what Android was asked to do (started activities, queued DownloadManager requests, registered
 * receivers). A call that waits on Android stays unsettled until the test feeds a result back
 * through the shadow activity, or broadcasts download completion and idles the main looper. Some
 * tests change Build.VERSION.SDK_INT by reflection, and the level read when the test instance was
 * made is written back after each test.
 */
package org.lannefen.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpsServer;

import journalserver.JournalServer;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Each job from the app's start: MainActivity launched, the call sent to the Echo plugin by name, as the web layer does. */
@RunWith(RobolectricTestRunner.class)
public class JournalAppTest {
    /**
     * Tree URI of the primary volume's Documents folder; the stub provider maps primary:Documents
     * to Documents under Environment.getExternalStorageDirectory(), which the SAF copy and
     * chooseDirectory tests check against.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/primary%3ADocuments";
    private final int androidVersion = Build.VERSION.SDK_INT;
    private MainActivity activity;

    @Before
    public void launch() {
        activity = AppHost.launch();
    }

    /**
     * Writes back the level kept in androidVersion, undoing any onAndroid call the test made.
     */
    @After
    public void restoreAndroidVersion() {
        onAndroid(androidVersion);
    }

    /**
     * Overwrites SDK_INT so the app's version checks that run after this call take the branch for
     * sdk.
     */
    private void onAndroid(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Builds the call's data and runs it through the bridge; the returned call already holds its
     * answer if the method settled it before returning, otherwise getResult stays null until
     * Android's answer arrives. Example: call("openFile", "path", "a.pdf") sends {"path":"a.pdf"}.
     */
    private PluginCall call(String method, String... keysAndValues) throws JSONException {
        JSONObject data = new JSONObject();
        // Reads arguments as key, value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return activity.call("Echo", method, data);
    }

    /**
     * Sets the all-files-access app-op for this app's uid and package; MODE_IGNORED stands for
     * denied, and the permission tests rely on it flipping the app's answer.
     */
    private void setStorageAccess(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /**
     * Requests queued by initDownload can be read back from here in order, starting at index 0.
     */
    private ShadowDownloadManager downloads() {
        return shadowOf(activity.getSystemService(DownloadManager.class));
    }

    // Start, and createEmptyFile through it

    @Test
    public void startRegistersEchoPluginAndDownloadReceiver() throws Exception {
        assertEquals("org.lannefen.journal", activity.getPackageName());
        // Passes when any registered receiver's filter has ACTION_DOWNLOAD_COMPLETE; the
        // initDownload tests need that receiver for their calls to settle.
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        // createEmptyFile must answer with this path in emptyPath and leave a real file there.
        File empty = new File(activity.getCacheDir(), "empty.txt");
        assertEquals(empty.getPath(), call("createEmptyFile").getResult().getString("emptyPath"));
        assertTrue(empty.isFile());
    }

    // File jobs

    @Test
    public void makeInternalCopyCopiesContentUriIntoMissingFolders() throws Exception {
        // The stub provider resolves primary:note.txt to this file, so the content URI below reads
        // it.
        Files.writeString(new File(Environment.getExternalStorageDirectory(), "note.txt").toPath(), "dear journal");
        File root = new File(activity.getFilesDir(), "copies");
        PluginCall call = call("makeInternalCopy", "src", "content://com.android.externalstorage.documents/document/primary%3Anote.txt",
                "baseName", "day/note.txt", "root", "file://" + root);
        // An empty resolve serializes as {}.
        assertEquals("{}", call.getResult().toString());
        assertEquals("dear journal", Files.readString(new File(root, "day/note.txt").toPath()));
    }

    @Test
    public void makeInternalCopyRejectsNameLeavingRoot() throws Exception {
        File src = new File(activity.getCacheDir(), "note.txt");
        Files.writeString(src.toPath(), "dear journal");
        // Here src is a plain path; ../note.txt would land in the files dir's parent.
        PluginCall call = call("makeInternalCopy", "src", src.getPath(), "baseName", "../note.txt", "root", activity.getFilesDir().getPath());
        assertEquals("Invalid file name", call.getErrorMessage());
        // The rejection must come before any write, so nothing appears outside root.
        assertFalse(new File(activity.getFilesDir().getParentFile(), "note.txt").exists());
    }

    @Test
    public void makeInternalCopySAFWritesIntoPickedFolder() throws Exception {
        File src = new File(activity.getCacheDir(), "page.pdf");
        Files.writeString(src.toPath(), "%PDF page");
        // Only the bytes are compared; the copy must land under Documents, the folder TREE names.
        PluginCall call = call("makeInternalCopySAF", "src", src.getPath(), "baseName", "page.pdf", "root", TREE);
        assertEquals("{}", call.getResult().toString());
        assertEquals("%PDF page", Files.readString(new File(Environment.getExternalStorageDirectory(), "Documents/page.pdf").toPath()));
    }

    @Test
    public void getMountPointsListsEachVolume() throws Exception {
        // Only the first volume is checked: its path plus /Android/ must prefix the app's external
        // files dir, and freeSpace must be positive.
        JSONObject point = call("getMountPoints").getResult().getJSONArray("mountPoints").getJSONObject(0);
        assertTrue(activity.getExternalFilesDir(null).getPath().startsWith(point.getString("path") + "/Android/"));
        assertEquals("Storage 1", point.getString("label"));
        assertTrue(point.getLong("freeSpace") > 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN); // volume unavailable: a null entry
        assertEquals(0, call("getMountPoints").getResult().getJSONArray("mountPoints").length());
    }

    @Test
    public void openFileStartsChooserWithMimeFromExtension() throws Exception {
        // /sdcard/report.pdf is never created, so the type can only come from the .pdf extension.
        call("openFile", "path", "file:///sdcard/report.pdf");
        // openFile starts a chooser; the VIEW intent travels as its EXTRA_INTENT.
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("file:///sdcard/report.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void getMimeTypeExtAnswersTypeOfExtension() throws Exception {
        // getMimeTypeExt answers in the value key.
        assertEquals("application/pdf", call("getMimeTypeExt", "path", "a.pdf").getResult().getString("value"));
    }

    // Permission jobs and chooseDirectory

    @Test
    public void checkStoragePermissionAnswersWhetherAccessIsGranted() throws Exception {
        setStorageAccess(false);
        assertFalse(call("checkStoragePermission").getResult().getBoolean("value"));
        setStorageAccess(true);
        assertTrue(call("checkStoragePermission").getResult().getBoolean("value"));
        // Access stays allowed while the level drops to R, so this checks the answer on that level
        // too.
        onAndroid(Build.VERSION_CODES.R);
        assertTrue(call("checkStoragePermission").getResult().getBoolean("value"));
    }

    @Test
    public void askStoragePermissionWhileDeniedIsAnsweredWhenAccessIsGiven() throws Exception {
        setStorageAccess(false);
        PluginCall call = call("askStoragePermission");
        // The settings screen is started for result with request code 567, and the call waits
        // until it returns.
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, screen.intent.getAction());
        assertEquals(567, screen.requestCode);
        assertNull(call.getResult());
        // Access is granted before the result is delivered, so the answer computed on return sees
        // it allowed.
        setStorageAccess(true);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        assertTrue(call.getResult().getBoolean("value"));
    }

    @Test
    public void askFileManagerPermissionWhileDeniedIsAnsweredFalseWhenAccessIsNotGiven() throws Exception {
        setStorageAccess(false);
        PluginCall call = call("askFileManagerPermission");
        // Each getNextStartedActivityForResult pops one started screen: first the all-files list,
        // then the one with request code 567, which is the one answered.
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(567, screen.requestCode);
        // Cancelled while access stays ignored, so the call settles false.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertFalse(call.getResult().getBoolean("value"));
    }

    @Test
    public void askWhileGrantedIsAnsweredAtOnceWithoutSettingsScreen() throws Exception {
        // No setStorageAccess here: Robolectric's default app-op mode must count as granted for
        // both asks to settle at once.
        assertTrue(call("askStoragePermission").getResult().getBoolean("value"));
        assertTrue(call("askFileManagerPermission").getResult().getBoolean("value"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        onAndroid(Build.VERSION_CODES.Q); // no all-files settings screen before Android 11
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With checkActivities on, starting an intent no activity resolves throws, which would
        // fail the call; settling true shows the Q branch starts none.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(call("askFileManagerPermission").getResult().getBoolean("value"));
    }

    @Test
    public void chooseDirectoryIsAnsweredWithPickedFolderOrRejectedWhenCancelled() throws Exception {
        PluginCall call = call("chooseDirectory");
        IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The folder picker goes out as a chooser with request code 123 wrapping
        // ACTION_OPEN_DOCUMENT_TREE.
        assertEquals(123, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(TREE)));
        // One pick yields two answers: value, the filesystem path primary:Documents maps to, and
        // value_SAF, the tree URI itself.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Documents").getPath(), call.getResult().getString("value"));
        assertEquals(TREE, call.getResult().getString("value_SAF"));
        PluginCall cancelled = call("chooseDirectory");
        // Cancelling the picker rejects the second call.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("No folder chosen", cancelled.getErrorMessage());
    }

    // initDownload

    @Test
    public void initDownloadQueuesUrlAndIsAnsweredWhenDownloadCompletes() throws Exception {
        String root = activity.getFilesDir().getPath();
        PluginCall call = call("initDownload", "url", "https://journal-server.example:3007/files/a.pdf", "path", "a.pdf", "rootPath", root);
        DownloadManager.Request request = downloads().getRequest(0);
        assertEquals(Uri.parse("https://journal-server.example:3007/files/a.pdf"), shadowOf(request).getUri());
        // The destination is rootPath joined with path, as a file URI.
        assertEquals(Uri.fromFile(new File(root, "a.pdf")), shadowOf(request).getDestination());
        assertNull(call.getResult());
        // The broadcast carries no EXTRA_DOWNLOAD_ID.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Broadcasts are delivered on the main looper; without idling it the receiver has not run
        // and the result is still null.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("complete", call.getResult().getString("value"));
    }

    @Test
    public void initDownloadWithoutUrlQueuesLinkFromJournalServer() throws Exception {
        // Without url, the app asks this server for a link to rPath_src, over HTTPS on port 3007.
        HttpsServer journalServer = JournalServer.start();
        try {
            call("initDownload", "path", "x.pdf", "rPath_src", "docs/x.pdf", "login", "me", "token", "t0k",
                    "rootPath", activity.getFilesDir().getPath());
        } finally {
            // Stopped before the assert, as the request is queued during the call.
            journalServer.stop(0);
        }
        // The server stub echoes the raw query value, so docs/x.pdf, sent encoded as docs%2Fx.pdf,
        // stays encoded in the queued URI.
        assertEquals(Uri.parse("https://journal-server.example:3007/files/docs%2Fx.pdf"), shadowOf(downloads().getRequest(0)).getUri());
    }

    @Test
    public void initDownloadWhileDeniedIsRejectedAndAccessScreenAnswerIsTaken() throws Exception {
        setStorageAccess(false);
        PluginCall call = call("initDownload", "url", "https://journal-server.example:3007/files/a.pdf", "path", "a.pdf",
                "rootPath", activity.getFilesDir().getPath());
        // With access denied, initDownload rejects at once and opens the access screen.
        assertEquals("Storage permission not granted", call.getErrorMessage());
        // Even RESULT_OK from that screen, with access still denied, queues nothing.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void initDownloadRejectsPathLeavingRoot() throws Exception {
        PluginCall call = call("initDownload", "url", "https://journal-server.example:3007/files/x.pdf", "path", "../x.pdf",
                "rootPath", activity.getFilesDir().getPath());
        // ../x.pdf would leave rootPath; the rejection comes before any request is queued.
        assertEquals("Invalid file name", call.getErrorMessage());
        assertEquals(0, downloads().getRequestCount());
    }
}
