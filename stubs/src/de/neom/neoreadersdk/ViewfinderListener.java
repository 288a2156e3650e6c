// Stand-in for the closed NeoReader barcode SDK: the callbacks ScannerActivity implements.
package de.neom.neoreadersdk;

import android.graphics.Rect;

public interface ViewfinderListener {
    void onPermissionNotGranted(int requestCode);

    void onError(int error, String message);

    void onViewfinderInitialized();

    void onLivestreamDecodingSucceeded(Code code);

    void onLivestreamDecodingFailed();

    void onSnapshotDecodingSucceeded(Code code);

    void onSnapshotDecodingFailed();

    void onDecodingRectChanged(Rect rect);
}
