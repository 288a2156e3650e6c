/*
 * Shows a login form with localized labels, checks runtime permissions, then sends the entered
 * credentials to the server on a background task and, on success, stores the login data and opens
 * the main screen for a result. A login starts from the button, from the keyboard Go action or
 * from the offline dialog's reconnect button, and each path goes through checkPermission, which
 * either asks for permissions or calls doLogin. A failed login with no network offers an offline
 * mode that opens the main screen with a stored menu instead. The destroyed flag, shared by the
 * lifecycle callbacks and the login task, keeps a late result from starting a new screen once
 * state has been saved.
 */
package com.mibebex.ovbtools;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mibebex.ovbtools.dto.Country;
import com.mibebex.ovbtools.dto.LoginResponse;
import com.mibebex.ovbtools.tools.DataManager;
import com.mibebex.ovbtools.tools.LanguageResourceManager;
import com.mibebex.ovbtools.tools.ViewHelper;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * A screen to display login controls and process them.
 */
public class LoginActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks{
    private static final String TAG = "LoginActivity";
    private static final int REQUEST_MAIN = 1;
    /**
     * Permissions requested below API 33, where storage access is asked for through both the write
     * and the read permission.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Set used from API 33 on; hasPermissions and checkPermission pick between the two arrays by
     * the same test, so the check and the request always cover the same permissions.
     */
    private static final String[] PERMISSIONS_LEVEL33 = {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS};
    private static final int RC_PERMISSIONS = 1015;


    /**
     * Progress dialog shown while a login runs; each doLogin replaces it and onPostExecute
     * dismisses it.
     */
    private Dialog workingDialog;
    /**
     * True after onSaveInstanceState or onDestroy and reset by onStart; the login task reads it to
     * decide whether it may still open the main screen.
     */
    private boolean destroyed;
    private Toolbar mToolbar;
    /**
     * Last offline dialog, kept so that checkOfflineMode does not open a second one over one that
     * is still showing.
     */
    private AlertDialog alertDialog;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The toolbar becomes the action bar here, so the up and home settings below apply to it.
        setSupportActionBar(mToolbar = (Toolbar) findViewById(R.id.toolbar));
        destroyed = false;

        mToolbar.setTitle(LanguageResourceManager.getInstance().resolve("title_activity_login"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        final EditText usernameField = (EditText) findViewById(R.id.login_username);
        usernameField.setHint(LanguageResourceManager.getInstance().resolve("login_username"));
        final EditText passwordField = (EditText) findViewById(R.id.login_password);
        passwordField.setHint(LanguageResourceManager.getInstance().resolve("login_password"));
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the Go action starts a login; returning false leaves every other action to
                // the default handling.
                if (id == EditorInfo.IME_ACTION_GO) {
                    checkPermission();
                    return true;
                }
                return false;
            }
        });

        Button loginButton = (Button) findViewById(R.id.login_login);
        final TextView forgotPasswordView = (TextView) findViewById(R.id.forgot_password);
        String btntext = LanguageResourceManager.getInstance().resolve("login_login");
        loginButton.setText(btntext);
        ViewHelper.setRobotoLight(loginButton, this);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermission();
            }
        });
        findViewById(R.id.login_login).setVisibility(View.VISIBLE);
        final Country country = DataManager.getInstance().getCurrentCountry();
        forgotPasswordView.setVisibility(View.INVISIBLE);
        // The link is shown only when the country has both a link and a text; if either is empty
        // the view stays invisible.
        if (!TextUtils.isEmpty(country.forgot_your_password_link) && !TextUtils.isEmpty(country.forgot_your_password_text)) {
            forgotPasswordView.setVisibility(View.VISIBLE);
            forgotPasswordView.setText(country.forgot_your_password_text);
            forgotPasswordView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A failure to open the link, for example when no app handles the URL, is only
                    // printed, and the screen stays open.
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(country.forgot_your_password_link));
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        final Intent intent = getIntent();
        if (intent != null) {
            // The fields are filled in only when the launching intent carries both extras; one
            // alone is ignored.
            if (intent.hasExtra("username") && intent.hasExtra("password")) {
                usernameField.setText(intent.getStringExtra("username"));
                passwordField.setText(intent.getStringExtra("password"));
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sets the localized title again after the post-create step, so it is the text that stays
        // shown.
        mToolbar.setTitle(LanguageResourceManager.getInstance().resolve("title_activity_login"));
    }

    @Override
    protected void onStart() {
        super.onStart();
        destroyed = false;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is set here as well as in onDestroy, because once state is saved a late login
        // result must not open the next screen; onStart clears it when the screen is shown again.
        destroyed = true;
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so the caller gets the default cancelled result.
        finish();
    }

    /**
     * Locks the form and shows the working dialog, then reads the fields once on the main thread
     * and runs the login on an AsyncTask; the values read here are the ones stored on success,
     * even if the fields change later.
     */
    private void doLogin() {
        findViewById(R.id.login_login).setVisibility(View.INVISIBLE);
        workingDialog = ViewHelper.showWorkingDialog(this, null);
        final EditText username = (EditText) findViewById(R.id.login_username);
        username.setEnabled(false);
        final EditText password = (EditText) findViewById(R.id.login_password);
        password.setEnabled(false);

        final String userstr = username.getText().toString();
        final String passstr = password.getText().toString();

        AsyncTask<String, Void, LoginResponse> task = new AsyncTask<String, Void, LoginResponse>() {
            @Override
            protected LoginResponse doInBackground(String... params) {
                // Runs off the main thread with the username and password given to execute.
                return Server.getInstance().login(params[0], params[1]);
            }

            @Override
            protected void onPostExecute(LoginResponse response) {
                // A destroyed screen's views are gone. After onSaveInstanceState the views are
                // made usable again, but opening the next screen is skipped, so a result that
                // arrives late is dropped and the login can be tried again.
                if (isDestroyed()) {
                    return;
                }
                username.setEnabled(true);
                password.setEnabled(true);
                findViewById(R.id.login_login).setVisibility(View.VISIBLE);
                workingDialog.dismiss();
                if (destroyed) {
                    return;
                }
                // On success the credentials are saved for the current country, and the server's
                // terms, image size limit and menu are set before MainActivity is started.
                if (response != null && response.success) {
                    DataManager.getInstance().storeLoginInfoForCountry(DataManager.getInstance().getCurrentCountry().country_code, userstr, passstr);
                    LanguageResourceManager.getInstance().setValues(response.terms);
                    DataManager.getInstance().setMaxImageSizeForBackend(response.maxresolution);
                    final Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    DataManager.getInstance().setCurrentMenu(response.menuitems);
                    startActivityForResult(intent, REQUEST_MAIN);
                } else {
                    // Network loss is checked first, so a device with no network gets the offline
                    // dialog rather than an error message; otherwise the server's text is shown if
                    // it sent one, else a generic localized failure message.
                    if (!Server.getInstance().hasNetwork(LoginActivity.this)) {
                        checkOfflineMode();
                    } else if (response != null && response.text != null) {
                        Toast.makeText(LoginActivity.this, response.text, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(LoginActivity.this, LanguageResourceManager.getInstance().resolve("login_loginfailed"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        ContentResolver cr = getContentResolver();
        String androidID = Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID);
        task.execute(userstr, passstr, androidID);
    }

    /**
     * Offers either to retry the login, which again goes through the permission check, or to
     * continue offline.
     */
    private void checkOfflineMode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setMessage(LanguageResourceManager.getInstance().resolve("dialog_offline_view"));
        builder.setTitle(LanguageResourceManager.getInstance().resolve("dialog_offline_title"));
        builder.setNegativeButton(LanguageResourceManager.getInstance().resolve("button_reconnect"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                checkPermission();
            }
        });
        builder.setPositiveButton(LanguageResourceManager.getInstance().resolve("button_offline_view"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startMainOffline();
            }
        });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back closes the whole login screen; returning false still lets the dialog handle
                // the key as usual.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    finish();
                }
                return false;
            }
        });
        // A new dialog is created and shown only when none is showing, so repeated failures do not
        // stack dialogs.
        if (alertDialog == null || !alertDialog.isShowing()) {
            alertDialog = builder.create();
            alertDialog.show();
        }
    }

    public void startMainOffline() {
        // The stored offline menu and the global offline flag are set before MainActivity starts,
        // so both are in place when it opens.
        DataManager.getInstance().setCurrentMenu(DataManager.getOfflineMenu());
        OVBToolsApplication.offline = true;
        final Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        startActivityForResult(intent, REQUEST_MAIN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result codes 1 and 2 both close this screen, and 200 is first passed on to this screen's
        // caller; any other code keeps the login form open for another try.
        switch (requestCode) {
            case REQUEST_MAIN:
                if (resultCode == 2) {
                    finish();
                } else if (resultCode == 1) {
                    finish();
                } else if (resultCode == 200) {
                    setResult(200);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private boolean hasPermissions() {
        // On API 33 and above the newer permission set is checked.
        return EasyPermissions.hasPermissions(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? PERMISSIONS_LEVEL33 : PERMISSIONS);
    }

    /**
     * Because of the annotation, EasyPermissions calls this method again once every requested
     * permission is granted, so the login then goes on without another tap.
     */
    @AfterPermissionGranted(RC_PERMISSIONS)
    public void checkPermission() {
        if (!hasPermissions()) {
            EasyPermissions.requestPermissions(this, getString(R.string.permisson_request), RC_PERMISSIONS, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? PERMISSIONS_LEVEL33 : PERMISSIONS);
        } else {
            doLogin();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and reruns the annotated checkPermission when all permissions are
        // granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        Log.d(TAG, "onPermissionsGranted: " + requestCode + ": " + list.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        Log.d(TAG, "onPermissionsDenied: " + requestCode + ": " + list.size());

        // A permanently denied permission can no longer be requested through the system dialog, so
        // the user is sent to the app settings instead; for other denials nothing happens here,
        // and the next login attempt asks again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, list)) {
            new AppSettingsDialog.Builder(this).build().show();
        }
    }
}
