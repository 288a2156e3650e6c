package com.mibebex.ovbtools;

import android.provider.Settings;

/**
 * The app as a device starts it: a device always has an ANDROID_ID, which Robolectric leaves unset.
 */
public class DeviceApplication extends OVBToolsApplication {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "test-device-1");
        super.onCreate();
    }
}
