/*
 * Exposes file, storage and download helpers to the web layer as a Capacitor plugin registered
 * under "Echo". Each annotated method reads its arguments from a PluginCall and then resolves or
 * rejects it. Copies go through the static stream helpers, either to a plain File or to a Storage
 * Access Framework DocumentFile opened through the ContentResolver. Permission prompts, the folder
 * picker and downloads finish later: those methods store their PluginCall in a field of
 * MainActivity, whose callbacks resolve it, so they need the host activity to be MainActivity
 * because they cast getActivity() to it.
 */
package org.lannefen.journal;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@CapacitorPlugin(name = "Echo")
public class EchoPlugin extends Plugin {
    /**
     * Log tag used by isStoragePermissionGranted.
     */
    public String TAG = "org.lannefen.journal";

    @PluginMethod
    public void createEmptyFile(PluginCall call) throws IOException {
        // The file lives in the app cache directory and is created only when absent, so repeated
        // calls return the same path and leave an existing file untouched.
        String path = getActivity().getCacheDir()+"/empty.txt";
        File file = new File(path);
        if(!file.exists()){
            file.createNewFile();
            byte[] data = new byte[0];
            if (file.exists()) {
                OutputStream fo = new FileOutputStream(file);
                fo.write(data);
                fo.close();
                System.out.println("file created: "+file);
            }
        }
        JSObject ret = new JSObject();
        ret.put("emptyPath", path);
        call.resolve(ret);
    }


    @PluginMethod
    public void makeInternalCopy(PluginCall call) throws IOException {
        String src = call.getString("src");
        String baseName = call.getString("baseName");
        String rootUri = call.getString("root");
        InputStream in;
        if (rootUri.startsWith("file://")) {
            rootUri = rootUri.replace("file://", "");
        }
        // baseName may contain subdirectories, and isWithin canonicalises the joined path, so a
        // name such as ../x that resolves outside root is rejected before any stream is opened or
        // file created.
        File newFile = new File(rootUri, baseName);
        if (!isWithin(rootUri, newFile)) {
            call.reject("Invalid file name");
            return;
        }
        if (src.startsWith("/")) {
            in = new FileInputStream(new File(src));
        } else {
            in = getActivity().getContentResolver().openInputStream(Uri.parse(src));
        }

        // Intermediate directories implied by baseName are created first; copyActualFromStream
        // then writes the file and closes the input stream.
        File parentDir = newFile.getParentFile();
        parentDir.mkdirs();
        newFile.createNewFile();
        copyActualFromStream(in, newFile);
        call.resolve();
    }

    @PluginMethod
    public void makeInternalCopySAF(PluginCall call) throws IOException {
        String src = call.getString("src");
        String baseName = call.getString("baseName");
        String rootUri = call.getString("root");

        // root is a document tree URI, such as the value_SAF string returned by chooseDirectory,
        // so the target is created as a child DocumentFile rather than as a path.
        DocumentFile pickedDir = DocumentFile.fromTreeUri(getActivity(), Uri.parse(rootUri));
        // The MIME type is guessed from the extension of src and may be null when the extension is
        // unknown.
        String mimeType = getMimeType(src);
        DocumentFile file = pickedDir.createFile(mimeType, baseName);

        System.out.println("makeInternalCopy "+src);
        InputStream in;
        if (src.startsWith("/")) {
            in = new FileInputStream(new File(src));
        } else {
            in = getActivity().getContentResolver().openInputStream(Uri.parse(src));
        }
        copyWithSAF(in, file, getActivity().getContentResolver());
        call.resolve();
    }

    /**
     * Canonicalises both paths, so .. segments and symlinks are resolved, then requires the target
     * to start with the base plus a separator. For example base /data/a with target /data/a/../b
     * gives /data/b, which fails; the added separator also keeps /data/ab from matching /data/a.
     * An empty base means the filesystem root, and any IOException counts as outside.
     */
    private static boolean isWithin(String base, File target) {
        try {
            File baseDir = (base != null && base.isEmpty()) ? new File(File.separator) : new File(String.valueOf(base));
            String basePath = baseDir.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; the nested finally blocks close the output and
     * then the input even if a write throws, so the caller hands ownership of in to this method.
     */
    public static void copyWithSAF(InputStream in, DocumentFile dst, ContentResolver resolver) throws IOException {
        try {
            OutputStream out = resolver.openOutputStream(dst.getUri());
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
    /**
     * Same chunked copy between two files; dst is created or truncated, and both streams are
     * opened and closed here.
     */
    public static void copyActual(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
    /**
     * Used by makeInternalCopy; dst is truncated, and in is closed after the copy whether or not
     * it succeeds.
     */
    public static void copyActualFromStream(InputStream in, File dst) throws IOException {
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    @PluginMethod
    public void getMountPoints(PluginCall call) {
        JSArray ret = new JSArray();
        File[] files = ContextCompat.getExternalFilesDirs(getActivity(), null);
        // Each non-null external files directory, e.g. /storage/emulated/0/Android/data/app/files,
        // is cut at /Android/ to give the volume root /storage/emulated/0; a path without that
        // segment is kept whole.
        for (int i=0; i < files.length; i++){
            if (files[i] == null) continue;
            String path = files[i].getAbsolutePath();
            int index = path.indexOf("/Android/");
            String subPath = index < 0 ? path : path.substring(0, index);

            JSObject elt = new JSObject();
            elt.put("path", subPath);
            // The label number follows the array index, so a skipped null entry leaves a gap,
            // giving labels such as Storage 1 and Storage 3; freeSpace is the usable byte count.
            elt.put("label",  "Storage "+(i+1));
            elt.put("freeSpace",  files[i].getUsableSpace());
            ret.put(elt);
        }
        JSObject fullRet = new JSObject();
        fullRet.put("mountPoints", ret);
        call.resolve(fullRet);
    }


    @PluginMethod
    public void openFile(PluginCall call) {

        String path = call.getString("path");
        String mimeType = call.getString("mime");
        // An explicit mime argument wins; otherwise the type is guessed from the extension of
        // path.
        if (mimeType == null || mimeType.isEmpty()){
            mimeType = getMimeType(path);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(path);

        intent.setDataAndType(uri, mimeType);

        // The chooser lets the user pick a viewer, and the call resolves at once without waiting
        // for that choice.
        getActivity().startActivity(Intent.createChooser(intent, "Open with"));

        call.resolve();
    }

    @PluginMethod
    public void getMimeTypeExt(PluginCall call) {

        String path = call.getString("path");
        String value = getMimeType(path);
        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }

    /**
     * Takes the text after the last dot only when that dot is not the first character: report.pdf
     * gives pdf and then application/pdf, while .hidden or a name with no dot gives an empty
     * extension, and /a.b/c gives b/c. MimeTypeMap returns null for unknown extensions.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = "";
        int i = url.lastIndexOf('.');
        if (i > 0) {
            extension = url.substring(i + 1);
        }
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @PluginMethod
    public void checkStoragePermission(PluginCall call) {
        // Passes false so it only reports the current state and never starts a prompt.
        boolean value = isStoragePermissionGranted(false);
        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }

    @PluginMethod
    public void askStoragePermission(PluginCall call) {
        // ask a storage permission

        boolean value = isStoragePermissionGranted(true);
        System.out.println("TERIA 1" + value);
        // When access is missing a prompt has already been started, and the call is parked on
        // MainActivity, which resolves it in onRequestPermissionsResult or, for request 567, in
        // onActivityResult.
        if (!value){
            MainActivity activity = (MainActivity) getActivity();
            activity.returnPermissionCall = call;
        } else call.resolve(new JSObject().put("value", true));
    }

    @PluginMethod
    public void askFileManagerPermission(PluginCall call) {
        // ask a storage permission

        boolean value = isStoragePermissionGranted(true);
        // On Android 11 and later without all-files access, the general all-files access settings
        // screen is opened as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !value) {
            Intent intent = new Intent().setAction(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
            getActivity().startActivity(intent);
        }

        if (!value){


            MainActivity activity = (MainActivity) getActivity();
            activity.returnPermissionCall = call;
        } else call.resolve(new JSObject().put("value", true));
    }


    @PluginMethod
    public void chooseDirectory(PluginCall call) {
        // Request code 123 routes the picked tree URI to MainActivity.onActivityResult, which
        // resolves the stored call with both an absolute path and the tree URI string.
        Intent intent = new Intent().setAction(Intent.ACTION_OPEN_DOCUMENT_TREE);
        getActivity().startActivityForResult(Intent.createChooser(intent, "Select a file"), 123);
        call.getString("value");
        MainActivity activity = (MainActivity) getActivity();
        activity.returnFolderCall = call;
    }


    @PluginMethod
    public void initDownload(PluginCall call) {
        // Permission is checked, and requested when missing, before anything else; without it the
        // call is rejected rather than parked.
        if (isStoragePermissionGranted(true)){
            String uri = call.getString("url");
            String rPath = call.getString("path");
            String rPath_src = call.getString("rPath_src");
            String login = call.getString("login");
            String token = call.getString("token");


            String param = null;
            // rPath_src is URL-encoded as UTF-8 for the query string, so "a b/c.pdf" becomes
            // "a+b%2Fc.pdf".
            if (rPath_src != null) {
                try {
                    param = URLEncoder.encode(rPath_src, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            }

            // Without a url argument the link is fetched synchronously from the journal server
            // using login and token, and the result of HttpUtils.getContents is trimmed and used
            // as the download URL.
            if (uri == null || uri.isEmpty()){
                String inputURL = "https://journal-server.example:3007/getDownloadLink?path="+param+"&login="+login+"&token="+token;
                uri = HttpUtils.getContents(inputURL);
            }
            System.out.println("TERIA"+uri);
            String rootPath = call.getString("rootPath");
            // The destination rootPath/rPath must stay inside rootPath, checked the same way as in
            // makeInternalCopy.
            if (!isWithin(rootPath, new File(rootPath + "/" + rPath))) {
                call.reject("Invalid file name");
                return;
            }
            // The call is parked before the download is enqueued, so MainActivity's
            // download-complete receiver can resolve it.
            MainActivity activity = (MainActivity) getActivity();
            activity.returnDownloadCall = call;
            download(getActivity().getApplicationContext(), rPath, ".pdf", rootPath, uri.trim());
        } else call.reject("Storage permission not granted");

    }


    public boolean isStoragePermissionGranted(boolean askIfRevoked) {
        // Android 11 and later check all-files access and, when asked, open this app's settings
        // page with request code 567. Android 6 to 10 check WRITE_EXTERNAL_STORAGE and, when
        // asked, show the runtime prompt with code 1. Older versions grant it at install. The
        // return value is the state before any prompt, so false with askIfRevoked means an answer
        // will arrive later in MainActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                return true;
            } else { //request for the permission
                if (askIfRevoked) {
                    Uri uri = Uri.parse("package:" + BuildConfig.APPLICATION_ID);
                    getActivity().startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri), 567);
                }
                return false;
            }

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {
                System.out.println("TERIA ON EST LA"+askIfRevoked);

                Log.v(TAG, "Permission is revoked");
                if (askIfRevoked) ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted");
            return true;
        }
    }



    private void download(Context context, String Filename, String FileExtension, String DestinationDirectory, String url) {
        // DownloadManager writes directly to DestinationDirectory/Filename through a file URI and
        // shows a notification when finished; completion arrives as the ACTION_DOWNLOAD_COMPLETE
        // broadcast that MainActivity listens for.
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationUri(Uri.fromFile(new File(DestinationDirectory + "/" + Filename)));

        // getSystemService can return null, in which case an AssertionError is thrown instead of
        // enqueueing.
        if (downloadManager == null) {
            throw new AssertionError();
        }
        downloadManager.enqueue(request);


    }

}
