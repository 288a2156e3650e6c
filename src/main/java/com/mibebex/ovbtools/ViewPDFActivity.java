/*
 * Shows a PDF file with PlugPDF's ReaderView and lets the user go fullscreen, draw red ink
 * annotations and jump through the outline bookmarks, while web links open in stacked
 * WebviewFragment overlays on the same holder layout. onCreate requires the "file_path" extra,
 * works out a title, opens the reader and restores page, fullscreen and annotation state, then
 * registers as a start-intent listener and builds the protocol handlers. VIEW intents reaching
 * onStartIntent go to loadLink, which clears existing overlays and pushes a new fragment. URLs the
 * fragments report go through shouldOverrideUrl, which tries the protocol handlers before the
 * new_window and external_window markers. The back key and the home button close the topmost
 * overlay first, then leave fullscreen, then close the activity.
 */
package com.mibebex.ovbtools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.epapyrus.plugpdf.core.OutlineItem;
import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.annotation.AnnotInk;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.tool.AnnotSetting;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;
import com.epapyrus.plugpdf.core.gesture.BaseGestureProcessor;
import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.epapyrus.plugpdf.core.viewer.ReaderView;
import com.mibebex.ovbtools.protocol.BarcodeProtocolHandler;
import com.mibebex.ovbtools.protocol.CalendarProtocolHandler;
import com.mibebex.ovbtools.protocol.ContactProtocolHandler;
import com.mibebex.ovbtools.protocol.EmailProtocolHandler;
import com.mibebex.ovbtools.protocol.PhoneProtocolHandler;
import com.mibebex.ovbtools.protocol.ProtocolHandler;
import com.mibebex.ovbtools.protocol.SmsProtocolHandler;
import com.mibebex.ovbtools.protocol.VideoProtocolHandler;
import com.mibebex.ovbtools.tools.DataManager;
import com.mibebex.ovbtools.tools.LanguageResourceManager;
import com.mibebex.ovbtools.tools.UriHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ViewPDFActivity extends AppCompatActivity implements OVBToolsApplication.StartIntentListener, WebviewManager {
    private ProgressBar mProgress;
    private Toolbar mToolbar;
    /**
     * Created in onCreate only after the file path check passes; most methods use it without a
     * null check, except state saving and onDestroy.
     */
    private ReaderView pdfReader;
    /**
     * Kept in step with the window's FLAG_FULLSCREEN and the action bar's visibility by
     * setFullScreen.
     */
    private boolean fullScreen = false;
    /**
     * True while the reader is in EDIT gesture mode with the ink tool selected.
     */
    private boolean isAnnotating = false;

    private static final String STATE_FULLSCREEN = "fullScreen";
    private static final String STATE_ANNOTATING = "isAnnotating";
    private static final String STATE_PAGE_NUMBER = "pageNumber";

    private String filePath;
    private String title;

    /**
     * Consulted in insertion order by shouldOverrideUrl and the first handler that returns true
     * wins, so the order in onCreate sets their priority.
     */
    private List<ProtocolHandler> protocolHandlers = new ArrayList<ProtocolHandler>();

    /**
     * Overlay stack mirroring the WebviewFragments added to holderLayout; the last element is the
     * topmost one that goBack acts on.
     */
    private LinkedList<WebviewFragment> webFragments = new LinkedList<WebviewFragment>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_pdf);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mProgress = (ProgressBar) findViewById(R.id.progress);
        setSupportActionBar(mToolbar);
        mProgress.setVisibility(View.GONE);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        filePath = getIntent().getStringExtra("file_path");
        // Without a path there is nothing to show; returning here leaves pdfReader null, which
        // onDestroy tolerates.
        if(filePath == null || filePath.length() == 0) {
            finish();
            return;
        }
        // Title precedence is the explicit "title" extra, then the stored offline file name, then
        // the last path segment, e.g. "/data/docs/report.pdf" gives "report.pdf".
        if(getIntent().getStringExtra("title") != null) {
            title = getIntent().getStringExtra("title");
        } else {
            DataManager.OfflinePdfInfo offlinePdfInfo = DataManager.getInstance().getOfflinePdfInfo(filePath);

            if (offlinePdfInfo != null) {
                title = offlinePdfInfo.getFileName();
            } else {
                title = new File(filePath).getName();
            }
        }
        mToolbar.setTitle(title);

        // Zero-based page index passed to goToPage, so a fresh start opens the first page.
        int pageNumber = 0;

        if(savedInstanceState != null) {

            // handle restoring page number
            if(savedInstanceState.containsKey(STATE_PAGE_NUMBER)) {
                pageNumber = savedInstanceState.getInt(STATE_PAGE_NUMBER);
            }
        }

        pdfReader = new ReaderView(this);
        // Opened with an empty password string.
        pdfReader.openFile(filePath, "");
        pdfReader.goToPage(pageNumber);
        pdfReader.setFitType(BasePlugPDFDisplay.FitType.MINIMUM);
        ((RelativeLayout)findViewById(R.id.holderLayout)).addView(pdfReader);


        // Fullscreen and annotation state are restored only after the reader exists, because
        // setIsAnnotating calls into pdfReader.
        if(savedInstanceState != null) {
            // handle full screen restore
            if(savedInstanceState.containsKey(STATE_FULLSCREEN)) {
                fullScreen = savedInstanceState.getBoolean(STATE_FULLSCREEN);
            }
            // Applied even when the key is missing, which leaves the window in the non-fullscreen
            // state.
            setFullScreen(fullScreen);

            // handle restoring annotation setting, which also toggles annotations
            if(savedInstanceState.containsKey(STATE_ANNOTATING)) {
                setIsAnnotating(savedInstanceState.getBoolean(STATE_ANNOTATING));
            }

        }


        // listen for start intents
        OVBToolsApplication.getInstance().addStartIntentListener(this);

        // register special protocol handlers
        protocolHandlers.clear();
        protocolHandlers.add(new ContactProtocolHandler(this));
        protocolHandlers.add(new EmailProtocolHandler(this));
        protocolHandlers.add(new PhoneProtocolHandler(this));
        protocolHandlers.add(new SmsProtocolHandler(this));
        protocolHandlers.add(new VideoProtocolHandler(this));

        // The calendar handler is registered only on API 14 and above.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            protocolHandlers.add(new CalendarProtocolHandler(this));
        }

        protocolHandlers.add(new BarcodeProtocolHandler(this));

    }

    @Override
    public void onBackPressed() {
        // A back press while fullscreen only restores the normal window; onKeyDown has already
        // given open overlays the first chance to consume the key.
        if(fullScreen) {
            setFullScreen(false);
        } else {
            super.onBackPressed();
        }
    }

    private void toggleFullscreen() {
        setFullScreen(!fullScreen);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pdf, menu);
        // Menu titles from the resource are replaced with strings resolved through
        // LanguageResourceManager; items with other ids keep their resource titles.
        for(int i=0; i<menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if(item.getItemId() == R.id.menu_fullscreen) {
                item.setTitle(LanguageResourceManager.getInstance().resolve("pdf_fullscreen"));
            } else if(item.getItemId() == R.id.menu_annotations) {
                item.setTitle(LanguageResourceManager.getInstance().resolve("pdf_annotations"));
            } else if(item.getItemId() == R.id.menu_annotations_clear) {
                item.setTitle(LanguageResourceManager.getInstance().resolve("pdf_annotations_clear"));
            } else if(item.getItemId() == R.id.menu_bookmarks) {
                item.setTitle(LanguageResourceManager.getInstance().resolve("dialog_bookmarks"));
            }
        }
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mToolbar.setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.menu_fullscreen) {
            toggleFullscreen();
            return true;
        } else if(item.getItemId() == R.id.menu_annotations) {
            toggleAnnotations();
            // The icon reflects the state after the toggle: the dark icon while annotating, the
            // light one otherwise.
            item.setIcon(isAnnotating ? R.drawable.ic_annotations_dark : R.drawable.ic_annotations_light);
            return true;
        } else if(item.getItemId() == R.id.menu_annotations_clear) {
            clearAnnotations();
            setIsAnnotating(false);
            // Rebuilds the menu from R.menu.pdf, so the annotation icon changed in the branch
            // above goes back to the icon the menu resource defines.
            invalidateOptionsMenu();
            return true;
        } else if(item.getItemId() == R.id.menu_bookmarks) {
            showBookmarks();
        } else if(item.getItemId() == android.R.id.home) {
            if(!goBack()) {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(STATE_FULLSCREEN, fullScreen);
        savedInstanceState.putBoolean(STATE_ANNOTATING, isAnnotating);
        // The page is saved only when a reader exists, and onCreate falls back to page 0 when the
        // key is absent.
        if(pdfReader != null) {
            savedInstanceState.putInt(STATE_PAGE_NUMBER, pdfReader.getPageIdx());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate has already applied the same bundle, so fullscreen and annotation
        // mode are simply applied a second time with the same values.
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState == null) return;

        if(savedInstanceState.containsKey(STATE_FULLSCREEN)) {
            fullScreen = savedInstanceState.getBoolean(STATE_FULLSCREEN);
        }

        if(savedInstanceState != null && savedInstanceState.containsKey(STATE_ANNOTATING)) {
            setIsAnnotating(savedInstanceState.getBoolean(STATE_ANNOTATING));
        }

        setFullScreen(fullScreen);
    }

    @Override
    protected void onDestroy() {
        // The reader is cleared only when a document was actually loaded.
        if(pdfReader != null && pdfReader.getDocument() != null) {
            pdfReader.clear();
        }

        // Balances the listener registration made in onCreate.
        OVBToolsApplication.getInstance().removeIntentListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // A back key that closes or navigates an overlay is consumed here; otherwise super handles
        // it, which ends in onBackPressed.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(goBack()) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Returns true whenever an overlay existed: the top fragment navigates back in its own history
     * if it can, otherwise it stops playback and is removed. For example, with two overlays and no
     * history on the top one, that one is removed, one remains, and the result is true.
     */
    private boolean goBack() {
        if(webFragments.size()>0) {
            WebviewFragment fragment = webFragments.getLast();
            if (fragment.canGoBack()) {
                fragment.goBack();
            } else {
                fragment.cancelPlays();
                webFragments.remove(fragment);
                getSupportFragmentManager().beginTransaction()
                        .remove(fragment)
                        .commit();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onStartIntent(Intent intent) {

        // Only VIEW intents carrying data are handled; any other intent returns false and is left
        // untouched.
        if(Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            String url = intent.getData().toString();
            loadLink(url);
            return true;
        }
        return false;
    }


    /**
     * Returning true means the URL was dealt with here; false leaves it to the calling fragment.
     * The window markers are matched as substrings anywhere in the URL.
     */
    @Override
    public boolean shouldOverrideUrl(String url) {
        // check for special protocol handlers
        for(ProtocolHandler protocolHandler : protocolHandlers) {
            if(protocolHandler.handle(url)) {
                // consume original event
                return true;
            }
        }

        if(url.contains("new_window=true")) {
            // A new window is stacked on top of existing overlays without removing them, unlike
            // loadLink.
            WebviewFragment fragment = new WebviewFragment();
            webFragments.add(fragment);
            getSupportFragmentManager().beginTransaction().add(R.id.holderLayout, fragment).commit();
            fragment.loadUrl(url, false);
            return true;
        } else if(url.contains("external_window=true")) {
            Uri uri = Uri.parse(url);
            // The marker parameter is stripped before the URL is handed to another app through
            // ACTION_VIEW.
            uri = UriHelper.removeUriParameter(uri, "external_window");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void loading() {
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void loaded() {
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onFileDownloaded(String filePath, String fileType, boolean offlineFile) {
        // The toast appears only for offline files with stored info and reads the file name
        // followed by the resolved "downloaded" string.
        if(offlineFile) {
            DataManager.OfflinePdfInfo offlinePdfInfo = DataManager.getInstance().getOfflinePdfInfo(filePath);
            if(offlinePdfInfo != null) {
                Toast.makeText(this, String.format("%s %s", offlinePdfInfo.getFileName(), LanguageResourceManager.getInstance().resolve("downloaded")), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void setFullScreen(boolean state) {
        // The flag is changed on the attributes object and then written back with setAttributes;
        // the action bar is hidden or shown together with it, and the field is updated last.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if(state) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getSupportActionBar().hide();
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getSupportActionBar().show();
        }
        getWindow().setAttributes(attrs);
        fullScreen = state;
    }

    private void toggleAnnotations() {
        setIsAnnotating(!isAnnotating);
    }

    /**
     * Turning annotation mode on fixes the ink pen to red with width 3 before selecting the ink
     * tool, so new strokes use those settings; turning it off only switches gestures back to VIEW.
     */
    private void setIsAnnotating(boolean state) {
        isAnnotating = state;
        if(isAnnotating) {

            // setting fixed pen settings for ink annotations
            AnnotSetting annotSetting = AnnotSetting.instance();
            annotSetting.setLineColor(Color.RED, BaseAnnotTool.AnnotToolType.INK);
            annotSetting.setLineWidth(3, BaseAnnotTool.AnnotToolType.INK);

            pdfReader.changeGestureType(BaseGestureProcessor.GestureType.EDIT);
            pdfReader.setAnnotationTool(BaseAnnotTool.AnnotToolType.INK);
        } else {
            pdfReader.changeGestureType(BaseGestureProcessor.GestureType.VIEW);

        }
    }

    /**
     * Restyles only the ink annotations on the current page, giving them width 1 and the ARGB
     * components of Color.RED (255, 255, 0, 0).
     */
    private void updateAnnotationStyles() {
        PDFDocument doc = pdfReader.getDocument();
        if(doc == null) {
            return;
        }

        int pageIdx = pdfReader.getPageIdx();
        BaseAnnot[] annotations = doc.loadAnnotList(pageIdx);
        for(int i=0; i<annotations.length; i++) {
            BaseAnnot baseAnnot = annotations[i];

            if (baseAnnot instanceof AnnotInk) {
                AnnotInk annotInk = (AnnotInk)baseAnnot;

                // this is where we update line width and colour
                annotInk.setLineWidth(1);
                annotInk.setARGB(Color.alpha(Color.RED), Color.red(Color.RED), Color.green(Color.RED), Color.blue(Color.RED));

            }

        }
    }

    /**
     * Removes every annotation on the current page only, each by its object id, then refreshes the
     * layout so the removed strokes disappear; without a document it does nothing.
     */
    private void clearAnnotations() {
        PDFDocument doc = pdfReader.getDocument();
        if(doc == null) {
            return;
        }

        int pageIdx = pdfReader.getPageIdx();
        BaseAnnot[] annotations = doc.loadAnnotList(pageIdx);
        for(int i=0; i<annotations.length; i++) {
            BaseAnnot baseAnnot = annotations[i];
            doc.removeAnnot(pageIdx, baseAnnot.getObjID());
        }
        pdfReader.refreshLayout();
    }


    /**
     * Removes every WebviewFragment the fragment manager knows in one transaction, not just the
     * tracked ones, and then empties the tracking list; unlike goBack it does not call
     * cancelPlays.
     */
    private void hideWebFragments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if(getSupportFragmentManager().getFragments() != null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof WebviewFragment) {
                    transaction = transaction.remove(fragment);
                }
            }
        }
        transaction.commit();
        webFragments.clear();
    }

    private void showBookmarks() {
        // The dialog is skipped silently when there is no document, no outline, or an empty
        // outline.
        if(pdfReader.getDocument() == null) {
            return;
        }

        if(pdfReader.getOutlineItem() == null) {
            return;
        }

        if(pdfReader.getOutlineItem().size()==0) {
            return;
        }

        final AlertDialog dialog = new AlertDialog.Builder(this).setAdapter(new BookmarksAdapter(this, pdfReader.getOutlineItem()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Overlays are removed before the jump so the chosen page is not hidden behind a
                // web view; which indexes the same outline list the adapter displays.
                hideWebFragments();
                OutlineItem outlineItem = pdfReader.getOutlineItem().get(which);
                pdfReader.goToPage(outlineItem.getPageIdx());
            }
        }).setTitle(LanguageResourceManager.getInstance().resolve("dialog_bookmarks")).create();

        dialog.show();

    }


    private void loadLink(String url) {
        // Null or empty URLs are ignored.
        if(url != null && url.length() != 0) {
            // disable telephone interaction on devices without telephony
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                if (url.contains("?")) {
                    url += "&nocall=1&nosms=1";
                } else {
                    url += "?nocall=1&nosms=1";
                }
            }

            // Existing overlays are cleared so a link from outside replaces the stack instead of
            // adding to it.
            hideWebFragments();
            WebviewFragment fragment = new WebviewFragment();
            webFragments.add(fragment);
            getSupportFragmentManager().beginTransaction().add(R.id.holderLayout, fragment).commit();
            fragment.loadUrl(url, true);
        }

    }

    /**
     * Built with resource id 0 and no backing array; getCount and getItem read outlineItems
     * directly and getView inflates its own row layout, so positions line up with the outline list
     * used by the click handler.
     */
    private class BookmarksAdapter extends ArrayAdapter<OutlineItem> {

        List<OutlineItem> outlineItems;

        public BookmarksAdapter(Context context, List<OutlineItem> outlineItems) {
            super(context, 0);
            this.outlineItems = outlineItems;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows are reused, and a row is inflated only when none is passed in.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listelem_bookmark, null);
            }

            // Lookup item view
            OutlineItem item = getItem(position);

            // Find the TextViews
            TextView bookmarkText = (TextView) convertView.findViewById(R.id.bookmarkText);

            // Populate the data
            bookmarkText.setText(item.getTitle());

            // Return the completed view to render on screen
            return convertView;
        }

        public int getCount()
        {
            return outlineItems.size();
        }

        public OutlineItem getItem(int index)
        {
            return outlineItems.get(index);
        }

        public int getViewTypeCount()
        {
            return 1;
        }

    }
}
