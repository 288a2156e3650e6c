/*
 * Exercises the app's DownloadManager through the main screen's WebView. tap hands a PDF link to
 * the WebViewClient, ShadowDownloadManager records the queued request, and complete fakes a
 * finished download by creating the destination file, marking it successful and broadcasting
 * ACTION_DOWNLOAD_COMPLETE. The tests cover the session cookie, where files land, how offline
 * files are recorded in DataManager and then listed or purged, which links count as downloadable,
 * and names that would leave the folder.
 */
package com.mibebex.ovbtools.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.mibebex.ovbtools.AppTest;
import com.mibebex.ovbtools.MainActivity;
import com.mibebex.ovbtools.R;
import com.mibebex.ovbtools.ViewPDFActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DownloadManagerTest extends AppTest {
    /**
     * Every tapped link starts with this path and MIME query. Tests append further parameters,
     * each beginning with &.
     */
    private static final String PDF = "/doc.php?downloadfilemime=application%2Fpdf";

    private MainActivity main;
    private WebView web;
    private ShadowDownloadManager downloads;
    private File offlineFolder;

    @Before
    public void findOfflineFolder() {
        // Offline downloads are expected in this subfolder of the public Downloads directory.
        // Plain downloads go into Downloads itself.
        offlineFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "OVBTools_saved_files");
    }

    private void openMainScreen() {
        main = openMain("de", USER, PASSWORD);
        web = (WebView) main.findViewById(R.id.web_webview);
        downloads = shadowOf((android.app.DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private boolean tap(String path) {
        // True means the client took the link over instead of letting the WebView load it.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, backend.url(PDF + path));
    }

    /**
     * Request ids count from 0 in the order links were tapped. The empty file stands in for what
     * the download would have written. The id extra is a long, as DownloadManager ids are.
     */
    private File complete(int id) throws Exception {
        Request request = downloads.getRequest(id);
        File file = new File(shadowOf(request).getDestination().getPath());
        assertTrue(file.createNewFile());
        shadowOf(request).setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        main.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, (long) id));
        idle();
        return file;
    }

    private static Date day(String date) throws Exception {
        return new SimpleDateFormat("yyyy.MM.dd").parse(date);
    }

    @Test
    public void offlinePdfLinkIsDownloadedWithTheSessionRecordedListedAndOpened() throws Exception {
        openMainScreen();
        // The cookie set for the backend must reappear in the request's Cookie header, so the
        // download runs in the logged-in session.
        CookieManager.getInstance().setCookie(backend.url("/"), "PHPSESSID=s1");
        assertTrue(tap("&offline=yes&id=42&validity=2000.01.01&name=Vertrag%20A.pdf"));
        assertTrue(shadowOf(downloads.getRequest(0)).getRequestHeaders().contains(Pair.create("Cookie", "PHPSESSID=s1")));

        File file = complete(0);
        // Id 42 names the file instead of the display name. Although the link's validity is
        // 2000.01.01, the recorded validity is expected to lie after today.
        assertEquals(new File(offlineFolder, "42"), file);
        DataManager.OfflinePdfInfo info = DownloadManager.getOfflineFiles().get(0);
        assertEquals(file.getAbsolutePath(), info.getFilePath());
        assertEquals("Vertrag A.pdf", info.getFileName());
        assertTrue(info.getValidityDate().after(new Date()));
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPDFActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(file.getAbsolutePath(), viewer.getStringExtra("file_path"));
        assertEquals("Vertrag A.pdf", viewer.getStringExtra("title"));
    }

    @Test
    public void downloadsInFlightTogetherAreEachHandledAndYesNoOpenIsOnlyRecorded() throws Exception {
        openMainScreen();
        assertTrue(tap("&downloadfilename=Liste.pdf"));
        // Two downloads are in flight together. complete(0) finishes the plain one and complete(1)
        // the offline one. yesNoOpen records the file with isShouldOpenFile false and its exact
        // validity, and no viewer starts. Plain downloads are not listed among offline files.
        assertTrue(tap("&offline=yesNoOpen&id=43&validity=2999.12.31&name=Preise.pdf"));
        assertEquals(new File(offlineFolder.getParentFile(), "Liste.pdf"), complete(0));
        DataManager.OfflinePdfInfo info = DataManager.getInstance().getOfflinePdfInfo(complete(1).getAbsolutePath());
        assertEquals("Preise.pdf", info.getFileName());
        assertFalse(info.isShouldOpenFile());
        assertEquals(day("2999.12.31"), info.getValidityDate());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(1, DownloadManager.getOfflineFiles().size());
    }

    @Test
    public void offlineLinkWithoutIdAndValidityIsStoredUnderItsDownloadNameUnrecorded() throws Exception {
        openMainScreen();
        // Without id and validity the file keeps its download name inside the offline folder, but
        // DataManager holds no entry for it.
        assertTrue(tap("&offline=yes&downloadfilename=Liste.pdf"));
        File file = complete(0);
        assertEquals(new File(offlineFolder, "Liste.pdf"), file);
        assertNull(DataManager.getInstance().getOfflinePdfInfo(file.getAbsolutePath()));
    }

    @Test
    public void onlyLinksWithMimeTypeAndNameAreDownloadable() {
        // canDownloadUrl is checked on strings alone here. A link needs both downloadfilemime and
        // a name parameter (downloadfile or name). The second case shows that a fully
        // percent-encoded URL passes as well.
        DownloadManager manager = new DownloadManager(null, null);
        assertTrue(manager.canDownloadUrl(backend.url(PDF + "&downloadfile=a.pdf")));
        assertTrue(manager.canDownloadUrl("https://127.0.0.1/doc.php%3Fdownloadfilemime%3Dapplication%252Fpdf%26name%3Da.pdf"));
        assertFalse(manager.canDownloadUrl(backend.url(PDF)));
        assertFalse(manager.canDownloadUrl(backend.url("/doc.php?name=a.pdf")));
    }

    @Test
    public void expiredAndUndatedOfflineFilesAreDeleted() throws Exception {
        String[] validities = {"2000.01.01", "2999.12.31", null};
        for (int i = 0; i < validities.length; i++) {
            // file0 is expired, file1 valid until 2999, and file2 undated. Listing must delete the
            // expired and undated ones, keep file1, and leave the unrecorded file untouched.
            offlineFile("file" + i, null, validities[i] == null ? null : day(validities[i]));
        }
        File unrecorded = new File(offlineFolder, "unrecorded");
        assertTrue(unrecorded.createNewFile());

        List<DataManager.OfflinePdfInfo> listed = DownloadManager.getOfflineFiles();
        assertEquals(1, listed.size());
        assertEquals(new File(offlineFolder, "file1").getAbsolutePath(), listed.get(0).getFilePath());
        assertFalse(new File(offlineFolder, "file0").exists());
        assertFalse(new File(offlineFolder, "file2").exists());
        assertTrue(unrecorded.exists());
    }

    @Test
    public void namesLeavingTheFolderAreRefused() {
        openMainScreen();
        // Encoded ../ sequences in downloadfilename and in the offline id point outside the
        // folder. Each must end in the toast with no request queued.
        String[] urls = {PDF + "&downloadfilename=..%2F..%2Fevil.pdf", PDF + "&offline=yes&id=..%2Fevil&validity=2999.12.31&name=x.pdf"};
        for (String path : urls) {
            String url = backend.url(path);
            // Goes through the WebView's DownloadListener instead of the WebViewClient used by
            // tap.
            shadowOf(web).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 1);
            assertEquals("No app can open " + url, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, downloads.getRequestCount());
    }
}
