/*
 * Tests the document upload path. DocumentUploadManager queues documents, DocumentUploadService
 * sends them to the test backend, and progress comes back through local broadcasts. The recorder
 * listener logs each callback as the document's current state followed by the callback arguments.
 * An upload takes two calls in order: upload queues a page and starts the service, then
 * runUploadService runs that service intent by hand and idles so its broadcasts arrive. The static
 * helpers are reused by ManageDocumentsActivityTest.
 */
package com.mibebex.ovbtools.barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mibebex.ovbtools.AppTest;
import com.mibebex.ovbtools.Server;
import com.mibebex.ovbtools.barcode.DocumentUploadManager.DocumentBuilder;
import com.mibebex.ovbtools.barcode.DocumentUploadManager.DocumentProgress.DocumentState;
import com.mibebex.ovbtools.dto.Document;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class DocumentUploadTest extends AppTest {
    private static final String CLIENT = "Erika Mustermann";

    /**
     * One string per callback in arrival order; each test instance gets a fresh list.
     */
    private final List<String> events = new ArrayList<String>();

    private final OnDocumentUploadProgressListener recorder = new OnDocumentUploadProgressListener() {
        @Override
        public void onDocumentUploadProgress(String id, long uploaded, long total, double percent) {
            // The state is looked up when the callback runs, so an event such as "PROGRESS
            // 5000/5000 1.0" shows the state the manager held at that moment.
            events.add(state(id) + " " + uploaded + "/" + total + " " + percent);
        }

        @Override
        public void onDocumentUploadFailed(String id, String message) {
            events.add(state(id) + " " + message);
        }

        @Override
        public void onDocumentUploadSuccess(String id, String message) {
            events.add(state(id) + " " + message);
        }
    };

    /** Queues a page of the given content as the capture screen does. */
    static Document upload(String client, int page, byte[] content) throws Exception {
        // The file is named from client plus page number, so queuing the same client and page
        // twice in one test reuses one file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), client + page + ".jpg");
        Files.write(file.toPath(), content);
        Document document = new DocumentBuilder().clientName(client).documentType(Document.DocumentType.ANALYSIS)
                .pageNumber(page).imagePath(file.getPath()).barcode("DE-3000").build();
        DocumentUploadManager.getInstance().uploadDocument(document);
        return document;
    }

    /** Runs the next started upload service and delivers its broadcasts. */
    static void runUploadService() {
        // Takes the next recorded service start; buildIntentService(...).handleIntent() runs that
        // intent on the test thread before returning.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildIntentService(DocumentUploadService.class, service).handleIntent();
        idle();
    }

    static DocumentState state(String documentId) {
        return DocumentUploadManager.getInstance().getDocumentProgress(documentId).state;
    }

    private String lastEvent() {
        return events.get(events.size() - 1);
    }

    @Test
    public void serviceUploadsTheExactBytesWithProgressUntilSuccess() throws Exception {
        openMain("de", USER, PASSWORD);
        byte[] content = new byte[5000];
        // A seeded Random gives the same 5000 bytes every run, so the backend copy can be compared
        // byte for byte.
        new Random(7).nextBytes(content);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "batch.jpg");
        Files.write(file.toPath(), content);
        Document document = new DocumentBuilder().clientName(CLIENT).documentType(Document.DocumentType.OTHER)
                .pageNumber(2).imagePath(file.getPath()).batchID("1700000000000").barcode("DE-3000").build();
        String id = document.getUniqueDocumentID();
        // The unique ID joins client name, page number, login user, an 8-digit number and a
        // 9-digit number with underscores.
        assertTrue(id, id.matches("Erika Mustermann_2_anna\\.berger_\\d{8}_\\d{9}"));

        DocumentUploadManager.getInstance().addProgressListener(recorder);
        DocumentUploadManager.getInstance().uploadDocument(document);
        // Queuing alone reports PENDING with 0/0 bytes before any service runs.
        assertEquals(Arrays.asList("PENDING 0/0 0.0"), events);
        runUploadService();

        // With a batch ID set, the backend stores the page under that batch ID and page 2.
        assertArrayEquals(content, backend.stored("1700000000000", 2));
        assertEquals("PROGRESS 0/0 0.0", events.get(1));
        // The last three events are all bytes at 1.0, then a 0/0 report at 1.0, then SUCCESS with
        // the server's text.
        assertEquals(Arrays.asList("PROGRESS 5000/5000 1.0", "PROGRESS 0/0 1.0",
                "SUCCESS Stored page 2 of document 1700000000000 (5000 bytes)"), events.subList(events.size() - 3, events.size()));
        assertEquals(5000, DocumentUploadManager.getInstance().getDocumentProgress(id).totalBytes);
    }

    @Test
    public void failedUploadsReportTheServersText() throws Exception {
        openMain("de", USER, PASSWORD);
        // Logging in again with a different password makes the next upload fail with the server's
        // own message.
        Server.getInstance().login(USER, "Regen-2024");
        DocumentUploadManager.getInstance().addProgressListener(recorder);
        upload(CLIENT, 1, new byte[]{1, 2, 3});
        runUploadService();
        assertEquals("FAILURE Wrong user name or password", lastEvent());

        Server.getInstance().login(USER, PASSWORD);
        // A zero-byte page is refused; the server's text is reported to the listener and also kept
        // in documentUploadedText.
        Document empty = upload(CLIENT, 2, new byte[0]);
        runUploadService();
        assertEquals("FAILURE The document is empty", lastEvent());
        assertEquals("The document is empty", DocumentUploadManager.getInstance().getDocumentProgress(empty.getUniqueDocumentID()).documentUploadedText);
    }

    @Test
    public void restartResumesPendingUploadsFailsInterruptedOnesAndForgetsCompleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        openMain("de", USER, PASSWORD);
        Document pending = upload(CLIENT, 1, new byte[]{1});
        Document interrupted = upload(CLIENT, 2, new byte[]{2});
        shadowOf(app).clearStartedServices();
        // Puts the second document into PROGRESS at 50% without running any service, standing in
        // for an upload cut off mid-way.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DocumentUploadService.ACTION_BROADCAST)
                .putExtra(DocumentUploadService.EXTRA_STATUS, DocumentUploadService.STATUS_UPLOADING)
                .putExtra(DocumentUploadService.EXTRA_PERCENT, 0.5)
                .putExtra(DocumentUploadService.EXTRA_DOCUMENT_ID, interrupted.getUniqueDocumentID()));
        idle();
        assertEquals(DocumentState.PROGRESS, state(interrupted.getUniqueDocumentID()));
        Document done = upload(CLIENT, 3, new byte[]{3});
        runUploadService();

        // The app starts again: no upload restarts before a country and a login are known.
        forget(DocumentUploadManager.class, "instance");
        forget(LocalBroadcastManager.class, "mInstance");
        app.onCreate();
        assertNull(shadowOf(app).getNextStartedService());
        backend.pointAt(Server.getInstance());
        openMain("de", USER, PASSWORD);
        DocumentUploadManager manager = DocumentUploadManager.getInstance();

        // After the restart, the queued document stays PENDING, the one left in PROGRESS becomes
        // FAILURE, the finished one stays SUCCESS, and all three are still listed.
        assertEquals(DocumentState.PENDING, state(pending.getUniqueDocumentID()));
        assertEquals(DocumentState.FAILURE, state(interrupted.getUniqueDocumentID()));
        assertEquals(DocumentState.SUCCESS, state(done.getUniqueDocumentID()));
        assertEquals(3, manager.getDocumentsForClient(CLIENT).size());
        // Exactly one service start follows the login, and it is for the pending document.
        Intent restarted = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        Robolectric.buildIntentService(DocumentUploadService.class, restarted).handleIntent();
        idle();
        assertEquals(DocumentState.SUCCESS, state(pending.getUniqueDocumentID()));
        // With no batch ID, the backend stores the page under the unique document ID.
        assertArrayEquals(new byte[]{1}, backend.stored(pending.getUniqueDocumentID(), 1));

        // forgetCompleted drops both the document and the progress of the SUCCESS entry but keeps
        // the FAILURE one.
        manager.forgetCompleted();
        assertNull(manager.getDocument(done.getUniqueDocumentID()));
        assertNull(manager.getDocumentProgress(done.getUniqueDocumentID()));
        assertNotNull(manager.getDocument(interrupted.getUniqueDocumentID()));
    }

    @Test
    public void documentBuilderRefusesIncompleteDocuments() {
        // The first builder has no client name, the second no image path, and the third has
        // everything but a barcode; build() must throw for each of them.
        DocumentBuilder[] incomplete = {
                new DocumentBuilder().pageNumber(1).imagePath("page.jpg"),
                new DocumentBuilder().clientName(CLIENT).pageNumber(1),
                new DocumentBuilder().clientName(CLIENT).pageNumber(1).imagePath("page.jpg")
                        .documentType(Document.DocumentType.OTHER)};
        for (DocumentBuilder builder : incomplete) {
            try {
                builder.build();
                fail();
            } catch (RuntimeException expected) {
            }
        }
    }

    private static void forget(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null target is accepted because the field is static.
        field.set(null, null);
    }
}
