/*
 * Opens the scanner for any URL beginning with barcode:, titled with the scanner menu item's
 * title.
 */
package com.mibebex.ovbtools.protocol;

import android.app.Activity;
import android.content.Intent;

import com.mibebex.ovbtools.barcode.ScannerActivity;
import com.mibebex.ovbtools.tools.DataManager;

/**
 * barcode: opens the scanner under the title of the menu's scanner item.
 */
public class BarcodeProtocolHandler extends ProtocolHandler {

    public BarcodeProtocolHandler(Activity activity) {
        super(activity, "barcode:");
    }

    @Override
    protected Intent createIntent(String url) {
        // Nothing after the barcode: prefix is used.
        return new Intent(activity, ScannerActivity.class)
                .putExtra("title", DataManager.getInstance().getBarcodeScannerMenuTitle());
    }
}
