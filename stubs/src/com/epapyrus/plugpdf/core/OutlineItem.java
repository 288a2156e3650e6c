// Stand-in for the closed PlugPDF SDK, written from the app's calls, with PDFBox doing the PDF
// work: one bookmark of the document outline, flattened by PDFDocument.getOutline.
package com.epapyrus.plugpdf.core;

public class OutlineItem {
    private final String title;
    private final int pageIdx;

    public OutlineItem(String title, int pageIdx) {
        this.title = title;
        this.pageIdx = pageIdx;
    }

    public String getTitle() {
        return title;
    }

    /**
     * 0-based page the bookmark points to, or -1 when its destination names no page.
     */
    public int getPageIdx() {
        return pageIdx;
    }
}
