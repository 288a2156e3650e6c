// Stand-in for the closed PlugPDF SDK, written from the app's calls, with PDFBox doing the PDF
// work: a plain View that draws nothing and keeps the open document and current page.
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.epapyrus.plugpdf.core.OutlineItem;
import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.annotation.tool.BaseAnnotTool;
import com.epapyrus.plugpdf.core.gesture.BaseGestureProcessor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReaderView extends View {
    private static final String TAG = "ReaderView";

    private PDFDocument document;
    private List<OutlineItem> outline;
    private int pageIdx = 0;

    public ReaderView(Context context) {
        super(context);
    }

    /**
     * Opens the file; if it cannot be read the error is logged and getDocument stays null.
     */
    public void openFile(String path, String password) {
        clear();
        if (path == null) {
            Log.e(TAG, "no file to open");
            return;
        }
        try {
            document = new PDFDocument(new File(path), password);
        } catch (IOException e) {
            Log.e(TAG, "could not open " + path, e);
        }
    }

    public PDFDocument getDocument() {
        return document;
    }

    /**
     * Moves to pageIdx, clamped to the document's pages; without a document the page stays 0.
     */
    public void goToPage(int pageIdx) {
        if (document == null || document.getPageCount() == 0) {
            this.pageIdx = 0;
        } else {
            this.pageIdx = Math.max(0, Math.min(pageIdx, document.getPageCount() - 1));
        }
        invalidate();
    }

    public int getPageIdx() {
        return pageIdx;
    }

    public void setFitType(BasePlugPDFDisplay.FitType fitType) {
    }

    public void changeGestureType(BaseGestureProcessor.GestureType gestureType) {
    }

    public void setAnnotationTool(BaseAnnotTool.AnnotToolType annotationTool) {
    }

    public void refreshLayout() {
        invalidate();
    }

    /**
     * The flattened outline, read once per opened document so repeated calls return the same list;
     * null without a document, empty when the outline cannot be read.
     */
    public List<OutlineItem> getOutlineItem() {
        if (document == null) {
            return null;
        }
        if (outline == null) {
            try {
                outline = document.getOutline();
            } catch (IOException e) {
                Log.e(TAG, "could not read the outline", e);
                outline = new ArrayList<OutlineItem>();
            }
        }
        return outline;
    }

    /**
     * Closes the document; getDocument returns null afterwards.
     */
    public void clear() {
        if (document != null) {
            try {
                document.close();
            } catch (IOException e) {
                Log.e(TAG, "could not close the document", e);
            }
        }
        document = null;
        outline = null;
        pageIdx = 0;
    }
}
