package com.mibebex.ovbtools;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mibebex.ovbtools.barcode.DocumentThumbnailCache;
import com.mibebex.ovbtools.barcode.DocumentUploadManager;
import com.mibebex.ovbtools.tools.DataManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Executor;

import backend.BackendStandIn;

/**
 * Runs the app as OVBToolsApplication starts it, pointed at the backend stand-in. AsyncTasks run
 * their background part at once; idle() then delivers their results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DeviceApplication.class, shadows = AppTest.PostingWebView.class)
public abstract class AppTest {
    protected static final String USER = "anna.berger";
    protected static final String PASSWORD = "Sonne-2024";

    protected static BackendStandIn backend;

    /**
     * Robolectric's WebView drops postUrl; this one keeps the last posted URL and form body.
     */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        private String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            posted = url + " " + new String(postData);
        }
    }

    protected static String posted(WebView web) {
        return ((PostingWebView) Shadow.extract(web)).posted;
    }

    @Before
    public void pointAppAtBackend() {
        if (backend == null) {
            backend = BackendStandIn.start();
        }
        backend.pointAt(Server.getInstance());
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /**
     * The app's singletons live in static fields, which outlive a test; the next test's
     * application creates them anew.
     */
    @After
    public void forgetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{DataManager.class, DocumentUploadManager.class, DocumentThumbnailCache.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        OVBToolsApplication.offline = false;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * A file in the app's offline folder, recorded as an offline PDF valid until the given date.
     */
    protected static File offlineFile(String id, String name, Date validity) throws IOException {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "OVBTools_saved_files");
        folder.mkdirs();
        File file = new File(folder, id);
        file.createNewFile();
        DataManager.OfflinePdfInfo info = new DataManager.OfflinePdfInfo();
        info.setFilePath(file.getAbsolutePath());
        info.setFileName(name);
        info.setValidityDate(validity);
        DataManager.getInstance().setOfflinePdfInfo(info);
        return file;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the app from its launcher with a country and credentials, as a link into the app
     * does, and returns the intent it then starts (MainActivity after a good login).
     */
    protected static Intent logIn(String country, String user, String password) {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ChooseCountryActivity.class)
                .putExtra("country_code", country).putExtra("username", user).putExtra("password", password);
        ChooseCountryActivity activity = Robolectric.buildActivity(ChooseCountryActivity.class, start).setup().get();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Logs in and opens the main screen, where the upload manager starts.
     */
    protected static MainActivity openMain(String country, String user, String password) {
        return Robolectric.buildActivity(MainActivity.class, logIn(country, user, password)).setup().get();
    }
}
