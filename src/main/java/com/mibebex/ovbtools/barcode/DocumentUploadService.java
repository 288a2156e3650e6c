/*
 * Performs one document upload per intent on the IntentService worker thread. The Document arrives
 * as JSON in the "document" extra and is sent through the Server singleton. Each stage is
 * broadcast locally under ACTION_BROADCAST with a status code, the document ID, and either
 * progress figures or the server's text. DocumentUploadManager's receiver reads these extras by
 * the constants declared here, so both sides must agree on them.
 */
package com.mibebex.ovbtools.barcode;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibebex.ovbtools.Server;
import com.mibebex.ovbtools.dto.Document;
import com.mibebex.ovbtools.dto.DocumentUploadResponse;

import java.util.Date;

public class DocumentUploadService extends IntentService {

    public final static String EXTRA_DOCUMENT_ID = "com.mibebex.ovbtools.barcode.upload.DOCUMENT_ID";
    public final static String EXTRA_PERCENT = "com.mibebex.ovbtools.barcode.upload.PERCENT";
    public final static String EXTRA_PROGRESS_BYTES = "com.mibebex.ovbtools.barcode.upload.PROGRESS_BYTES";
    public final static String EXTRA_TOTAL_BYTES = "com.mibebex.ovbtools.barcode.upload.TOTAL_BYTES";
    public final static String EXTRA_STATUS = "com.mibebex.ovbtools.barcode.upload.STATUS";
    public final static String EXTRA_DOCUMENT_UPLOAD_TEXT = "com.mibebex.ovbtools.barcode.upload.DOCUMENT_UPLOAD_TEXT";
    /**
     * Status codes carried in EXTRA_STATUS; the receiver treats a missing status as STATUS_FAIL.
     */
    public final static int STATUS_FAIL = 1;
    public final static int STATUS_UPLOADING = 0;
    public final static int STATUS_UPLOADED = 2;
    public final static String ACTION_BROADCAST = "com.mibebex.ovbtools.barcode.upload.BROADCAST";

    private static ObjectMapper objectMapper;

    /**
     * Created on first use and shared by all service instances; synchronized so concurrent first
     * calls create a single mapper.
     */
    private static synchronized ObjectMapper getObjectMapper(){
        if(objectMapper == null){
            objectMapper = new ObjectMapper();
        }
        return objectMapper;
    }

    public DocumentUploadService() {
        super("DocumentUploadService");
    }

    private void reportFailure(String docId, String uploadedText){
        Intent intent = new Intent(ACTION_BROADCAST)
                .putExtra(EXTRA_STATUS, STATUS_FAIL)
                .putExtra(EXTRA_DOCUMENT_UPLOAD_TEXT, uploadedText)
                .putExtra(EXTRA_DOCUMENT_ID, docId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Time of the last progress broadcast in milliseconds; it starts at 0, so the first report is
     * always sent.
     */
    private long lastProgressTime = 0;

    private void reportProgress(String docId, long progressBytes, long totalBytes, double progress){

        long now = new Date().getTime();
        // Reports less than 300 ms after the previous broadcast are dropped unless progress has
        // reached 1.0; for example, a callback 120 ms after the last broadcast is skipped.
        if(progress < 1.0 && now - lastProgressTime < 300){
            return;
        }
        lastProgressTime = now;
        Intent intent = new Intent(ACTION_BROADCAST)
                .putExtra(EXTRA_STATUS, STATUS_UPLOADING)
                .putExtra(EXTRA_PERCENT, progress)
                .putExtra(EXTRA_PROGRESS_BYTES, progressBytes)
                .putExtra(EXTRA_TOTAL_BYTES, totalBytes)
                .putExtra(EXTRA_DOCUMENT_ID, docId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void reportProgress(String docId, long progressBytes, long totalBytes){
        // Converts bytes to a fraction: 250 of 1000 bytes gives 0.25, and a total of 0 or less
        // reports 0.0.
        reportProgress(docId, progressBytes, totalBytes, totalBytes > 0 ? ((double)progressBytes)/(double)totalBytes : 0.0);
    }

    private void reportProgress(String docId, double progress){
        // Zero byte counts make the manager keep the byte figures it already holds.
        reportProgress(docId, 0L, 0L, progress);
    }

    private void reportSuccess(String docId, String uploadedText){
        Intent intent = new Intent(ACTION_BROADCAST)
                .putExtra(EXTRA_STATUS, STATUS_UPLOADED)
                .putExtra(EXTRA_DOCUMENT_UPLOAD_TEXT, uploadedText)
                .putExtra(EXTRA_DOCUMENT_ID, docId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final Document doc;
        try {
            // If the JSON cannot be read, no broadcast is sent, so the manager's state for this
            // document stays PENDING.
            doc = getObjectMapper().readValue(intent.getStringExtra("document"), Document.class);
        } catch (Exception e) {
            e.printStackTrace();
            //can't send error back
            return;
        }

        //manually set progress to 0, showing on start
        reportProgress(doc.getUniqueDocumentID(), 0.0);

        //do the upload
        DocumentUploadResponse response = Server.getInstance().uploadDocument(doc, new Server.OnFileProgressListener() {
            @Override
            public void onFileProgress(long progressBytes, long totalBytes) {
                // Called as bytes are sent, and forwarded through the byte-count overload, which
                // applies the 300 ms limit.
                DocumentUploadService.this.reportProgress(doc.getUniqueDocumentID(), progressBytes, totalBytes);
            }
        });

        //report result
        if(response == null || !response.success){
            // A null response counts as a failure and is reported with an empty message.
            reportFailure(doc.getUniqueDocumentID(), response == null ? "" : response.text);
        }else{
            // A final 1.0 progress passes the time limit, so listeners see completion before the
            // success broadcast.
            reportProgress(doc.getUniqueDocumentID(), 1.0);
            reportSuccess(doc.getUniqueDocumentID(), response.text);
        }

    }
}
