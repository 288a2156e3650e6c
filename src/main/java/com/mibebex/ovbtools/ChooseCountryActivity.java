/*
 * Lets the user pick a country from a list fetched from the server, then logs in for that country
 * and opens MainActivity, or offers an offline view when the server can't be reached. onCreate and
 * onNewIntent take an optional country code, credentials and menu id from the intent. getCountries
 * loads and sorts the list on a background task and may pick a country by itself. selectCountry
 * points the Server's login, barcode and upload actions at that country's URLs, then logs in with
 * stored or passed credentials or starts LoginActivity. Each pending value is cleared once used,
 * so a later refresh does not repeat an automatic choice.
 */
package com.mibebex.ovbtools;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.mibebex.ovbtools.dto.CountriesResponse;
import com.mibebex.ovbtools.dto.Country;
import com.mibebex.ovbtools.dto.LoginResponse;
import com.mibebex.ovbtools.tools.DataManager;
import com.mibebex.ovbtools.tools.DownloadManager;
import com.mibebex.ovbtools.tools.LanguageResourceManager;
import com.mibebex.ovbtools.tools.LoadingFragment;
import com.mibebex.ovbtools.tools.ViewHelper;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChooseCountryActivity extends AppCompatActivity {

    /**
     * Request codes for startActivityForResult; onActivityResult decides by the result code alone,
     * not by these.
     */
    private static final int REQUEST_LOGIN = 1;
    private static final int REQUEST_MAIN = 2;
    AlertDialog alertDialog;
    private CountryAdapter adapter;
    private String countryToBeLoaded;
    private String usernameToBeUsed;
    private String passwordToBeUsed;
    /**
     * -1 means no menu to preselect; any other value is sent as the "menu_id" extra to
     * MainActivity after the next successful login, then reset.
     */
    private int menuToBeSelected = -1;
    private Dialog loginDialog;
    private List<Country> countries = new ArrayList<Country>();
    /**
     * When true, onResume and onActivityResult fetch the list again instead of only re-sorting it,
     * and checkLoginInfo shows the loader fragment instead of a working dialog; a successful fetch
     * sets it back to false.
     */
    private boolean needsRedownload = false;
    /**
     * True after onSaveInstanceState or onDestroy, false again on create, start, resume or a new
     * intent; progress() adds no fragment while it is true, because a plain commit after state is
     * saved throws IllegalStateException.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_country);

        // Runs before any network call, so the Play Services security provider is in place for the
        // server requests made below.
        updateAndroidSecurityProvider(this);

        destroyed = false;

        TextView tv = (TextView) findViewById(R.id.country_language);
        tv.setText(LanguageResourceManager.getInstance().resolve("title_activity_choose_country"));
        ViewHelper.setRobotoLight(tv, this);

        ListView lv = (ListView) findViewById(R.id.country_countries);
        lv.setItemsCanFocus(false);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectCountry(adapter.getItem(position));
            }
        });

        Intent myIntent = getIntent();
        // Each value is taken only when its extra is present, so a missing extra keeps the field's
        // default (null, or -1 for the menu).
        if (myIntent.hasExtra("country_code")) {
            countryToBeLoaded = myIntent.getStringExtra("country_code");
        }
        if (myIntent.hasExtra("username")) {
            usernameToBeUsed = myIntent.getStringExtra("username");
        }
        if (myIntent.hasExtra("password")) {
            passwordToBeUsed = myIntent.getStringExtra("password");
        }
        if (myIntent.hasExtra("menu_id")) {
            menuToBeSelected = myIntent.getIntExtra("menu_id", -1);
        }

        Country lastCountry = DataManager.getInstance().getLastCountry();
        // With no country requested and stored credentials for the last used country, that country
        // is chosen once the list arrives, so a returning user skips the list.
        if (lastCountry != null && countryToBeLoaded == null && DataManager.getInstance().getLoginInfoForCountry(lastCountry.country_code) != null) {
            countryToBeLoaded = lastCountry.country_code;
        }

        // Asynchronous; the list and any automatic choice appear in onPostExecute later.
        getCountries();

        DownloadManager.deleteExpiredOfflineFiles();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    private void updateAndroidSecurityProvider(Activity callingActivity) {
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Thrown when Google Play Services is not installed, up-to-date, or enabled
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), callingActivity, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

    /**
     * Installs the offline menu and sets the global offline flag before MainActivity starts, so it
     * comes up in offline mode; its result still returns through onActivityResult.
     */
    public void startMainOffline() {
        DataManager.getInstance().setCurrentMenu(DataManager.getOfflineMenu());
        OVBToolsApplication.offline = true;
        Intent callIntent = new Intent(this, MainActivity.class);
        startActivityForResult(callIntent, REQUEST_MAIN);
    }

    /**
     * Offers a reconnect, which fetches the list again, or the offline view; the back key closes
     * this activity.
     */
    private void checkOfflineMode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LanguageResourceManager.getInstance().resolve("dialog_offline_view"));
        builder.setTitle(LanguageResourceManager.getInstance().resolve("dialog_offline_title"));
        builder.setNegativeButton(LanguageResourceManager.getInstance().resolve("button_reconnect"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getCountries();
            }
        });
        builder.setPositiveButton(LanguageResourceManager.getInstance().resolve("button_offline_view"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startMainOffline();
            }
        });
        builder.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                // Returning false leaves the key event unconsumed, so the dialog's own back
                // handling still runs after finish().
                return false;
            }
        });
        // Repeated failures can call this again while the first dialog is up; this check keeps
        // dialogs from stacking and shows none on a finishing activity.
        if ((alertDialog != null && alertDialog.isShowing()) || isFinishing()) {
            return;
        }
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows the loader, calls the server off the UI thread and handles the result on the UI thread
     * in onPostExecute.
     */
    private void getCountries() {
        progress();

        new AsyncTask<Void, Void, CountriesResponse>() {

            @Override
            protected CountriesResponse doInBackground(Void... params) {
                return Server.getInstance().getCountries();
            }

            @Override
            protected void onPostExecute(CountriesResponse result) {
                // A result that arrives after the user has left is dropped.
                if (isFinishing()) {
                    return;
                }
                // A null or unsuccessful response leaves the loader in place and shows the offline
                // dialog.
                if (result == null || !result.success) {
                    checkOfflineMode();
                } else {
                    noProgress();
                    needsRedownload = false;
                    // A new adapter and a new list on every fetch, so entries from an earlier
                    // fetch are never doubled.
                    ChooseCountryActivity.this.adapter = new CountryAdapter(ChooseCountryActivity.this);
                    // Countries with stored credentials move to the front; Arrays.sort is stable
                    // for objects, so the server's order holds within each group.
                    Arrays.sort(result.countries, new CountryComparator());
                    ChooseCountryActivity.this.countries = new ArrayList<Country>();
                    for (int i = 0; i < result.countries.length; i++) {
                        ChooseCountryActivity.this.adapter.add(result.countries[i]);
                        ChooseCountryActivity.this.countries.add(result.countries[i]);
                    }
                    ListView lv = (ListView) findViewById(R.id.country_countries);
                    lv.setAdapter(ChooseCountryActivity.this.adapter);
                    TextView tv = (TextView) findViewById(R.id.country_language);
                    tv.setText(result.countries_text);

                    // A single country is chosen at once, whatever was requested; otherwise the
                    // requested code is matched, and if none matches it stays pending for the next
                    // fetch.
                    if (ChooseCountryActivity.this.countries.size() == 1) {
                        selectCountry(ChooseCountryActivity.this.countries.get(0));
                    } else if (countryToBeLoaded != null) {
                        for (Country c : ChooseCountryActivity.this.countries) {
                            if (c.country_code.equals(countryToBeLoaded)) {
                                selectCountry(c);
                                countryToBeLoaded = null;
                                break;
                            }
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Overwrites only the values whose extras are present, and fetches again only when a country
     * code is pending, whether from this intent or an earlier one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra("country_code")) {
            countryToBeLoaded = intent.getStringExtra("country_code");
        }
        if (intent.hasExtra("username")) {
            usernameToBeUsed = intent.getStringExtra("username");
        }
        if (intent.hasExtra("password")) {
            passwordToBeUsed = intent.getStringExtra("password");
        }
        if (intent.hasExtra("menu_id")) {
            menuToBeSelected = intent.getIntExtra("menu_id", -1);
        }
        destroyed = false;
        if (countryToBeLoaded != null) {
            getCountries();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        destroyed = true;
    }

    /**
     * The "loader" tag check keeps the spinner fragment from being added twice while fetches or
     * logins overlap.
     */
    private void progress() {
        if (destroyed || isFinishing()) {
            return;
        }
        if (getSupportFragmentManager().findFragmentByTag("loader") != null) {
            return;
        }
        getSupportFragmentManager().beginTransaction().add(R.id.content_root, new LoadingFragment(), "loader").commit();
    }

    private void noProgress() {
        // Also after onSaveInstanceState, so the spinner is gone when the user comes back
        if (isFinishing()) {
            return;
        }
        if (getSupportFragmentManager().findFragmentByTag("loader") == null) {
            return;
        }

        try {
            // commitAllowingStateLoss does not throw after state is saved, as a plain commit
            // would; any other failure is only logged.
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag("loader")).commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-sorts and rebinds the existing countries without a server call, so countries that gained
     * stored credentials, for example after LoginActivity, move up and turn bold; does nothing
     * before the first successful fetch creates the adapter.
     */
    private void refreshList() {
        if (adapter == null) {
            return;
        }
        adapter.clear();
        Collections.sort(countries, new CountryComparator());
        for (Country c : countries) {
            adapter.add(c);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed leaks its window, so it is
        // dismissed here.
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
        destroyed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        destroyed = false;
        refreshList();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches again when flagged, otherwise only re-sorts; destroyed is cleared after, so a
        // fetch started here draws no loader if state was saved before.
        if (needsRedownload || countries == null) {
            getCountries();
        } else {
            refreshList();
        }
        destroyed = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child that returns result code 200 closes this screen as well; any other result comes
        // back to the list, fetched again when it is empty, for example after an offline start.
        if (resultCode == 200) {
            finish();
        } else {
            if (needsRedownload || countries.isEmpty()) {
                getCountries();
            } else {
                refreshList();
            }
        }
    }

    /**
     * For country code "de": "login?code=" becomes "login?code=de", and "login" becomes
     * "login?code=de".
     */
    private String addCountryCodeIfNecessary(String url, String country_code) {
        if (url.endsWith("?code=")) {
            return url + country_code;
        } else {
            return url + "?code=" + country_code;
        }
    }

    /**
     * Clears the pending country first, so onPostExecute won't choose it again, then makes c the
     * current country before logging in.
     */
    private void selectCountry(Country c) {
        countryToBeLoaded = null;
        DataManager.getInstance().setCurrentCountry(c);
        Server.getInstance().setActionURL(Server.ACTION_LOGIN, addCountryCodeIfNecessary(c.login_url, c.country_code));
        Server.getInstance().setActionURL(Server.ACTION_BAR, addCountryCodeIfNecessary(c.qr_code_reader_url, c.country_code));
        Server.getInstance().setActionURL(Server.ACTION_UPLOAD_DOCUMENT, addCountryCodeIfNecessary(c.document_upload_url, c.country_code));

        // Stored credentials take precedence over those passed in the intent; the passed values
        // are cleared when used, so they apply to one login only.
        Pair<String, String> login = DataManager.getInstance().getLoginInfoForCountry(c.country_code);

        String username = null;
        String password = null;

        if (login != null) {
            username = login.first;
        } else if (usernameToBeUsed != null) {
            username = usernameToBeUsed;
            usernameToBeUsed = null;
        }

        if (login != null) {
            password = login.second;
        } else if (passwordToBeUsed != null) {
            password = passwordToBeUsed;
            passwordToBeUsed = null;
        }

        // Logs in only when both parts are known; otherwise LoginActivity asks for them, and the
        // pending menu choice is dropped.
        if (username != null && password != null) {
            checkLoginInfo(username, password);
        } else {
            Intent callIntent = new Intent(this, LoginActivity.class);
            startActivityForResult(callIntent, REQUEST_LOGIN);
            menuToBeSelected = -1;
        }
    }

    private void checkLoginInfo(final String username, final String password) {

        // Shows the same progress UI that onPostExecute removes again.
        if (needsRedownload) {
            progress();
        } else {
            loginDialog = ViewHelper.showWorkingDialog(this, null);
        }

        new AsyncTask<String, Void, LoginResponse>() {

            @Override
            protected LoginResponse doInBackground(String... params) {
                return Server.getInstance().login(params[0], params[1]);
            }

            @Override
            protected void onPostExecute(LoginResponse result) {
                // Keeps the loader while a refetch is due, otherwise removes it, and dismisses any
                // working dialog before acting on the result.
                if (needsRedownload) {
                    progress();
                } else {
                    noProgress();
                }

                if (loginDialog != null) {
                    loginDialog.dismiss();
                }
                // No response means the server can't be reached, so the offline dialog is shown; a
                // rejected login shows the server's message or a localized fallback, then
                // LoginActivity.
                if (result == null) {
                    checkOfflineMode();
                } else if (!result.success) {
                    if (result != null && result.text != null) {
                        Toast.makeText(ChooseCountryActivity.this, result.text, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ChooseCountryActivity.this, LanguageResourceManager.getInstance().resolve("login_loginfailed"), Toast.LENGTH_SHORT).show();
                    }
                    Intent callIntent = new Intent(ChooseCountryActivity.this, LoginActivity.class);
                    startActivityForResult(callIntent, REQUEST_LOGIN);
                } else {
                    // Stores the credentials under the current country set by selectCountry, which
                    // also makes that country sort first and show bold, then applies the server's
                    // terms, image size limit and menu.
                    DataManager.getInstance().storeLoginInfoForCountry(DataManager.getInstance().getCurrentCountry().country_code, username, password);
                    LanguageResourceManager.getInstance().setValues(result.terms);
                    DataManager.getInstance().setMaxImageSizeForBackend(result.maxresolution);
                    Intent callIntent = new Intent(ChooseCountryActivity.this, MainActivity.class);
                    DataManager.getInstance().setCurrentMenu(result.menuitems);
                    // The pending menu id goes to MainActivity once and is then reset to -1.
                    if (menuToBeSelected >= 0) {
                        callIntent.putExtra("menu_id", menuToBeSelected);
                        menuToBeSelected = -1;
                    }
                    startActivityForResult(callIntent, REQUEST_MAIN);
                }
            }
        }.execute(username, password,
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    /**
     * Passes resource 0 because getView inflates its own row layout; convertView is reused when
     * given.
     */
    private class CountryAdapter extends ArrayAdapter<Country> {

        public CountryAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.listelem_country, null);
            }
            Country c = getItem(position);
            TextView tv = (TextView) convertView.findViewById(R.id.country_code);
            tv.setText(c.name);
            // Bold marks countries with stored credentials, the same test CountryComparator uses
            // for ordering.
            if (DataManager.getInstance().getLoginInfoForCountry(c.country_code) != null) {
                tv.setTypeface(null, Typeface.BOLD);
            } else {
                tv.setTypeface(null, Typeface.NORMAL);
            }
            return convertView;
        }
    }

    /**
     * Only two groups: countries with stored credentials before those without; returning 0 within
     * a group lets a stable sort keep the existing order.
     */
    private class CountryComparator implements Comparator<Country> {

        @Override
        public int compare(Country lhs, Country rhs) {
            boolean lhsIn = DataManager.getInstance().getLoginInfoForCountry(lhs.country_code) != null;
            boolean rhsIn = DataManager.getInstance().getLoginInfoForCountry(rhs.country_code) != null;
            if (lhsIn && !rhsIn) {
                return -1;
            }
            if (!lhsIn && rhsIn) {
                return 1;
            }
            return 0;
        }
    }

}
