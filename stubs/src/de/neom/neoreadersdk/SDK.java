// Stand-in for the closed NeoReader barcode SDK, written from the app's calls only: a plain
// replacement that lets ScannerActivity run. It decodes nothing.
package de.neom.neoreadersdk;

import android.content.Context;
import android.provider.Settings;

public class SDK {

    public static String getVersion() {
        return "stand-in";
    }

    public static String getDeviceIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
