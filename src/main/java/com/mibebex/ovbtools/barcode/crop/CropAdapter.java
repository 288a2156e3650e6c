/*
 * Callbacks and queries a host activity provides to the crop screen: the finished document, the
 * next capture, preview geometry, page number, capture mode and client.
 */
package com.mibebex.ovbtools.barcode.crop;

import android.graphics.Rect;

import com.mibebex.ovbtools.dto.Document;

public interface CropAdapter {
    void onUpload(Document document);

    void onCapture();

    int getLastPreviewOrientation();

    Rect getLastPreviewSize();

    int getPageNumber();

    void setPageNumber(int pageNumber);

    CreateDocumentActivity.CaptureMode getCaptureMode();

    String getClient();
}
