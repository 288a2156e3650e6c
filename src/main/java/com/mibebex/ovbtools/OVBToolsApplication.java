/*
 * Sets up the process-wide state when the app starts. It keeps the instance for getInstance,
 * creates DataManager, LanguageResourceManager, Server, DocumentThumbnailCache and OpenCV in that
 * order, and routes startActivity calls on the application context through the registered
 * listeners.
 */
package com.mibebex.ovbtools;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.mibebex.ovbtools.barcode.DocumentThumbnailCache;
import com.mibebex.ovbtools.tools.DataManager;
import com.mibebex.ovbtools.tools.LanguageResourceManager;

import org.opencv.android.OpenCVLoader;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates the app's singletons at start and offers every intent started through the application
 * context to the registered StartIntentListeners first.
 */
public class OVBToolsApplication extends Application {

    public enum NotificationAcceptance {
        ALWAYS,
        BETWEEN_8_20,
        BETWEEN_9_18,
        NEVER
    }

    public interface StartIntentListener {
        /**
         * @return true when the listener has handled the intent, which is then not started
         */
        boolean onStartIntent(Intent intent);
    }

    /**
     * Set while the offline menu is shown.
     */
    public static boolean offline = false;

    /**
     * Set in onCreate, so getInstance returns null before the application object is created.
     */
    private static OVBToolsApplication instance;

    private List<StartIntentListener> startIntentListeners = new ArrayList<StartIntentListener>();

    public static OVBToolsApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        DataManager.createInstance(this);
        LanguageResourceManager.createInstance(this);
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty key store of the default type, which
            // Server receives together with the device's ANDROID_ID.
            keyStore.load(null, null);
            Server.createInstance(keyStore, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {
            // Any failure here stops the app from starting rather than leaving Server unset.
            throw new RuntimeException(e);
        }
        DocumentThumbnailCache.createInstance(this);
        OpenCVLoader.initDebug();
    }

    public void addStartIntentListener(StartIntentListener listener) {
        startIntentListeners.add(listener);
    }

    public void removeIntentListener(StartIntentListener listener) {
        startIntentListeners.remove(listener);
    }

    @Override
    public void startActivity(Intent intent) {
        // Iterates over a copy, so a listener may remove itself during the call without breaking
        // the loop; the first listener to return true stops the intent.
        for (StartIntentListener listener : new ArrayList<StartIntentListener>(startIntentListeners)) {
            if (listener.onStartIntent(intent)) {
                return;
            }
        }
        super.startActivity(intent);
    }
}
