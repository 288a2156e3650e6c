/*
 * Tracks document uploads: documents are queued here and handed as JSON to DocumentUploadService,
 * and the state of each one is kept in a map of DocumentProgress records keyed by unique document
 * ID. The service reports back through local broadcasts, and ProgressReceiver turns those into
 * calls on the singleton's listener methods. Those methods update the map, persist documents and
 * progresses to shared preferences, and forward each event to registered listeners. createInstance
 * must run before getInstance is used, because the receiver and all callers reach the manager
 * through the static instance. On construction the stored state is reloaded, and unfinished
 * uploads are restarted or marked failed.
 */
package com.mibebex.ovbtools.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mibebex.ovbtools.Server;
import com.mibebex.ovbtools.dto.Document;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;

/**
 * Handles state of mobile uploads with remote server. Responsible for starting uploads, logging progress, and restarting pending uploads
 * */
public class DocumentUploadManager implements OnDocumentUploadProgressListener {

    /**
     * Keys under which save() writes the document list and the progress map as JSON in the default
     * shared preferences.
     */
    private static final String STORE_DOCUMENTS = "upload_documents";
    private static final String STORE_PROGRESSES = "upload_progresses";

    /**
     * Set once by createInstance; null until then.
     */
    private static DocumentUploadManager instance;
    private Context context;
    /**
     * Every document known to the manager, including finished ones until forgetCompleted removes
     * them; lookups scan it for the first match on unique ID.
     */
    private List<Document> documents;
    /**
     * Upload state per unique document ID; an entry is created by the first updateProgress call
     * for that ID.
     */
    private Map<String, DocumentProgress> documentProgresses;
    private List<OnDocumentUploadProgressListener> progressListeners;
    private ObjectMapper objectMapper;

    /**
     * Singleton, private
     * */
    private DocumentUploadManager(Context context){

        // These empty collections are kept only if load() fails before replacing them; a first run
        // with nothing stored still gets fresh empty collections from load().
        progressListeners = new ArrayList<>();
        documents = new ArrayList<>();
        documentProgresses = new HashMap<>();
        this.context = context;
        objectMapper = new ObjectMapper();
        // Loading must come before checkIncompletes, which walks the reloaded progress map; no
        // listener is registered yet, so the restart and failure events raised there reach no
        // listener.
        load();
        checkIncompletes();
    }

    public static DocumentUploadManager getInstance(){
        return instance;
    }

    /**
     * Creates the singleton once and registers a receiver for progress broadcasts from DocumentUploadService.
     * */
    public static void createInstance(Context context){
        // Later calls are ignored, so only the first context is kept and only one receiver is
        // registered.
        if(instance != null) return;
        instance = new DocumentUploadManager(context);
        IntentFilter intentFilter = new IntentFilter(DocumentUploadService.ACTION_BROADCAST);
        LocalBroadcastManager.getInstance(context).registerReceiver(new ProgressReceiver(), intentFilter);
    }

    /**
     * Upload a document in {@code documents} with {@code documentID}. Starts DocumentUploadService.
     * */
    private void doUpload(final String documentID){
        // Only the first document with a matching ID is uploaded; an unknown ID does nothing, so a
        // progress entry whose document is not in the list stays as it is.
        for(Document doc: documents){
            if(doc.getUniqueDocumentID().equals(documentID)){
                doUpload(doc);
                break;
            }
        }
    }

    /**
     * Upload {@code document}. Starts DocumentUploadService.
     * */
    private void doUpload(final Document document){
        //update progress
        updateProgress(document.getUniqueDocumentID(), DocumentProgress.DocumentState.PENDING, 0.0);
        //notify listeners
        for(OnDocumentUploadProgressListener l: progressListeners){
            // Listeners are told 0 bytes of 0 and 0.0 progress, while the stored state is PENDING
            // rather than PROGRESS.
            l.onDocumentUploadProgress(document.getUniqueDocumentID(), 0, 0, 0.0);
        }
        //save progresses
        save();
        //start DocumentUploadService to do the uploading
        Intent intent = new Intent(context, DocumentUploadService.class);
        // The PENDING state was saved just before, so if the app restarts before a result arrives,
        // checkIncompletes uploads this document again.
        try {
            // The service parses this JSON back into a Document from the "document" extra.
            String jsonData = new ObjectMapper().writeValueAsString(document);
            intent.putExtra("document", jsonData);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            for(OnDocumentUploadProgressListener l: progressListeners){
                // Listeners get a failure with an empty message, but the stored state stays
                // PENDING and the service is still started without the extra.
                l.onDocumentUploadFailed(document.getUniqueDocumentID(), "");
            }
        }
        context.startService(intent);
    }

    /**
     * Upload {@code document}.
     * */
    public void uploadDocument(final Document document){
        // No duplicate check: adding the same document twice keeps two list entries that share one
        // progress entry.
        this.documents.add(document);
        doUpload(document);
    }

    /**
     * Remove all successfully uploaded documents from the list
     * */
    public void forgetCompleted(){
        // The explicit iterator allows removal while walking the list; documents without a
        // progress entry or not in SUCCESS are kept, and the change reaches preferences only at
        // the next save().
        for(Iterator<Document> it = documents.iterator(); it.hasNext();){
            Document d = it.next();
            if(documentProgresses.containsKey(d.getUniqueDocumentID())){
                if(documentProgresses.get(d.getUniqueDocumentID()).state == DocumentProgress.DocumentState.SUCCESS){
                    it.remove();
                    documentProgresses.remove(d.getUniqueDocumentID());
                }
            }
        }
    }

    /**
     * Retrieve document in {@code documents} with {@code documentID}
     * @return null if doc is not found
     * */
    public Document getDocument(String documentID){
        for(Document doc: documents){
            if(doc.getUniqueDocumentID().equals(documentID)){
                return doc;
            }
        }
        return null;
    }

    /**
     * Retrieve all documents for client {@code clientName} uploaded in the app's active session.
     * @return Sorted list of documents for client {@code clientName}, with most recent at the front
     */
    public List<Document> getDocumentsForClient(String clientName){
        List<Document> clientDocs = new ArrayList<>();
        for(Document doc: documents){
            // Documents made by DocumentBuilder always have a clientName, since build() rejects
            // null.
            if(doc.clientName.equals(clientName)){
                clientDocs.add(doc);
            }
        }
        // Newest first: the comparison is reversed, so a document created at 10:05 sorts before
        // one created at 10:00.
        Collections.sort(clientDocs, new Comparator<Document>() {
            @Override
            public int compare(Document d1, Document d2) {
                return d2.creationDate.compareTo(d1.creationDate);
            }
        });
        return clientDocs;
    }

    /**
     * Retrieve the progress for document with {@code documentID}
     * @return Progress or null if document not found
     * */
    public DocumentProgress getDocumentProgress(String documentID){
        if(!documentProgresses.containsKey(documentID)) return null;
        return documentProgresses.get(documentID);
    }

    /**
     * register a callback that is invoked whenever upload state or progress changes
     * */
    public void addProgressListener(OnDocumentUploadProgressListener progressListener){
        // Registering the same listener twice has no effect, so each event reaches it once.
        if(!progressListeners.contains(progressListener)) progressListeners.add(progressListener);
    }

    public void removeProgressListener(OnDocumentUploadProgressListener progressListener){
        progressListeners.remove(progressListener);
    }

    private void updateProgress(String documentID, DocumentProgress.DocumentState state, double progress){
        // Passing -1 for the byte counts fails the total > 0 test below, so previously stored byte
        // counts are kept.
        updateProgress(documentID, state, -1, -1, progress);
    }

    private void updateProgress(String documentID, DocumentProgress.DocumentState state, long bytes, long total, double progress){
        DocumentProgress documentProgress;
        if(documentProgresses.containsKey(documentID)){
            documentProgress= documentProgresses.get(documentID);
        }else{
            documentProgress = new DocumentProgress();
            documentProgress.documentID = documentID;
        }
        documentProgress.progress = progress;
        // Byte counts change only when a positive total is known; for example, a report of 0.0
        // with 0 of 0 bytes leaves an earlier 250 of 1000 in place.
        if(total > 0){
            documentProgress.progressBytes = bytes;
            documentProgress.totalBytes = total;
        }
        documentProgress.state = state;
        // Putting the record back matters only for new entries, because existing records were
        // changed in place.
        documentProgresses.put(documentID, documentProgress);
    }

    /**
     * Restart pending uploads and mark other unfinished uploads as failed.
     * */
    private void checkIncompletes(){
        // Only SUCCESS entries are left alone: PENDING ones are uploaded again, while PROGRESS and
        // FAILURE ones become FAILURE with an empty message.
        for(Map.Entry<String, DocumentProgress> e: documentProgresses.entrySet()){
            DocumentProgress progress = e.getValue();
            if(progress.state != DocumentProgress.DocumentState.SUCCESS){
                if(progress.state == DocumentProgress.DocumentState.PENDING){
                    // doUpload looks the document up by ID; if it is not in the reloaded list,
                    // nothing happens.
                    doUpload(progress.documentID);
                }else{
                    onDocumentUploadFailed(progress.documentID, "");
                }
            }
        }
    }

    /**
     * restart upload for {@code documentID}
     * */
    public void restart(String documentID){
        // Same lookup as doUpload(String): the first match wins and an unknown ID is ignored.
        for(Document doc: documents){
            if(doc.getUniqueDocumentID().equals(documentID)){
                doUpload(doc);
                break;
            }
        }
    }

    @Override
    public void onDocumentUploadProgress(String documentID, long bytes, long total, double progress) {
        // Each progress report is stored and saved synchronously; the service limits reports to
        // about one per 300 ms.
        updateProgress(documentID, DocumentProgress.DocumentState.PROGRESS, bytes, total, progress);
        save();
        for(OnDocumentUploadProgressListener l: progressListeners){
            l.onDocumentUploadProgress(documentID, bytes, total, progress);
        }
    }

    @Override
    public void onDocumentUploadFailed(String documentID, String message) {
        // Progress drops to 0, while byte counts from earlier reports are kept.
        updateProgress(documentID, DocumentProgress.DocumentState.FAILURE, 0);
        // The entry exists because updateProgress just created or updated it.
        documentProgresses.get(documentID).documentUploadedText = message;
        save();
        for(OnDocumentUploadProgressListener l: progressListeners){
            l.onDocumentUploadFailed(documentID, message);
        }
    }

    @Override
    public void onDocumentUploadSuccess(String documentID, String message) {
        updateProgress(documentID, DocumentProgress.DocumentState.SUCCESS, 1.0);
        // Always true after the updateProgress call above, so the lookup below cannot return null.
        Assert.assertTrue(documentProgresses.containsKey(documentID));
        documentProgresses.get(documentID).documentUploadedText = message;
        //set upload date
        for(Document doc: documents){
            if(doc.getUniqueDocumentID().equals(documentID)){
                // The upload date is set in memory and then persisted by save() along with the
                // document list.
                doc.uploadDate = new Date();
                break;
            }
        }

        save();
        for(OnDocumentUploadProgressListener l: progressListeners){
            l.onDocumentUploadSuccess(documentID, message);
        }
    }

    /**
     * Builds a Document and generates its unique ID from its fields
     * */
    public static class DocumentBuilder{
        /**
         * The Document under construction; each setter writes into it, and build returns this same
         * object.
         */
        private Document document;

        /**
         * Builds the ID from clientName, pageNumber, current user and creation time joined by
         * underscores, adding each underscore only if the text does not already end in one. For
         * example, clientName "c1", page 3 and user "u" give "c1_3_u_" followed by the time as
         * yyyyMMdd_HHmmssSSS; a negative page number skips the page part.
         */
        private void generateID(){

            //do nothing until the page number has been specified
            if(document.pageNumber == 0){
                // While pageNumber is 0 no ID is set, so a built document has one only if
                // pageNumber was given a nonzero value.
                return;
            }

            StringBuilder builder = new StringBuilder();

            //clientName
            if(document.clientName != null){
                builder.append(document.clientName);
            }

            //pageNumber
            if(document.pageNumber > 0){
                if(!builder.toString().endsWith("_")){
                    builder.append("_");
                }
                builder.append(document.pageNumber);
            }

            //current user and timestamp
            if(!builder.toString().endsWith("_")){
                builder.append("_");
            }
            // The user is read from the server singleton at generation time, so it is the user
            // current when pageNumber or clientName was last set.
            builder.append(Server.getInstance().getCurrentUser());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
            if(!builder.toString().endsWith("_")){
                builder.append("_");
            }
            // creationDate is fixed in the constructor, so regenerating after another setter
            // yields the same timestamp.
            builder.append(formatter.format(document.creationDate));

            document.setUniqueID(builder.toString());
        }

        public DocumentBuilder(){
            document = new Document();
            document.creationDate = new Date();
        }

        public DocumentBuilder pageNumber(int pageNumber){
            document.pageNumber = pageNumber;
            // Both this setter and clientName regenerate the ID, so the final ID does not depend
            // on the order in which they are called.
            generateID();
            return this;
        }

        public DocumentBuilder clientName(String clientName){
            document.clientName = clientName;
            generateID();
            return this;
        }

        public DocumentBuilder documentType(Document.DocumentType documentType){
            document.documentType = documentType;
            return this;
        }

        public DocumentBuilder imagePath(String imagePath){
            document.imagePath = imagePath;
            return this;
        }

        public DocumentBuilder batchID(String batchID){
            document.setBatchID(batchID);
            return this;
        }

        public DocumentBuilder barcode(String barcode){
            document.barcode = barcode;
            return this;
        }

        public Document build(){
            // pageNumber and barcode are not required here.
            if(document.clientName == null || document.imagePath == null){
                throw new RuntimeException("insufficient info");
            }
            // Documents of type OTHER also need a batch ID.
            if(document.documentType == Document.DocumentType.OTHER && document.getBatchID() == null){
                throw new RuntimeException("insufficient info");
            }
            return document;
        }

    }

    /**
     * Upload state and progress of a document.
     * */
    public static class DocumentProgress{

        public enum DocumentState{
            PENDING,
            PROGRESS,
            FAILURE,
            SUCCESS
        }

        public double progress; //fraction uploaded, 0 to 1
        public DocumentState state;
        /**
         * Set only from reports with a positive total; otherwise they keep their last values.
         */
        public long progressBytes;
        public long totalBytes;
        /**
         * Server text from the success or failure report; empty when a failure came from
         * checkIncompletes or a serialization error.
         */
        public String documentUploadedText;
        public String documentID;

    }

    /**
     * Documents and progresses are kept as JSON in the shared preferences, so that uploads left
     * unfinished are found again by checkIncompletes() after a restart.
     * */
    private void save(){
        try {
            // commit() writes synchronously, so the state is stored when save returns; both
            // collections are rewritten whole on every call.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(STORE_DOCUMENTS, objectMapper.writeValueAsString(documents))
                    .putString(STORE_PROGRESSES, objectMapper.writeValueAsString(documentProgresses))
                    .commit();
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    private void load(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Whichever collection has not yet been replaced when parsing fails keeps its empty
            // value from the constructor.
            documents = objectMapper.readValue(preferences.getString(STORE_DOCUMENTS, "[]"), new TypeReference<List<Document>>(){});
            documentProgresses = objectMapper.readValue(preferences.getString(STORE_PROGRESSES, "{}"), new TypeReference<Map<String, DocumentProgress>>(){});
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receive broadcasts from DocumentUploadService
     * */
    public static class ProgressReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts with any other action are ignored.
            if(!DocumentUploadService.ACTION_BROADCAST.equals(intent.getAction())){
                return;
            }

            // A missing status is treated as a failure.
            int status = intent.getIntExtra(DocumentUploadService.EXTRA_STATUS, DocumentUploadService.STATUS_FAIL);
            String documentId = intent.getStringExtra(DocumentUploadService.EXTRA_DOCUMENT_ID);

            if(status == DocumentUploadService.STATUS_FAIL){
                //failed
                String documentUploadedText = intent.getStringExtra(DocumentUploadService.EXTRA_DOCUMENT_UPLOAD_TEXT);
                // getInstance is non-null here because createInstance registers this receiver
                // right after assigning the instance.
                DocumentUploadManager.getInstance().onDocumentUploadFailed(documentId, documentUploadedText);

            }else if(status == DocumentUploadService.STATUS_UPLOADING){
                //in progress
                double progress = intent.getDoubleExtra(DocumentUploadService.EXTRA_PERCENT, 0.0);
                // Missing extras default to 0, so updateProgress keeps earlier byte counts when no
                // total was sent.
                long totalBytes = intent.getLongExtra(DocumentUploadService.EXTRA_TOTAL_BYTES, 0);
                long progressBytes = intent.getLongExtra(DocumentUploadService.EXTRA_PROGRESS_BYTES, 0);
                DocumentUploadManager.getInstance().onDocumentUploadProgress(documentId, progressBytes, totalBytes, progress);

            }else if(status == DocumentUploadService.STATUS_UPLOADED){
                //success
                String documentUploadedText = intent.getStringExtra(DocumentUploadService.EXTRA_DOCUMENT_UPLOAD_TEXT);
                DocumentUploadManager.getInstance().onDocumentUploadSuccess(documentId, documentUploadedText);

            }

        }
    }
}
