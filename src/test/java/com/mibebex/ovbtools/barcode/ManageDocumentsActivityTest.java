/*
 * Tests the document list screen opened with the intent from a barcode scan, reusing
 * DocumentUploadTest's helpers to queue and run uploads. The first test prepares one finished, one
 * failed and one pending page for the scanned client, plus a page for a second client. It then
 * checks the rows, retry on tap and the single-capture button. The second test covers a login
 * where the screen goes straight to one-page batch capture and closes once that upload succeeds,
 * even after recreation.
 */
package com.mibebex.ovbtools.barcode;

import static com.mibebex.ovbtools.barcode.DocumentUploadTest.runUploadService;
import static com.mibebex.ovbtools.barcode.DocumentUploadTest.state;
import static com.mibebex.ovbtools.barcode.DocumentUploadTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mibebex.ovbtools.AppTest;
import com.mibebex.ovbtools.R;
import com.mibebex.ovbtools.barcode.DocumentUploadManager.DocumentProgress.DocumentState;
import com.mibebex.ovbtools.barcode.crop.CreateDocumentActivity;
import com.mibebex.ovbtools.dto.Document;
import com.mibebex.ovbtools.tools.LanguageResourceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ManageDocumentsActivityTest extends AppTest {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, Document document) {
        DocumentListAdapter adapter = (DocumentListAdapter) list.getAdapter();
        // Rows are built by calling getView directly at the document's position, with no view to
        // recycle.
        return adapter.getView(adapter.getPosition(document), null, list);
    }

    @Test
    public void listShowsStateProgressAndThumbnailAndATapRetriesAFailedUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        openMain("de", USER, PASSWORD);
        Intent manage = ScannerActivityTest.scan("DE-3000", false);
        Document done = upload("Erika Mustermann", 1, new byte[1024 * 1024]);
        runUploadService();
        Document failed = upload("Erika Mustermann", 2, new byte[0]);
        runUploadService();
        Document pending = upload("Erika Mustermann", 3, new byte[]{3});
        upload("Franz Gruber", 1, new byte[]{4});
        // Clearing the recorded starts leaves the pending page unstarted, so later service checks
        // see only starts caused by taps.
        shadowOf(app).clearStartedServices();

        ManageDocumentsActivity activity = Robolectric.buildActivity(ManageDocumentsActivity.class, manage).setup().get();
        idle();
        assertEquals("Erika Mustermann", text(activity.getWindow().getDecorView(), R.id.documents_client));
        assertEquals("Analyse", text(activity.getWindow().getDecorView(), R.id.documents_single));
        assertEquals("Sonstige Unterlagen", text(activity.getWindow().getDecorView(), R.id.documents_batch));
        ListView list = (ListView) activity.findViewById(R.id.documents_list);
        // Only the scanned client's three pages are listed; the second client's page is not.
        assertEquals(3, list.getAdapter().getCount());

        // The row is built once and the looper idled before it is built again, so work started by
        // the first build has finished when the thumbnail is checked.
        row(list, done);
        idle();
        View doneRow = row(list, done);
        assertEquals("Stored page 1 of document " + done.getUniqueDocumentID() + " (1048576 bytes)", text(doneRow, R.id.document_name));
        // 1048576 bytes on both sides show as "1 MB / 1 MB".
        assertEquals("1 MB / 1 MB", text(doneRow, R.id.document_progressmb));
        assertNotNull(((ImageView) doneRow.findViewById(R.id.document_icon)).getDrawable());
        View failedRow = row(list, failed);
        assertEquals("The document is empty", text(failedRow, R.id.document_name));
        // A failed row shows the fail indicator in place of the progress bar.
        assertEquals(View.VISIBLE, failedRow.findViewById(R.id.document_progress_fail).getVisibility());
        assertEquals(View.GONE, failedRow.findViewById(R.id.document_progress).getVisibility());
        assertEquals(LanguageResourceManager.getInstance().resolve("documents_uploadprogress").toString(),
                text(row(list, pending), R.id.document_name));

        DocumentListAdapter adapter = (DocumentListAdapter) list.getAdapter();
        // Tapping the finished row starts nothing; tapping the failed one sets it back to PENDING
        // and starts the service.
        list.performItemClick(null, adapter.getPosition(done), 0);
        assertNull(shadowOf(app).getNextStartedService());
        list.performItemClick(null, adapter.getPosition(failed), 0);
        assertEquals(DocumentState.PENDING, state(failed.getUniqueDocumentID()));
        assertNotNull(shadowOf(app).getNextStartedService());

        activity.findViewById(R.id.documents_single).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        // The single-capture button opens capture in SINGLE mode with the scanned barcode.
        assertEquals(CreateDocumentActivity.CaptureMode.SINGLE, capture.getSerializableExtra("capture_mode"));
        assertEquals("DE-3000", capture.getStringExtra("barcode"));
    }

    @Test
    public void skipUploadPageStartsBatchCaptureOnceAndOnlyOnePageClosesOnTheFirstResult() throws Exception {
        // Without a scan intent the screen finishes at once.
        assertTrue(Robolectric.buildActivity(ManageDocumentsActivity.class).setup().get().isFinishing());

        openMain("at", "lukas.huber", "Berg-2024");
        Intent manage = ScannerActivityTest.scan("AT-3000", false);
        ActivityController<ManageDocumentsActivity> controller = Robolectric.buildActivity(ManageDocumentsActivity.class, manage).setup();
        ManageDocumentsActivity activity = controller.get();
        // For this login the screen opens capture by itself: batch mode, only one page, edge
        // detection and square cropping. The single-capture row is hidden and the batch button
        // reads "Hochladen".
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateDocumentActivity.class.getName(), capture.getComponent().getClassName());
        assertEquals(CreateDocumentActivity.CaptureMode.BATCH, capture.getSerializableExtra("capture_mode"));
        assertEquals(1, capture.getIntExtra("only_one_page", 0));
        assertTrue(capture.getBooleanExtra("edge_detection", false));
        assertEquals(1, capture.getIntExtra("square_cropping", 0));
        assertEquals(View.GONE, activity.findViewById(R.id.documents_single_holder).getVisibility());
        assertEquals("Hochladen", text(activity.getWindow().getDecorView(), R.id.documents_batch));

        // Recreated while the capture screen is open: no second capture screen, the result still counts.
        activity = controller.recreate().get();
        assertNull(shadowOf(activity).getNextStartedActivity());

        upload("Franz Gruber", 1, new byte[]{1, 2});
        // The capture result goes to the recreated instance; it stays open until the queued upload
        // succeeds and finishes after that.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertFalse(activity.isFinishing());
        runUploadService();
        assertTrue(activity.isFinishing());
    }
}
