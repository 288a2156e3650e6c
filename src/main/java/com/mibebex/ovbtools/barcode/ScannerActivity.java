/*
 * Drives a barcode scanning screen built on the NeoReader SDK's ViewfinderView, accepting either a
 * decoded code or one typed by hand and sending it to Server.validateBarCode. The validation
 * response sends the user on to MainActivity or ManageDocumentsActivity, or shows a message and
 * restarts decoding after a delay. Before any decoding can happen, an InitializationTask works on
 * a background thread: it loads or downloads the license, waits for the camera, picks a focus
 * mode, enables decoder engines and registers the activity as the viewfinder listener. A Handler
 * on the main thread carries both the MSG_RESUME retry of the camera start and the repeating
 * autofocus loop, which is this activity's own run(). mSettings, mLicense and mFocusMode are
 * written by the background task and read on the UI thread.
 */
package com.mibebex.ovbtools.barcode;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.mibebex.ovbtools.MainActivity;
import com.mibebex.ovbtools.R;
import com.mibebex.ovbtools.Server;
import com.mibebex.ovbtools.dto.BarCodeValidationResponse;
import com.mibebex.ovbtools.tools.LanguageResourceManager;
import com.mibebex.ovbtools.tools.ViewHelper;

import de.neom.neoreadersdk.Code;
import de.neom.neoreadersdk.InsufficientLicenseException;
import de.neom.neoreadersdk.License;
import de.neom.neoreadersdk.LicenseServerResponse;
import de.neom.neoreadersdk.SDK;
import de.neom.neoreadersdk.ViewfinderListener;
import de.neom.neoreadersdk.ViewfinderView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * The activity is its own Runnable, so mHandler.postDelayed(this, ...) and removeCallbacks(this)
 * start and stop the autofocus loop without a separate object.
 */
public class ScannerActivity extends AppCompatActivity
        implements ViewfinderListener, Handler.Callback, Runnable {
    private static final String TAG = "ScannerActivity";
    /**
     * Message code that handleMessage turns into another resume() attempt.
     */
    private static final int MSG_RESUME = 2;
    /**
     * Request code passed with the combined camera and storage permission request.
     */
    private static final int REQUEST_CAMERA = 0;
    /**
     * Progress dialog shown during validation; it is non-null only while shown, and progress()
     * uses it to avoid stacking a second one.
     */
    private Dialog workingDialog;


    /**
     * Passed on to ManageDocumentsActivity; a saved instance state value takes precedence over the
     * "title" intent extra.
     */
    private String title;
    /**
     * Set by InitializationTask from SDK.getDeviceIdentifier.
     */
    String mDeviceId;

    String mAppID = "YOUR_APP_ID";

    // customer key required to download and decrypt the license
    byte[] mCustomerKey = new byte[32];

    /**
     * NA means the camera offers no "auto" mode, and the autofocus timer then never starts;
     * CONTINUOUS and MACRO are not chosen anywhere here.
     */
    private enum FocusMode {
        NA,
        AUTO,
        MACRO,
        CONTINUOUS
    }

    private final String STATE_TITLE = "title";

    /**
     * Holds the code to validate; doUpload always reads it, whether the code came from the scanner
     * or from the keyboard.
     */
    private EditText codeInput;

    /**
     * Stays null until InitializationTask builds it, so startLivestreamDecoding does nothing
     * before then.
     */
    License mLicense;
    ViewfinderView mViewfinder;
    Handler mHandler;
    Settings mSettings;
    /**
     * Null until InitializationTask has seen an available camera; it is chosen once and then kept
     * for the life of this instance.
     */
    FocusMode mFocusMode;
    /**
     * Cleared in onPause when the activity is finishing, after it has been cancelled.
     */
    InitializationTask mIT;
    private boolean forFirstTime = false;

    static {
        // Loads the native library when the class is loaded, before any activity instance exists.
        System.loadLibrary("lavalib");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by the viewfinder when the camera permission is missing; it starts the permission
     * request.
     */
    @Override
    public void onPermissionNotGranted(int requestCode) {
        requestCameraPermission();
    }

    /**
     * Camera and storage permissions are requested together under REQUEST_CAMERA, and forFirstTime
     * is set in both cases.
     */
    private void requestCameraPermission() {

        // Both branches do the same thing, so the request is made whether or not a rationale would
        // be shown.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CAMERA)) {
            forFirstTime = true;

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA);
        } else {
            forFirstTime = true;

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        Log.d("NeoReader Version", SDK.getVersion());
        // Created on the main thread, so messages and posted runnables run there and may touch
        // views.
        mHandler = new Handler(this);
        setContentView(R.layout.activity_scanner);
        Intent intent = getIntent();
        mViewfinder = (ViewfinderView) findViewById(R.id.viewfinderview);

        // The viewfinder must receive onCreate before InitializationTask starts calling into it on
        // the background thread.
        mViewfinder.onCreate();

        // Initialization runs off the main thread because it can read files, download the license
        // and sleep while waiting for the camera.
        mIT = new InitializationTask();
        mIT.execute();

        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_TITLE)) {
            title = savedInstanceState.getString(STATE_TITLE);
        } else if (intent.hasExtra("title")) {
            title = intent.getStringExtra("title");
        }

        codeInput = (EditText) findViewById(R.id.scanner_code);
        codeInput.setHint(LanguageResourceManager.getInstance().resolve("scanner_enter"));
        // Only the Go action submits the typed code; any other editor action returns false and is
        // left to default handling.
        codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    doUpload();
                    return true;
                }

                return false;
            }
        });
        Button button = (Button) findViewById(R.id.scanner_upload);
        button.setText(LanguageResourceManager.getInstance().resolve("scanner_upload"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doUpload();
            }
        });

        ViewHelper.setRobotoLight(button, this);

        // At this point mFocusMode is still null, so the check fails before mSettings is read and
        // nothing is scheduled; the timer really starts from InitializationTask or resume().
        startAutoFocusingTimer();
    }


    /**
     * Validates whatever is in codeInput on a background thread and routes the user based on the
     * response.
     */
    private void doUpload() {
        progress();

        // The code string is read on the main thread and handed to the task as its parameter, so
        // the network call never touches the view.
        new AsyncTask<String, Void, BarCodeValidationResponse>() {
            @Override
            protected BarCodeValidationResponse doInBackground(String... codes) {
                return Server.getInstance().validateBarCode(codes[0]);
            }

            @Override
            protected void onPostExecute(BarCodeValidationResponse result) {
                noProgress();

                // A null result and a result with success false both go to the error branch below.
                if (result != null && result.success) {
                    // With success but no permission, the user stays here and decoding restarts
                    // after the autofocus period in seconds, for example 2 gives a 2000 ms delay.
                    if (!result.permission) {
                        Toast.makeText(ScannerActivity.this, LanguageResourceManager.getInstance().resolve("scanner_nopermission"), Toast.LENGTH_SHORT).show();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startLivestreamDecoding();
                            }
                        }, mSettings.getAutofocusPeriod() * 1000);
                    } else if (result.link != null && result.link.length() > 0 && result.menu_id > 0) {
                        // A non-empty link together with a positive menu_id opens MainActivity; a
                        // link without a positive menu_id goes to the document branch instead.
                        Intent intent = new Intent(ScannerActivity.this, MainActivity.class);
                        intent.putExtra("link", result.link);
                        intent.putExtra("menu_id", result.menu_id);
                        // NEW_TASK with CLEAR_TASK removes this activity and everything under it
                        // from the task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        codeInput.setText("");
                        startActivity(intent);
                    } else {
                        // Every successful, permitted response without a usable link ends here,
                        // carrying the response fields and the scanned code as extras.
                        Intent intent = new Intent(ScannerActivity.this, ManageDocumentsActivity.class);
                        intent.putExtra("client", result.client_full_name);
                        intent.putExtra("text", result.text);
                        // The barcode extra is read from codeInput before the field is cleared a
                        // few lines below.
                        intent.putExtra("barcode", codeInput.getText().toString());
                        intent.putExtra("title", title);
                        intent.putExtra("only_one_page", result.only_one_page);
                        intent.putExtra("skip_upload_page", result.skip_upload_page);

                        // A missing edge_detection value or the value 1 turns edge detection on;
                        // any other value, such as 0, turns it off.
                        intent.putExtra("edge_detection", result.edge_detection == null || result.edge_detection == 1);
                        intent.putExtra("square_cropping", result.square_cropping);

                        // The button text extras are added only when non-empty, so the receiving
                        // screen can tell whether a value was sent.
                        if (result.button_left_text != null && result.button_left_text.length() > 0)
                            intent.putExtra("left_button_text", result.button_left_text);
                        if (result.button_right_text != null && result.button_right_text.length() > 0)
                            intent.putExtra("right_button_text", result.button_right_text);

                        codeInput.setText("");
                        // The activity finishes right after starting the next screen, so the
                        // scanner is not left on the back stack.
                        startActivityForResult(intent, 111);
                        finish();
                    }
                } else {
                    // The network check comes first, so with no connection the network message is
                    // shown even if the response carried its own text.
                    if (!Server.getInstance().hasNetwork(ScannerActivity.this))
                        Toast.makeText(ScannerActivity.this, LanguageResourceManager.getInstance().resolve("error_network"), Toast.LENGTH_SHORT).show();
                    else if (result != null && result.text != null)
                        Toast.makeText(ScannerActivity.this, result.text, Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(ScannerActivity.this, LanguageResourceManager.getInstance().resolve("error_tryagain"), Toast.LENGTH_SHORT).show();

                    // After any failure, decoding is restarted with the same delay as in the
                    // no-permission case.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startLivestreamDecoding();
                        }
                    }, mSettings.getAutofocusPeriod() * 1000);
                }
            }
        }.execute(codeInput.getText().toString());
    }

    /**
     * Shows the working dialog and stops livestream decoding, so no second code is decoded while a
     * validation request is running.
     */
    private void progress() {
        if (isFinishing()) {
            return;
        }
        // A dialog that is already showing is reused, so repeated calls do not stack dialogs.
        if (workingDialog != null && workingDialog.isShowing()) {
            return;
        }
        workingDialog = ViewHelper.showWorkingDialog(this, null);
        mViewfinder.stopLivestreamDecoding();
    }

    /**
     * Dismisses the working dialog unless the activity is finishing.
     */
    private void noProgress() {
        if (isFinishing()) {
            return;
        }
        if (workingDialog != null) {
            try {
                workingDialog.dismiss();
                workingDialog = null;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                workingDialog = null;
            }
        }
    }

    @Override
    public void onError(int error, String message) {
        Log.e(TAG, "error: " + error + " " + message);
    }

    /**
     * Nothing to do here because decoding and the focus timer are started by
     * InitializationTask.onPostExecute.
     */
    @Override
    public void onViewfinderInitialized() {
        // The InitializationTask will call startAutoFocusingTimer().
    }

    /**
     * Called on a successful live decode: vibrates for 400 ms, puts the decoded bytes into
     * codeInput as a string, and submits it through doUpload.
     */
    @Override
    public void onLivestreamDecodingSucceeded(Code codeFromNeoReader) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
            v.vibrate(400);
        }
        codeInput.setText(new String(codeFromNeoReader.getCode()));
        doUpload();
        // Debug Log
        Log.d(TAG, "Code found: " + new String(codeFromNeoReader.getCode()));
    }

    @Override
    public void onLivestreamDecodingFailed() {
    }

    @Override
    public void onSnapshotDecodingSucceeded(Code code) {

        Log.d(TAG, "onSnapshotDecodingSucceeded");
    }

    @Override
    public void onSnapshotDecodingFailed() {
        Log.d(TAG, "onSnapshotDecodingFailed");
    }

    @Override
    public void onDecodingRectChanged(Rect rect) {
    }

    /**
     * Back finishes the activity and the focus key triggers one autofocus; both return true, as
     * the camera key does, so only other keys reach the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK)
            finish(); // finish the activity
        else if (keyCode == KeyEvent.KEYCODE_FOCUS)
            mViewfinder.autofocus();
        else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
            // the camera button is consumed without further action
            return true;
        } else
            return super.onKeyDown(keyCode, event);
        return true;
    }

    /**
     * Starts the repeating autofocus only when the camera supports "auto" and the period is
     * positive; the first autofocus fires after 500 ms and each run() then reschedules itself
     * after the period in seconds.
     */
    private void startAutoFocusingTimer() {
        if (mFocusMode == FocusMode.AUTO && mSettings.getAutofocusPeriod() > 0) {
            Log.d(TAG, "startAutoFocusingTimer");
            // Removing pending callbacks first keeps repeated starts from running two autofocus
            // loops at once.
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, 500);
        }
    }

    private void stopAutoFocussingTimer() {
        Log.d(TAG, "stopAutoFocussingTimer");
        mHandler.removeCallbacks(this);
    }


    /**
     * Decoding needs the license, so this is a no-op until InitializationTask has set mLicense; a
     * license that does not allow decoding is only logged.
     */
    private void startLivestreamDecoding() {
        try {
            if (mLicense != null)
                mViewfinder.startLivestreamDecoding(mLicense);
        } catch (InsufficientLicenseException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Returning false lets the Handler's own handleMessage run as well, and for a plain Handler
     * that does nothing.
     */
    @Override
    public boolean handleMessage(Message m) {
        Log.d(TAG, "handleMessage " + m.what);
        switch (m.what) {
            case MSG_RESUME:
                resume();
                break;
        }
        return false;
    }

    /**
     * Each tick autofocuses and reposts itself; the loop runs until stopAutoFocussingTimer or
     * another startAutoFocusingTimer removes it.
     */
    @Override
    public void run() {
        // auto focus...
        Log.d(TAG, "autofocus()");
        mViewfinder.autofocus();
        mHandler.postDelayed(this, mSettings.getAutofocusPeriod() * 1000);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        // Dropping pending MSG_RESUME messages keeps a delayed retry from restarting the camera
        // after it has been released below.
        mHandler.removeMessages(MSG_RESUME);
        // The initialization task is cancelled only when the activity is really finishing;
        // cancel(true) also interrupts its camera wait.
        if (isFinishing()) {
            Log.d(TAG, "onPause: isFinishing");
            if (mIT != null) {
                mIT.cancel(true);
                mIT = null;
            }
        }

        // The autofocus loop is stopped before the camera is released, so run() cannot call
        // autofocus on a released camera.
        stopAutoFocussingTimer();
        mViewfinder.releaseCamera();
        mViewfinder.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        mViewfinder.onResume();

        resume();
    }

    /**
     * Starts the camera preview and, once that works, autofocus and decoding; a result of 4 or 7
     * posts MSG_RESUME so this method runs again 500 ms later, and any other non-zero result is
     * only logged before going on.
     */
    private void resume() {
        Log.d(TAG, "resume");
        int r = mViewfinder.startLivestream();
        if (r != 0) {
            Log.d(TAG, "startLivestream returned " + r);
            // camera not ready yet: retry later
            switch (r) {
                case 4:
                case 7:
                    Message m = Message.obtain();
                    m.what = MSG_RESUME;
                    mHandler.sendMessageDelayed(m, 500);
                    return;
            }
        }
        Log.d(TAG, "resume: startLivestreamDecoding");
        // If InitializationTask has not finished yet, mFocusMode or mLicense may still be unset;
        // both calls then do nothing, and the task's onPostExecute starts them later.
        startAutoFocusingTimer();
        startLivestreamDecoding();

        allowOrientationChanges();
    }

    /**
     * API 9 and above gets full-sensor rotation, API 8 gets sensor rotation, and older versions
     * keep whatever orientation is set.
     */
    private void allowOrientationChanges() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR); // >= 9
            else
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);      // 8
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");

        super.onStart();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    /**
     * The listener is removed before the viewfinder is destroyed and released, so no decode
     * callback reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        if (mViewfinder != null) {
            mViewfinder.removeViewfinderListener(this);
            mViewfinder.onDestroy();
            mViewfinder.release();
        }
    }

    /**
     * Reads the cached license from the private file "temp", returning null when no cached copy
     * exists so the caller downloads one.
     */
    private byte[] loadLicense()
            throws IOException {
        File file = new File(getFilesDir(), "temp");
        if (!file.exists())
            return null;
        // The whole file is read into one array sized from its length.
        int length = (int) file.length();
        byte[] bytes = new byte[length];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int count = 0;
            int offset = 0;
            // read may return fewer bytes than asked: for a 100-byte file, reads of 60 and then 40
            // bring offset to 100 and end the loop, while an early end of stream (count -1) ends
            // it short.
            while (count != -1 && offset != length) {
                count = in.read(bytes, offset, length - offset);
                if (count != -1)
                    offset += count;
            }
            // A short read throws, for example "40 of 100byte(s) of license not loaded"; the
            // finally block closes the stream in every case.
            if (offset == length) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            } else
                throw new IOException((length - offset) + " of " + length + "byte(s) of license not loaded");
        } finally {
            if (in != null)
                try {
                    in.close();
                } catch (Exception e) {
                }
        }
        return bytes;
    }

    /**
     * Overwrites the private "temp" file with the license bytes that loadLicense reads on a later
     * start.
     */
    private void saveLicense(byte[] license)
            throws IOException {
        FileOutputStream out = null;
        try {
            out = openFileOutput("temp", Context.MODE_PRIVATE);
            out.write(license);
        } finally {
            if (out != null)
                try {
                    out.close();
                } catch (IOException e) {
                }
        }
    }

    /**
     * Background setup whose result is null on success or the checked exception that stopped it;
     * onPostExecute starts scanning only on success.
     */
    private class InitializationTask extends AsyncTask<Void, Integer, Exception> {
        /**
         * isCancelled is checked after each slow step, so a cancel from onPause stops the work
         * early; a cancelled task's onPostExecute is not called by AsyncTask.
         */
        @Override
        protected Exception doInBackground(Void... params) {
            // The download calls fill this object, and the finally block logs its response code
            // whether setup succeeded or failed.
            LicenseServerResponse response = new LicenseServerResponse();
            try {
                Thread.currentThread().setName(this.getClass().getSimpleName());
                Log.d(TAG, this.getClass().getSimpleName() + " with TID " + Process.myTid());
                if (isCancelled())
                    return null;

                setVolumeControlStream(AudioManager.STREAM_MUSIC);

                // mSettings is created here, before anything in this task or on the UI thread
                // reads it.
                mSettings = new Settings(
                        AudioManager.STREAM_MUSIC,
                        true,
                        true,
                        true,
                        true,
                        true,
                        true,
                        UUID.randomUUID()
                );

                if (isCancelled())
                    return null;

                mDeviceId = SDK.getDeviceIdentifier(ScannerActivity.this);

                if (isCancelled()) {
                    return null;
                }

                // A cached license skips the download; only a missing file leads to the first
                // download below.
                byte[] bs = loadLicense();
                if (isCancelled()) {
                    return null;
                }
                if (bs == null) {
                    publishProgress(0);


                    // The downloaded bytes are saved right away, so later starts load them from
                    // the file instead of downloading again.
                    bs = License.download
                            (
                                    ScannerActivity.this,
                                    mAppID,
                                    mCustomerKey, // the customer key required to download and decrypt the license
                                    true,
                                    true,
                                    true,
                                    true,
                                    true,
                                    true,
                                    true,
                                    true,
                                    response
                            );

                    if (isCancelled()) {
                        return null;
                    }

                    saveLicense(bs);

                    publishProgress(1);
                    if (isCancelled()) {
                        return null;
                    }
                }

                // 2. create license object

                mLicense = new License(ScannerActivity.this, mAppID, bs, mCustomerKey);

                if (isCancelled()) {
                    return null;
                }
                // The current time and the license expiration are logged in UTC for diagnosis;
                // nothing here depends on them yet.
                long expire = mLicense.getExpirationMilis();
                long now = System.currentTimeMillis();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Log.v(TAG, "now: " + now);
                Log.v(TAG, "now: " + sdf.format(new Date(now)));
                Log.v(TAG, "expire: " + sdf.format(new Date(expire)));




                // 3. check our current license
                if (isCancelled()) {
                    return null;
                }

                // An invalid license is replaced by a fresh download, which is saved and loaded
                // into the same License object with refresh.
                if (!mLicense.isValid()) {
                    // 4. the license is invalid, so download a new license
                    publishProgress(0);

                    bs = License.download
                            (
                                    ScannerActivity.this,
                                    mAppID,
                                    mCustomerKey, // the customer key required to download and decrypt the license
                                    true,
                                    true,
                                    true,
                                    true,
                                    true,
                                    true,
                                    true,
                                    true,
                                    response
                            );
                    if (isCancelled()) {
                        return null;
                    }

                    saveLicense(bs);

                    mLicense.refresh(bs);

                    publishProgress(1);

                    if (isCancelled()) {
                        return null;
                    }

                    long expire2 = mLicense.getExpirationMilis();
                    long now2 = System.currentTimeMillis();
                    Log.v(TAG, "now: " + now2);
                    Log.v(TAG, "now: " + sdf.format(new Date(now2)));
                    Log.v(TAG, "expire: " + sdf.format(new Date(expire2)));

                    // If the freshly downloaded license is still past its expiration, setup stops
                    // with InsufficientLicenseException, and onPostExecute only logs it.
                    if (now2 > expire2)
                        throw new InsufficientLicenseException("- License expired. -");
                }


                // The viewfinder gets the license before the camera wait, focus mode and engine
                // settings below.
                mViewfinder.setLicense(mLicense);

                // wait up to three seconds for the camera to become available
                int i = 0;
                // Waits for the camera in one-second sleeps: i reaches 1, 2 and then 3, which
                // breaks the loop, so the wait is about three seconds at most, and an interrupt
                // ends it at once.
                while (mViewfinder.getCamera() == null) {
                    Log.d(TAG, "InitializationTask: camera is not yet available");
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        break;
                    }
                    if (isCancelled())
                        return null;
                    if (++i == 3)
                        break;
                }

                // The focus mode is chosen only when a camera is available and no mode was chosen
                // earlier; without a camera it stays null and no autofocus is scheduled.
                if (mViewfinder.getCamera() != null && mFocusMode == null) {
                    List<String> focusModes = mViewfinder.getFocusModes();
                    // A null list or one without "auto" gives NA, which keeps the autofocus timer
                    // off.
                    if (focusModes != null && focusModes.contains("auto")) {
                        mFocusMode = FocusMode.AUTO;
                        mViewfinder.setFocusMode("auto");
                    } else {
                        mFocusMode = FocusMode.NA;
                    }

                    startAutoFocusingTimer();
                }

                if (isCancelled())
                    return null;

                // Each engine call is made only when the license unlocks that symbology, with a
                // flag taken from mSettings.
                if (mLicense.is1DUnlocked())
                    mViewfinder.use1DEngine(mSettings.isOneD());

                if (mLicense.isDataMatrixUnlocked())
                    mViewfinder.useDMEngine(mSettings.isDm());
                if (mLicense.isQRUnlocked())
                    mViewfinder.useQREngine(mSettings.isQr());
                if (mLicense.isAztecUnlocked())
                    mViewfinder.useAztecEngine(mSettings.isAztec());
                if (mLicense.isPDF417Unlocked())
                    mViewfinder.usePDF417Engine(mSettings.isAztec());

                if (isCancelled())
                    return null;

                // Registering the listener last means decode callbacks reach the activity only
                // after license, camera and engines are set up.
                mViewfinder.addViewfinderListener(ScannerActivity.this);

            } catch (UnknownHostException e) {
                // Each listed checked exception is printed and returned as the task result;
                // exceptions outside this list are not caught here.
                e.printStackTrace();
                return e;
            } catch (ConnectException e) {
                e.printStackTrace();
                return e;
            } catch (InvalidKeyException e) {
                e.printStackTrace();
                return e;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return e;
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
                return e;
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
                return e;
            } catch (BadPaddingException e) {
                e.printStackTrace();
                return e;
            } catch (IOException e) {
                e.printStackTrace();
                return e;
            } catch (InsufficientLicenseException e) {
                e.printStackTrace();
                return e;
            } finally {
                // A non-zero response code from the license server is logged with its message, or
                // with an empty string when the message is null.
                if (response.getResponseCode() != 0) {
                    Log.d(TAG, "LicenseServer returned " + response.getResponseCode() + " "
                            + (response.getResponseMessage() != null ? response.getResponseMessage() : ""));
                }
                // Runs only when forFirstTime was set by requestCameraPermission.
                if (forFirstTime) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
            // Reached only when no exception was returned and the task was not cancelled part way,
            // so a null here means success.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            values[0].intValue();
        }

        /**
         * Runs on the main thread: on success it starts autofocus and decoding, and on failure it
         * only logs, so scanning stays off until the activity is created again.
         */
        @Override
        protected void onPostExecute(Exception result) {
            Log.d(TAG, "InitializationTask.onPostExecute");
            if (result != null) {
                Log.e(TAG, result.getMessage(), result);
            } else {
                startAutoFocusingTimer();
                startLivestreamDecoding();
            }
        }
    }

}
