/*
 * Exercises the PDF viewer activity against a three-page PDF that PDFBox writes before every test.
 * The helpers open the activity with file path and title extras, reach the ReaderView as the first
 * child of the holder layout, and fire toolbar items straight through onOptionsItemSelected. They
 * also collect the WebView of each fragment as an overlay and send back as a key down/up pair. The
 * tests cover how the title is chosen, bookmarks, per-page annotation clearing, state kept across
 * recreation, and link overlays that stack and close on back.
 */
package com.mibebex.ovbtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.epapyrus.plugpdf.core.OutlineItem;
import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.mibebex.ovbtools.tools.DataManager;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ViewPDFActivityTest extends AppTest {
    /**
     * Rewritten in the app files directory by writePdf before each test, so every test starts from
     * the same document.
     */
    private File pdf;

    @Before
    public void writePdf() throws Exception {
        pdf = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Handbuch.pdf");
        PDDocument document = new PDDocument();
        PDDocumentOutline outline = new PDDocumentOutline();
        // Each chapter gets its own page and a bookmark that fits that page, so bookmark i leads
        // to page index i; for example, "Anhang" leads to index 2.
        for (String chapter : new String[]{"Einleitung", "Tarife", "Anhang"}) {
            PDPage page = new PDPage();
            document.addPage(page);
            PDPageFitDestination destination = new PDPageFitDestination();
            destination.setPage(page);
            PDOutlineItem bookmark = new PDOutlineItem();
            bookmark.setTitle(chapter);
            bookmark.setDestination(destination);
            outline.addLast(bookmark);
        }
        document.getDocumentCatalog().setDocumentOutline(outline);
        // Page 0 gets two annotations (an ink stroke and a text note) and page 2 gets one, so
        // clearing only the current page can be told apart from clearing all pages.
        PDAnnotationInk ink = new PDAnnotationInk();
        ink.setInkList(new float[][]{{10, 10, 50, 50}});
        document.getPage(0).setAnnotations(Arrays.<PDAnnotation>asList(ink, new PDAnnotationText()));
        document.getPage(2).setAnnotations(Arrays.<PDAnnotation>asList(new PDAnnotationText()));
        document.save(pdf);
        document.close();
    }

    private ActivityController<ViewPDFActivity> open(String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewPDFActivity.class)
                .putExtra("file_path", pdf.getAbsolutePath()).putExtra("title", title);
        // setup() drives the activity to resumed; idle then lets queued work finish before the
        // caller asserts anything.
        ActivityController<ViewPDFActivity> controller = Robolectric.buildActivity(ViewPDFActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static ReaderView reader(ViewPDFActivity activity) {
        return (ReaderView) ((ViewGroup) activity.findViewById(R.id.holderLayout)).getChildAt(0);
    }

    private static Toolbar toolbar(ViewPDFActivity activity) {
        return (Toolbar) activity.findViewById(R.id.toolbar);
    }

    private static android.view.MenuItem click(ViewPDFActivity activity, int id) {
        android.view.MenuItem item = toolbar(activity).getMenu().findItem(id);
        // Menu items are fired without touch dispatch; the item is returned so a test can inspect
        // its icon afterwards.
        activity.onOptionsItemSelected(item);
        return item;
    }

    private static List<WebView> overlays(ViewPDFActivity activity) {
        List<WebView> views = new ArrayList<WebView>();
        // Every fragment is taken to be a web overlay with one WebView, listed in manager order,
        // so index 0 is the first overlay opened.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            views.add((WebView) fragment.getView().findViewById(R.id.web_webview));
        }
        return views;
    }

    private static void pressBack(ViewPDFActivity activity) {
        // A full down/up pair is sent so back handling bound to either edge of the key press runs;
        // idle then lets overlay removal settle before anyone counts overlays.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void opensTheFileTitledByExtraElseOfflineRecordElseFileName() {
        // Title order: a title extra wins, then the name in a stored offline PDF record for this
        // path, and otherwise the file name.
        ViewPDFActivity byName = open(null).get();
        assertEquals(3, reader(byName).getDocument().getPageCount());
        assertEquals("Handbuch.pdf", toolbar(byName).getTitle());

        DataManager.OfflinePdfInfo info = new DataManager.OfflinePdfInfo();
        info.setFilePath(pdf.getAbsolutePath());
        info.setFileName("Produkthandbuch");
        DataManager.getInstance().setOfflinePdfInfo(info);
        assertEquals("Produkthandbuch", toolbar(open(null).get()).getTitle());
        assertEquals("Tarife 2024", toolbar(open("Tarife 2024").get()).getTitle());

        // Without a file_path extra the activity finishes at once; the controller is then taken
        // through pause, stop and destroy to end its lifecycle.
        ActivityController<ViewPDFActivity> noFile = Robolectric.buildActivity(ViewPDFActivity.class).setup();
        assertTrue(noFile.get().isFinishing());
        noFile.pause().stop().destroy();
    }

    @Test
    public void bookmarkLeadsToItsPageWhereClearingRemovesOnlyThatPagesAnnotations() {
        ViewPDFActivity activity = open(null).get();
        click(activity, R.id.menu_bookmarks);
        ShadowAlertDialog bookmarks = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Anhang", ((OutlineItem) bookmarks.getAdapter().getItem(2)).getTitle());
        // Item 2 is "Anhang", whose destination is page index 2.
        bookmarks.clickOnItem(2);
        assertEquals(2, reader(activity).getPageIdx());

        // Clearing acts on the current page only: page 2 drops to zero annotations while page 0
        // keeps both of its own.
        click(activity, R.id.menu_annotations_clear);
        PDFDocument document = reader(activity).getDocument();
        assertEquals(0, document.loadAnnotList(2).length);
        assertEquals(2, document.loadAnnotList(0).length);
    }

    @Test
    public void fullScreenAnnotationModeAndPageSurviveRecreation() {
        ActivityController<ViewPDFActivity> controller = open(null);
        ViewPDFActivity activity = controller.get();
        // Full screen, annotation mode and page 1 are all set before recreate, so each can be
        // checked on the new instance.
        click(activity, R.id.menu_fullscreen);
        android.view.MenuItem annotations = click(activity, R.id.menu_annotations);
        assertEquals(R.drawable.ic_annotations_dark, shadowOf(annotations.getIcon()).getCreatedFromResId());
        reader(activity).goToPage(1);

        activity = controller.recreate().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(1, reader(activity).getPageIdx());
        Bundle state = new Bundle();
        // The saved state keeps annotation mode under "isAnnotating".
        controller.saveInstanceState(state);
        assertTrue(state.getBoolean("isAnnotating"));

        // In full screen, the first back only leaves full screen and shows the action bar again;
        // it does not finish the activity.
        activity.onBackPressed();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linkFromThePdfOpensAnOverlayWhereNewWindowsStackAndBackClosesThem() {
        logIn("de", USER, PASSWORD);
        ViewPDFActivity activity = open(null).get();
        String link = backend.url("/info.php");
        // The link is started from the application as ACTION_VIEW with NEW_TASK; the viewer
        // intercepts it, so no activity is recorded as started.
        RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        WebView overlay = overlays(activity).get(0);
        // After login the overlay adds nocall, nosms and android_id to the query and posts the
        // credentials as the body.
        assertEquals(link + "?nocall=1&nosms=1&android_id=test-device-1 user=anna.berger&password=Sonne-2024", posted(overlay));

        // A URL with new_window=true is consumed and opens a second overlay on top instead of
        // loading in place.
        assertTrue(shadowOf(overlay).getWebViewClient().shouldOverrideUrlLoading(overlay, backend.url("/tarif.php?new_window=true")));
        idle();
        assertEquals(2, overlays(activity).size());
        // A URL with external_window=true is also consumed, but it goes to an outside ACTION_VIEW
        // with that flag removed and other parameters such as a=1 kept.
        assertTrue(shadowOf(overlay).getWebViewClient().shouldOverrideUrlLoading(overlay, backend.url("/video.php?a=1&external_window=true")));
        Intent external = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals(backend.url("/video.php?a=1"), external.getDataString());

        // Back closes overlays one at a time, newest first; only when none is left does it finish
        // the activity.
        pressBack(activity);
        assertEquals(1, overlays(activity).size());
        pressBack(activity);
        assertEquals(0, overlays(activity).size());
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkFromAnOfflinePdfOpensWithoutCredentials() {
        // Without a login the same query parameters are added, but the URL is loaded plainly with
        // nothing posted.
        ViewPDFActivity activity = open(null).get();
        String link = backend.url("/info.php");
        RuntimeEnvironment.getApplication().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        idle();
        assertEquals(link + "?nocall=1&nosms=1&android_id=test-device-1", shadowOf(overlays(activity).get(0)).getLastLoadedUrl());
    }
}
