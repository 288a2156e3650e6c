// Stand-in for the closed PlugPDF SDK, written from the app's calls, with PDFBox doing the PDF
// work: one annotation of a page as listed by PDFDocument.loadAnnotList.
package com.epapyrus.plugpdf.core.annotation;

public class BaseAnnot {
    private final long objID;

    public BaseAnnot(long objID) {
        this.objID = objID;
    }

    /**
     * The annotation's PDF object number, or a negative id when it is not an indirect object.
     */
    public long getObjID() {
        return objID;
    }
}
