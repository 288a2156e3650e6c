/*
 * Drives the main screen's WebView through its Robolectric shadow, calling the client callbacks by
 * hand. visit pushes a history entry and then reports page start and finish. back presses back on
 * the activity and replays start and finish for whichever entry became current. The tests cover
 * the parameters added to loads, back navigation past error pages and marked pages, JavaScript
 * alerts, non-web links, and the refresh hook after an upload.
 */
package com.mibebex.ovbtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mibebex.ovbtools.barcode.DocumentUploadService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class WebviewFragmentTest extends AppTest {
    private MainActivity main;
    private WebView web;
    private WebViewClient client;

    @Before
    public void openMainScreen() {
        main = openMain("de", USER, PASSWORD);
        web = (WebView) main.findViewById(R.id.web_webview);
        // The client is captured once, and every test drives page events through that same
        // instance.
        client = shadowOf(web).getWebViewClient();
        // A real WebView's constructor allows CookieSyncManager.getInstance(); Robolectric's does not.
        CookieSyncManager.createInstance(main);
    }

    /**
     * The shadow loads no pages, so the history entry is pushed first and the callbacks are then
     * fired in the order a load produces them.
     */
    private void visit(String path) {
        String url = backend.url(path);
        shadowOf(web).pushEntryToHistory(url);
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    private String back() {
        main.onBackPressed();
        // The entry that is current after back is reported as a fresh load, so the fragment's
        // history handling sees where it landed.
        String url = web.copyBackForwardList().getCurrentItem().getUrl();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
        return url;
    }

    @Test
    public void everyLoadCarriesTheAndroidIdAndAuthenticatedOnesTheLogin() {
        // The first load carries android_id in the query and the login as the posted body; the
        // messages page puts the user id in the query instead.
        assertEquals(backend.url("/portal.php?android_id=test-device-1") + " user=anna.berger&password=Sonne-2024", posted(web));
        main.showMessages();
        assertEquals(backend.url("/notifications.php?user_id=anna.berger&android_id=test-device-1"),
                shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backSkipsTheErrorPageAndPagesMarkedDeleteLastFromBackHistory() {
        visit("/start.php");
        visit("/form.php");
        visit("/sent.php?deletelastfrombackhistory=1");
        // The failed load of next.php shows an inline error page through loadDataWithBaseURL; its
        // history entry is pushed by hand afterwards.
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "down", backend.url("/next.php"));
        shadowOf(web).pushEntryToHistory(backend.url("/next.php"));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The page could not be loaded."));

        // Back from the error page lands on sent.php. Back from sent.php, which carries
        // deletelastfrombackhistory=1, skips form.php (the page before it) and lands on start.php.
        assertEquals(backend.url("/sent.php?deletelastfrombackhistory=1"), back());
        assertEquals(backend.url("/start.php"), back());
        assertFalse(main.isFinishing());
        // With only start.php left, back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backGoesFromTheCurrentPageWhenAPageRepeatsInTheHistory() {
        visit("/portal.php");
        visit("/list.php");
        visit("/client.php?id=7");
        visit("/list.php");
        // list.php appears twice, so back must step from the latest entry and give client.php, not
        // the page before the first list.php.
        assertEquals(backend.url("/client.php?id=7"), back());
        assertEquals(backend.url("/list.php"), back());
        assertEquals(backend.url("/portal.php"), back());
    }

    @Test
    public void javascriptAlertOpensADialogAndConfirms() {
        final boolean[] confirmed = {false};
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
                confirmed[0] = result.getResult();
            }
        });
        // Returning true means the app handles the alert itself: its dialog shows the message and
        // confirms the result.
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, backend.url("/portal.php"), "Gespeichert", result));
        assertEquals("Gespeichert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(confirmed[0]);
    }

    @Test
    public void linksThatAreNoDownloadsAreLeftToTheHostsProtocolHandlers() {
        // A mailto link is consumed and handed to ACTION_SENDTO; an ordinary backend link returns
        // false, stays in the WebView and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:berater@example.org"));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:berater@example.org", mail.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, backend.url("/client.php?id=7")));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void successfulUploadRunsThePagesRefreshHook() {
        // sendBroadcastSync delivers at once, so no idle is needed; the try/catch in the script
        // keeps pages that lack the hook from raising an error.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent(DocumentUploadService.ACTION_BROADCAST)
                .putExtra(DocumentUploadService.EXTRA_STATUS, DocumentUploadService.STATUS_UPLOADED)
                .putExtra(DocumentUploadService.EXTRA_DOCUMENT_ID, "doc-1"));
        assertEquals("javascript:try{refreshAfterDocumentUpload();}catch(exception){}", shadowOf(web).getLastLoadedUrl());
    }
}
