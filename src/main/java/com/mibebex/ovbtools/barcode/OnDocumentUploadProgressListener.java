/*
 * Callbacks reporting one document's upload by unique ID: bytes sent against total with a
 * percentage, or a failure or success with a message.
 */
package com.mibebex.ovbtools.barcode;

public interface OnDocumentUploadProgressListener {
    void onDocumentUploadProgress(String documentUniqueID, long uploaded, long total, double percentComplete);
    void onDocumentUploadFailed(String documentUniqueID, String message);
    void onDocumentUploadSuccess(String documentUniqueID, String message);
}
