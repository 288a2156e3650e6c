/*
 * Shows the server menu, held in DataManager, in one content area that holds either the web
 * fragment or the offline file list, and showWeb switches between them. onCreate reuses or adds
 * the web fragment, registers the URL protocol handlers and the upload listener, then opens the
 * item chosen by the launching intent or restores the saved title and list state. Options-menu ids
 * are indices into the menu array, so onOptionsItemSelected maps a tap straight back to its item.
 * Whether the file list is visible decides what Back does and is saved across recreation. The
 * FlagActionHandler callbacks end the activity with a result code, and the WebviewManager
 * callbacks drive the progress bar and decide which URLs are taken away from the web view.
 */
package com.mibebex.ovbtools;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.mibebex.ovbtools.barcode.DocumentUploadManager;
import com.mibebex.ovbtools.barcode.OnDocumentUploadProgressListener;
import com.mibebex.ovbtools.barcode.ScannerActivity;
import com.mibebex.ovbtools.dto.MenuItem;
import com.mibebex.ovbtools.protocol.BarcodeProtocolHandler;
import com.mibebex.ovbtools.protocol.CalendarProtocolHandler;
import com.mibebex.ovbtools.protocol.ContactProtocolHandler;
import com.mibebex.ovbtools.protocol.EmailProtocolHandler;
import com.mibebex.ovbtools.protocol.PhoneProtocolHandler;
import com.mibebex.ovbtools.protocol.ProtocolHandler;
import com.mibebex.ovbtools.protocol.SmsProtocolHandler;
import com.mibebex.ovbtools.protocol.VideoProtocolHandler;
import com.mibebex.ovbtools.tools.DataManager;
import com.mibebex.ovbtools.tools.DownloadManager;
import com.mibebex.ovbtools.tools.LanguageResourceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the menu that login (or offline mode) left in DataManager, with web pages shown
 * in a WebviewFragment and the offline files in a list. Result 1 goes back to the country list, 2
 * logs out and 200 leaves the app.
 */
public class MainActivity extends AppCompatActivity implements FlagActionProvider.FlagActionHandler, WebviewManager, OnDocumentUploadProgressListener {
    /**
     * The web fragment is added under this tag, so a recreated activity finds the existing
     * fragment instead of stacking a second one.
     */
    private static final String TAG_WEB = "web";

    /**
     * onCreate falls back to menu[0], so an empty array would throw there.
     */
    private MenuItem[] menu;
    private WebviewFragment webFragment;
    private ProgressBar progress;
    private ListView files;
    /**
     * Tried in insertion order; the first handler whose handle returns true claims the URL.
     */
    private List<ProtocolHandler> protocolHandlers = new ArrayList<ProtocolHandler>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
        files = (ListView) findViewById(R.id.main_files);
        menu = DataManager.getInstance().getCurrentMenu();

        // After a configuration change the fragment manager has already restored the fragment, and
        // only a first start creates one.
        webFragment = (WebviewFragment) getSupportFragmentManager().findFragmentByTag(TAG_WEB);
        if (webFragment == null) {
            webFragment = new WebviewFragment();
            // commitNow attaches the fragment synchronously, so loadUrl further down reaches a
            // fragment that is already in place.
            getSupportFragmentManager().beginTransaction().add(R.id.main_web, webFragment, TAG_WEB).commitNow();
        }

        // The prefixes of these handlers all differ and none starts another, so at most one of
        // them matches a given URL.
        protocolHandlers.add(new ContactProtocolHandler(this));
        protocolHandlers.add(new EmailProtocolHandler(this));
        protocolHandlers.add(new PhoneProtocolHandler(this));
        protocolHandlers.add(new SmsProtocolHandler(this));
        protocolHandlers.add(new VideoProtocolHandler(this));
        protocolHandlers.add(new CalendarProtocolHandler(this));
        protocolHandlers.add(new BarcodeProtocolHandler(this));

        // Unfinished uploads restart here, once a country and a login are known.
        DocumentUploadManager.createInstance(getApplicationContext());
        // Removed again in onDestroy, so upload callbacks do not reach a destroyed activity.
        DocumentUploadManager.getInstance().addProgressListener(this);

        // Only a fresh start opens an item; a recreated activity restores just its title and, if
        // it was showing, the file list.
        if (savedInstanceState == null) {
            // menu_id selects an item; a link is loaded in its place.
            int menuId = getIntent().getIntExtra("menu_id", -1);
            // The default is the first item. With items of ids 3 and 7 and menu_id 7 the second is
            // chosen, while the default -1 keeps the first. The loop does not break, so with
            // duplicate ids the last match wins.
            MenuItem selected = menu[0];
            for (MenuItem item : menu) {
                if (item.id == menuId) {
                    selected = item;
                }
            }
            String link = getIntent().getStringExtra("link");
            // With a link, the chosen item only supplies the title; the link is shown in the web
            // view whatever the item's type.
            if (link != null) {
                setTitle(selected.title);
                showWeb(true);
                webFragment.loadUrl(link, true);
            } else {
                openItem(selected);
            }
        } else {
            setTitle(savedInstanceState.getCharSequence("title"));
            // Rebuilds the list from the current offline files rather than from saved data.
            if (savedInstanceState.getBoolean("files")) {
                showOfflineFiles();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putCharSequence("title", getTitle());
        // onCreate reads this flag back to decide whether to show the file list again.
        outState.putBoolean("files", files.getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Whichever way the offline screen is left, the next main screen is online again.
        if (isFinishing()) {
            // Only when the activity really ends; a rotation also destroys it but must keep
            // offline mode.
            OVBToolsApplication.offline = false;
        }
        DocumentUploadManager.getInstance().removeProgressListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        // Each entry's id and order equal its array index, for example index 2 gets id 2 and opens
        // menu[2].
        for (int i = 0; i < menu.length; i++) {
            optionsMenu.add(Menu.NONE, i, i, menu[i].title);
        }
        // Offline there is no country whose flag could be shown.
        if (!OVBToolsApplication.offline) {
            // The flag item is inflated after the server items, so it comes after them in the
            // menu.
            getMenuInflater().inflate(R.menu.main, optionsMenu);
            MenuItemCompat.setActionProvider(optionsMenu.findItem(R.id.menu_flag), new FlagActionProvider(this, this));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Ids outside 0..length-1 come from the inflated menu and go to the superclass.
        if (item.getItemId() >= 0 && item.getItemId() < menu.length) {
            openItem(menu[item.getItemId()]);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // In web mode Back walks the page history first. With the file list showing, or no history
        // left, it ends the activity with 200.
        if (files.getVisibility() != View.VISIBLE && webFragment.canGoBack()) {
            webFragment.goBack();
        } else {
            setResult(200);
            finish();
        }
    }

    /**
     * An item whose type getItemType cannot map yields null, so none of the branches runs and
     * nothing happens.
     */
    private void openItem(MenuItem item) {
        MenuItem.ItemType type = item.getItemType();
        if (type == MenuItem.ItemType.WEB) {
            setTitle(item.title);
            showWeb(true);
            webFragment.loadUrl(item.url, true);
        } else if (type == MenuItem.ItemType.PDF) {
            setTitle(item.title);
            showOfflineFiles();
        } else if (type == MenuItem.ItemType.SCANNER) {
            // The scanner opens on top; the view underneath stays as it was.
            startActivity(new Intent(this, ScannerActivity.class).putExtra("title", item.title));
        } else if (type == MenuItem.ItemType.COUNTRY) {
            chooseCountry();
        }
    }

    private void showWeb(boolean web) {
        // Both views are set together, so exactly one of the web area and the file list is
        // visible.
        findViewById(R.id.main_web).setVisibility(web ? View.VISIBLE : View.GONE);
        files.setVisibility(web ? View.GONE : View.VISIBLE);
    }

    private void showOfflineFiles() {
        // Kept final so that the click listener below can index the same list the names were built
        // from.
        final List<DataManager.OfflinePdfInfo> offlineFiles = DownloadManager.getOfflineFiles();
        List<String> names = new ArrayList<String>();
        for (DataManager.OfflinePdfInfo info : offlineFiles) {
            names.add(info.getFileName());
        }
        files.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Names were added in the order of offlineFiles, so the clicked position picks the
                // matching file.
                openPdf(offlineFiles.get(position));
            }
        });
        showWeb(false);
    }

    private void openPdf(DataManager.OfflinePdfInfo info) {
        Intent intent = new Intent(this, ViewPDFActivity.class);
        intent.putExtra("file_path", info.getFilePath());
        intent.putExtra("title", info.getFileName());
        startActivity(intent);
    }

    @Override
    public void chooseCountry() {
        setResult(1);
        finish();
    }

    @Override
    public void logout() {
        // Clears only the current country's stored login; getCurrentCountry must not be null here.
        DataManager.getInstance().clearLoginInfoForCountry(DataManager.getInstance().getCurrentCountry().country_code);
        setResult(2);
        finish();
    }

    @Override
    public void showMessages() {
        setTitle(LanguageResourceManager.getInstance().resolve("menu_notifications"));
        showWeb(true);
        // The page opens in the web view whether or not the file list was showing.
        webFragment.loadUrl(Server.getInstance().getNotificationsURL(), false);
    }

    @Override
    public void showTutorial() {
        ((ViewGroup) findViewById(R.id.main_root)).addView(new TutorialView(this));
    }

    @Override
    public void showSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    @Override
    public void loading() {
        // loading and loaded come from the web fragment and show and hide the one progress bar.
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void loaded() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        // True when a handler claimed the URL, so the web view does not load it. A handler also
        // claims it when no app can open it, after showing a toast.
        for (ProtocolHandler protocolHandler : protocolHandlers) {
            if (protocolHandler.handle(url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a downloaded offline PDF whose info asks for it.
     */
    @Override
    public void onFileDownloaded(String filePath, String fileType, boolean offlineFile) {
        // Looked up by path; a file without known info is not opened.
        DataManager.OfflinePdfInfo info = DataManager.getInstance().getOfflinePdfInfo(filePath);
        if (info != null && info.isShouldOpenFile()) {
            openPdf(info);
        }
    }

    /**
     * Progress is not shown on this screen.
     */
    @Override
    public void onDocumentUploadProgress(String documentUniqueID, long uploaded, long total, double percentComplete) {
    }

    /**
     * Failures are not shown on this screen.
     */
    @Override
    public void onDocumentUploadFailed(String documentUniqueID, String message) {
    }

    @Override
    public void onDocumentUploadSuccess(String documentUniqueID, String message) {
        // After a successful upload the web page is refreshed.
        webFragment.refreshAfterDocumentUpload();
    }
}
