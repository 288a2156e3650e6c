// Stand-in for the closed PlugPDF SDK, written from the app's calls, with PDFBox doing the PDF
// work: an ink annotation. Nothing is drawn, so the style setters have nothing to do.
package com.epapyrus.plugpdf.core.annotation;

public class AnnotInk extends BaseAnnot {
    public AnnotInk(long objID) {
        super(objID);
    }

    public void setLineWidth(float lineWidth) {
    }

    public void setARGB(int alpha, int red, int green, int blue) {
    }
}
