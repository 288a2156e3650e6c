/*
 * Callbacks through which the capture screen hands photos or gallery requests to its host.
 */
package com.mibebex.ovbtools.barcode.crop;

import android.graphics.Rect;

public interface PhotoAdapter {
    void onPhotoTaken(String imagePath, Rect previewRect, int orientation);
    void onSelectFromGallery();
}
