// Stand-in for Android's external-storage documents provider (authority com.android.externalstorage.documents),
// which Robolectric lacks: document ids "primary:<path>" name files under Environment.getExternalStorageDirectory().
// The host registers it (the start example and the tests do); queries are not served.
package com.android.externalstorage;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageProvider extends DocumentsProvider {

    private static File file(String documentId) {
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(documentId.indexOf(':') + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        String documentId = parentDocumentId.endsWith(":") ? parentDocumentId + displayName : parentDocumentId + "/" + displayName;
        File file = file(documentId);
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return documentId;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return file(documentId).toPath().normalize().startsWith(file(parentDocumentId).toPath().normalize());
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * The three queries throw here; Android's provider answers them with cursors.
     */
    @Override
    public Cursor queryRoots(String[] projection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        throw new UnsupportedOperationException();
    }
}
