package org.lannefen.journal;

import android.Manifest;
import android.content.pm.ProviderInfo;

import com.android.externalstorage.ExternalStorageProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** Does the host's part, as Android would: the device's storage and documents provider, then the app's start. */
class AppHost {

    static MainActivity launch() {
        // Gives the external storage directory a folder, under which the provider's "primary:"
        // document ids are files.
        ShadowEnvironment.addExternalDir("sdcard");
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.externalstorage.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        return Robolectric.setupActivity(MainActivity.class);
    }
}
