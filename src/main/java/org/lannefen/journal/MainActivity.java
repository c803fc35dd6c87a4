/*
 * Hosts the Capacitor bridge, registers EchoPlugin and finishes the plugin calls that EchoPlugin
 * parks in its public fields. Folder picks (request 123) and all-files access results (request
 * 567) arrive in onActivityResult. Runtime permission answers arrive in
 * onRequestPermissionsResult. Finished downloads come through a receiver that is registered in
 * onCreate and removed in onDestroy. Each callback resolves the matching stored call, so the field
 * must be set before its callback fires.
 */
package org.lannefen.journal;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.anggrayudi.storage.file.DocumentFileCompat;
import com.anggrayudi.storage.file.DocumentFileUtils;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

public class MainActivity extends BridgeActivity {

    public boolean noDownload = true;
    /**
     * Absolute path of the most recently picked folder, derived by DocumentFileUtils from the tree
     * URI.
     */
    public String filesFolder;
    /**
     * Each pending-call field holds only the latest request, so a second request made before the
     * first completes replaces it.
     */
    public PluginCall returnPermissionCall;
    public PluginCall returnFolderCall;
    public PluginCall returnDownloadCall;
    public String TAG = "org.lannefen.journal";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerPlugin runs before super.onCreate so the bridge that super.onCreate starts
        // includes EchoPlugin.
        this.registerPlugin(EchoPlugin.class);
        this.registerReceiver(broadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        super.onCreate(savedInstanceState);


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  //result of the request calls
        super.onActivityResult(requestCode, resultCode, data);
        // Both forms are returned: the absolute path for plain File access, and the value_SAF tree
        // URI string for makeInternalCopySAF.
        if (requestCode == 123) {
            if(resultCode == RESULT_OK && data != null) {
                final Uri selectedFolder = data.getData();
                DocumentFile file = DocumentFileCompat.fromUri(getApplicationContext(), selectedFolder);
                filesFolder = DocumentFileUtils.getAbsolutePath(file, getApplicationContext());

                Uri treeUri = data.getData();
                DocumentFile.fromTreeUri(this, treeUri);


                grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The persistable grant keeps read and write access to the tree across restarts,
                // so later SAF copies into it work without picking the folder again.
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                System.out.println("TERIA "+treeUri);

                JSObject ret = new JSObject();
                ret.put("value", filesFolder);
                ret.put("value_SAF", treeUri.toString());

                returnFolderCall.resolve(ret);
                System.out.println("TERIA "+filesFolder);
            } else returnFolderCall.reject("No folder chosen");
        } else if (requestCode == 567) {
            // Reads the all-files access state directly after the user returns from the settings
            // page, rather than using resultCode, and resolves with true or false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && returnPermissionCall != null) {
                if (Environment.isExternalStorageManager()) {
                    JSObject ret = new JSObject();
                    ret.put("value", true);
                    returnPermissionCall.resolve(ret);
                } else {
                    JSObject ret = new JSObject();
                    ret.put("value", false);
                    returnPermissionCall.resolve(ret);
                }
            }
        }
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The download ID in the intent is not inspected, so the pending call resolves on the
            // first completion broadcast received.
            noDownload = true;
            JSObject ret = new JSObject();
            ret.put("value", "complete");
            returnDownloadCall.resolve(ret);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Does nothing when no call is parked; only the first result decides, and an empty result
        // array, as from a cancelled prompt, resolves false.
        if (returnPermissionCall == null) return;
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
            JSObject ret = new JSObject();
            ret.put("value", true);
            returnPermissionCall.resolve(ret);
        } else {
            JSObject ret = new JSObject();
            ret.put("value", false);
            returnPermissionCall.resolve(ret);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receiver registered in onCreate so it is not kept after the activity is
        // destroyed.
        unregisterReceiver(broadcastReceiver);
    }
}
