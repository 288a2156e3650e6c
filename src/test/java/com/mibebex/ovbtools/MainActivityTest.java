/*
 * Checks MainActivity after a login through the country list against the test backend. The web
 * item posts the stored credentials to its URL with the device's ANDROID_ID appended. Other menu
 * items open offline PDFs, the scanner, the country list, the popup under the flag, or log out,
 * and the activity reports which one through its result code. The helpers idle the main looper
 * before reading the toolbar menu and after each popup choice, so that queued work has run first.
 */
package com.mibebex.ovbtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.mibebex.ovbtools.barcode.ScannerActivity;
import com.mibebex.ovbtools.tools.DataManager;
import com.mibebex.ovbtools.tools.ViewHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Date;

public class MainActivityTest extends AppTest {

    @Test
    public void webItemLoadsWithCredentialsAndAndroidIdAndBackLeavesTheApp() {
        Intent main = logIn("de", USER, PASSWORD);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity activity = controller.get();
        assertEquals("Portal", activity.getTitle().toString());
        // The URL carries android_id from DeviceApplication and the form body carries user and
        // password. posted() reads both back from the PostingWebView shadow.
        assertEquals(backend.url("/portal.php?android_id=test-device-1") + " user=anna.berger&password=Sonne-2024", posted(web(activity)));
        // After recreate, the web item is still the one shown, with its title.
        activity = controller.recreate().get();
        assertEquals("Portal", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_web).getVisibility());
        // Back on the web view leaves with result 200, the same code that makes the login and
        // country screens finish.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(200, shadowOf(activity).getResultCode());

        // The menu_id and link extras open another item at the given link. android_id is joined
        // with & because that link already has a query.
        main.putExtra("menu_id", 2).putExtra("link", backend.url("/client.php?id=7"));
        activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("Dokumente", activity.getTitle().toString());
        assertEquals(backend.url("/client.php?id=7&android_id=test-device-1") + " user=anna.berger&password=Sonne-2024", posted(web(activity)));
    }

    @Test
    public void menuItemsOpenOfflinePdfsScannerAndCountryList() throws Exception {
        // This offline PDF is valid for one more day, so it is listed rather than deleted.
        File pdf = offlineFile("price-list", "Preisliste", new Date(System.currentTimeMillis() + 86400000L));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, logIn("de", USER, PASSWORD)).setup();
        // Item 1 shows the documents list. After recreate it is still selected, hides the web view
        // and lists the offline file by its name.
        toolbarMenu(controller.get()).performIdentifierAction(1, 0);
        MainActivity activity = controller.recreate().get();
        Menu menu = toolbarMenu(activity);
        assertEquals("Dokumente", activity.getTitle().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.main_web).getVisibility());
        ListView files = (ListView) activity.findViewById(R.id.main_files);
        assertEquals(1, files.getAdapter().getCount());
        assertEquals("Preisliste", files.getAdapter().getItem(0));
        files.performItemClick(null, 0, 0);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPDFActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(pdf.getAbsolutePath(), viewer.getStringExtra("file_path"));
        assertEquals("Preisliste", viewer.getStringExtra("title"));

        // Item 2 starts the scanner with the item's title. Item 3 leaves with result 1, like
        // choosing a country.
        menu.performIdentifierAction(2, 0);
        Intent scanner = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scanner.getComponent().getClassName());
        assertEquals("Unterlagen scannen", scanner.getStringExtra("title"));

        menu.performIdentifierAction(3, 0);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void flagMenuShowsAfterAnOfflineVisitWithTutorialMessagesSettingsAndLeavesWithCountryOrLogout() {
        // An offline visit first goes through the failed country download. The backend URL is then
        // restored and a normal login follows, after which the flag item is checked in the
        // toolbar.
        Server.getInstance().setActionURL(Server.ACTION_COUNTRIES, backend.url("/missing.php"));
        ChooseCountryActivity start = Robolectric.buildActivity(ChooseCountryActivity.class).setup().get();
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ActivityController<MainActivity> offline = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        offline.get().onBackPressed();
        offline.pause().stop().destroy();
        backend.pointAt(Server.getInstance());

        MainActivity activity = openMain("de", USER, PASSWORD);
        FrameLayout flag = (FrameLayout) toolbarMenu(activity).findItem(R.id.menu_flag).getActionView();
        // The flag is the first child of the item's action view, and clicking it shows a
        // PopupMenu.
        flag.getChildAt(0).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());

        ViewGroup root = (ViewGroup) activity.findViewById(R.id.main_root);
        // The tutorial is added as one more child of the root, and its OK button removes it again.
        int views = root.getChildCount();
        choose(popup, R.id.menu_tutorial);
        assertTrue(root.getChildAt(views) instanceof TutorialView);
        root.getChildAt(views).findViewById(R.id.tutorial_ok).performClick();
        assertEquals(views, root.getChildCount());

        choose(popup, R.id.menu_notifications);
        assertEquals("Nachrichten", activity.getTitle().toString());
        // Notifications load through loadUrl, not postUrl, with user_id and android_id in the
        // query.
        assertEquals(backend.url("/notifications.php?user_id=anna.berger&android_id=test-device-1"), shadowOf(web(activity)).getLastLoadedUrl());

        choose(popup, R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Choosing a country leaves with result 1 and keeps the stored login. Logout leaves with
        // result 2 and removes it.
        choose(popup, R.id.menu_choose_country);
        assertTrue(activity.isFinishing());
        assertEquals(1, shadowOf(activity).getResultCode());
        assertNotNull(DataManager.getInstance().getLoginInfoForCountry("de"));

        choose(popup, R.id.menu_logout);
        assertEquals(2, shadowOf(activity).getResultCode());
        assertNull(DataManager.getInstance().getLoginInfoForCountry("de"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void clickableTitleShowsAsTheActionBarsCustomViewAtSixteenSp() throws Exception {
        MainActivity activity = openMain("de", USER, PASSWORD);
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        info.labelRes = R.string.app_name;
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        ViewHelper.setActionBarTitleClickable(activity, null);
        ActionBar bar = activity.getSupportActionBar();
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
        assertEquals(32f, ((TextView) bar.getCustomView()).getTextSize(), 0.5f);
    }

    private static void choose(PopupMenu popup, int id) {
        // Calls the popup's click listener directly, then idles so that the work it posts runs.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        idle();
    }

    private static Menu toolbarMenu(MainActivity activity) {
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static WebView web(MainActivity activity) {
        return (WebView) activity.findViewById(R.id.web_webview);
    }
}
