/*
 * Drives the country list and login screens through Robolectric against the test backend and
 * checks where each path leads. A country with a stored login is listed first in bold and logs in
 * on a tap, while other countries open the login screen. A failed country download or a failed
 * login leads to a dialog whose positive button opens MainActivity in offline mode. The private
 * helpers reach the login screen through the country list so that the chosen country applies, and
 * they call idle() after each click that goes to the server so its answer arrives before the
 * assertions.
 */
package com.mibebex.ovbtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Pair;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mibebex.ovbtools.dto.Country;
import com.mibebex.ovbtools.tools.DataManager;
import com.mibebex.ovbtools.tools.LanguageResourceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

public class CountryAndLoginTest extends AppTest {
    /**
     * These are the runtime permissions the login asks for. When all three are granted, a login
     * click goes straight to the server instead of starting the system permission request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.POST_NOTIFICATIONS};

    @Test
    public void countryListPutsStoredLoginsFirstAndTapLogsInOrOpensLogin() {
        // This stored login for "at" is what makes that country sort first and show in bold. It
        // also lets a tap on position 0 log in at once.
        DataManager.getInstance().storeLoginInfoForCountry("at", "lukas.huber", "Berg-2024");
        // The user leaves while the list loads and comes back after it arrived.
        ActivityController<ChooseCountryActivity> controller = Robolectric.buildActivity(ChooseCountryActivity.class).create().start().postCreate(null).resume();
        // Pausing and stopping before idle() makes the country list arrive while the screen is in
        // the background. The later start and resume must still show the list.
        controller.pause().stop().saveInstanceState(new Bundle());
        idle();
        ChooseCountryActivity activity = controller.start().resume().visible().get();
        assertEquals("Bitte wählen Sie Ihr Land", ((TextView) activity.findViewById(R.id.country_language)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.country_countries);
        // The backend offers two countries: index 0 is "at", which has the stored login, and index
        // 1 is "de".
        assertEquals(2, list.getAdapter().getCount());
        TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.country_code);
        TextView second = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.country_code);
        assertEquals("Österreich", first.getText().toString());
        assertEquals(Typeface.BOLD, style(first));
        assertEquals("Deutschland", second.getText().toString());
        assertEquals(Typeface.NORMAL, style(second));
        // The "loader" fragment must be gone once the list has arrived, even though it arrived
        // while the screen was stopped.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("loader"));

        // A tap on "de" only opens the login screen because that country has no stored login.
        // performItemClick takes the row index both as position and as id.
        list.performItemClick(null, 1, 1);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A tap on "at" logs in with the stored credentials, and idle() delivers the answer that
        // starts MainActivity.
        list.performItemClick(null, 0, 0);
        idle();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The login answer also sets the menu and the server's text terms, which resolve ahead of
        // the string resources.
        assertEquals(11, DataManager.getInstance().getCurrentMenu()[0].id);
        assertEquals("Mitteilungen", LanguageResourceManager.getInstance().resolve("menu_notifications"));
        // Result code 200 coming back from MainActivity finishes the country list too.
        shadowOf(activity).receiveResult(main, 200, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedCountryDownloadOffersOfflineViewAfterDeletingExpiredFiles() throws Exception {
        // This offline file's validity ended a day ago (86400000 ms), so it must be deleted when
        // the country download fails.
        File expired = offlineFile("old.pdf", "Old", new Date(System.currentTimeMillis() - 86400000L));
        // Pointing the countries action at a page the backend does not serve makes the download
        // fail.
        Server.getInstance().setActionURL(Server.ACTION_COUNTRIES, backend.url("/missing.php"));

        ChooseCountryActivity activity = Robolectric.buildActivity(ChooseCountryActivity.class).setup().get();
        idle();
        assertFalse(expired.exists());
        // The failure dialog is titled "No connection". Its negative button retries after the URL
        // is restored, so the retry loads both countries.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No connection", shadowOf(dialog).getTitle().toString());
        backend.pointAt(Server.getInstance());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, ((ListView) activity.findViewById(R.id.country_countries)).getAdapter().getCount());

        // The download fails again on a fresh screen, and this time the dialog's positive button
        // must open the offline view.
        Server.getInstance().setActionURL(Server.ACTION_COUNTRIES, backend.url("/missing.php"));
        activity = Robolectric.buildActivity(ChooseCountryActivity.class).setup().get();
        idle();
        assertOfflineViewOpens(activity, (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loginNeedsPermissionsThenStoresTheLoginAndPassesResultCodesOn() {
        // Without granted permissions, the login click first starts the system permission request
        // instead of MainActivity.
        LoginActivity login = openLogin("de");
        ((EditText) login.findViewById(R.id.login_username)).setText(USER);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_login).performClick();
        idle();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(login).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Answering the request with all three permissions granted resumes the login, so one
        // idle() yields MainActivity and no second start.
        login.onRequestPermissionsResult(shadowOf(login).getLastRequestedPermission().requestCode, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A good login stores the credentials for "de". From the answer it also takes the text
        // terms, the image size limit for uploads (1600) and a menu whose first URL points at the
        // backend.
        assertEquals(new Pair<String, String>(USER, PASSWORD), DataManager.getInstance().getLoginInfoForCountry("de"));
        assertEquals("Einstellungen", LanguageResourceManager.getInstance().resolve("menu_settings"));
        assertEquals(1600, DataManager.getInstance().getMaxImageSizeForBackend());
        assertEquals(backend.url("/portal.php"), DataManager.getInstance().getCurrentMenu()[0].url);

        // Result 0 leaves the login screen open. Result 200 finishes it and passes 200 on as its
        // own result.
        shadowOf(login).receiveResult(main, 0, null);
        assertFalse(login.isFinishing());
        shadowOf(login).receiveResult(main, 200, null);
        assertTrue(login.isFinishing());
        assertEquals(200, shadowOf(login).getResultCode());
        // Codes 1 and 2, which MainActivity returns for choosing a country and for logout, also
        // finish a login screen built without a country intent.
        for (int code = 1; code <= 2; code++) {
            LoginActivity other = Robolectric.buildActivity(LoginActivity.class).setup().get();
            logInThroughButton(other, USER, PASSWORD);
            shadowOf(other).receiveResult(shadowOf(other).getNextStartedActivity(), code, null);
            assertTrue(other.isFinishing());
        }

        // The answer comes while the screen is in the background: it is dropped, and the login can be tried again.
        ActivityController<LoginActivity> away = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) away.get().findViewById(R.id.login_username)).setText(USER);
        ((EditText) away.get().findViewById(R.id.login_password)).setText(PASSWORD);
        away.get().findViewById(R.id.login_login).performClick();
        // Stopping the screen before idle() makes the login answer arrive while the screen is in
        // the background.
        away.pause().stop().saveInstanceState(new Bundle());
        idle();
        away.start().resume();
        // No MainActivity starts, and the password field and login button come back enabled and
        // visible, so the login can be retried.
        assertNull(shadowOf(away.get()).getNextStartedActivity());
        assertTrue(away.get().findViewById(R.id.login_password).isEnabled());
        assertEquals(View.VISIBLE, away.get().findViewById(R.id.login_login).getVisibility());
    }

    @Test
    public void failedLoginShowsServerTextGenericTextOrOfflineDialog() {
        LoginActivity login = openLogin("de");
        // A wrong password shows the server's text, stores nothing and leaves the server logged
        // out, with the fields enabled again.
        logInThroughButton(login, USER, "wrong");
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertNull(DataManager.getInstance().getLoginInfoForCountry("de"));
        assertFalse(Server.getInstance().isLoggedIn());
        assertTrue(login.findViewById(R.id.login_username).isEnabled());

        // A login page the backend does not serve gives the generic "Login failed." text and
        // starts nothing.
        Server.getInstance().setActionURL(Server.ACTION_LOGIN, backend.url("/missing.php"));
        logInThroughButton(login, USER, PASSWORD);
        assertEquals("Login failed.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        ConnectivityManager connectivity = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the login attempt ends in the dialog that offers the offline
        // view.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        logInThroughButton(login, USER, PASSWORD);
        assertOfflineViewOpens(login, (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void loginPrefillsFromExtrasAndShowsForgotLinkOnlyWhereTheCountryHasOne() {
        // For "de", the username and password extras fill both fields, and the forgot link shows
        // the server's text.
        LoginActivity login = openLogin("de", new Intent().putExtra("username", USER).putExtra("password", PASSWORD));
        assertEquals(USER, ((EditText) login.findViewById(R.id.login_username)).getText().toString());
        assertEquals(PASSWORD, ((EditText) login.findViewById(R.id.login_password)).getText().toString());
        TextView forgot = (TextView) login.findViewById(R.id.forgot_password);
        assertEquals(View.VISIBLE, forgot.getVisibility());
        assertEquals("Passwort vergessen?", forgot.getText().toString());
        forgot.performClick();
        // The forgot link opens the backend's forgot URL as the data of the started intent.
        assertEquals(backend.url("/forgot.php"), shadowOf(login).getNextStartedActivity().getDataString());

        // For "at" the username extra is not put into the field. The forgot link is INVISIBLE, so
        // it keeps its space but does not show.
        login = openLogin("at", new Intent().putExtra("username", USER));
        assertEquals("", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.forgot_password).getVisibility());
    }

    private static int style(TextView view) {
        // A null typeface counts as NORMAL, so only a bold row needs a typeface set.
        return view.getTypeface() == null ? Typeface.NORMAL : view.getTypeface().getStyle();
    }

    private static LoginActivity openLogin(String code) {
        return openLogin(code, new Intent());
    }

    /**
     * Opens the country list, taps each row whose Country has the given code, and builds
     * LoginActivity from the intent that tap starts, with the extras added. A code that is not in
     * the list leaves no started intent to build from.
     */
    private static LoginActivity openLogin(String code, Intent extras) {
        ChooseCountryActivity activity = Robolectric.buildActivity(ChooseCountryActivity.class).setup().get();
        idle();
        ListView list = (ListView) activity.findViewById(R.id.country_countries);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (code.equals(((Country) list.getAdapter().getItem(i)).country_code)) {
                list.performItemClick(null, i, i);
            }
        }
        Intent intent = shadowOf(activity).getNextStartedActivity().putExtras(extras);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void logInThroughButton(LoginActivity login, String user, String password) {
        // Permissions are granted first so the click goes straight to the server, and idle() then
        // delivers its answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_login).performClick();
        idle();
    }

    /**
     * The dialog's positive button must be labelled "Offline view". Clicking it sets the
     * application's offline flag and starts MainActivity, which shows the offline file list with
     * two toolbar items and no flag item.
     */
    private static void assertOfflineViewOpens(android.app.Activity activity, AlertDialog dialog) {
        assertEquals("Offline view", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertTrue(OVBToolsApplication.offline);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        idle();
        assertEquals("Offline files", offline.getTitle().toString());
        assertEquals(View.VISIBLE, offline.findViewById(R.id.main_files).getVisibility());
        Menu menu = ((Toolbar) offline.findViewById(R.id.toolbar)).getMenu();
        assertEquals(2, menu.size());
        assertNull(menu.findItem(R.id.menu_flag));
    }
}
