/*
 * Maps a storage-framework document URI back to a file path for two providers only.
 */
package com.mibebex.ovbtools.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class DocumentUtils {

    /**
     * The file path behind a document URI of the external storage or media providers, else null.
     */
    public static String getPath(Context context, Uri uri) {
        // Any URI that is not a document URI yields null.
        if (!DocumentsContract.isDocumentUri(context, uri)) {
            return null;
        }
        // Document ids have the form type:id, so split[0] is the type and split[1] the id.
        String[] split = DocumentsContract.getDocumentId(uri).split(":");
        // Only the primary volume is mapped, for example primary:Download/a.pdf gives the external
        // storage directory plus /Download/a.pdf.
        if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && "primary".equalsIgnoreCase(split[0])) {
            return Environment.getExternalStorageDirectory() + "/" + split[1];
        }
        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            // Looks the id up in the images table, so other media types from this provider give no
            // row and null.
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, MediaStore.Images.Media._ID + "=?", new String[]{split[1]}, null);
            if (cursor != null) {
                try {
                    // An empty result gives null; the cursor is closed either way.
                    return cursor.moveToFirst() ? cursor.getString(0) : null;
                } finally {
                    cursor.close();
                }
            }
        }
        // Other providers and volumes give null.
        return null;
    }
}
