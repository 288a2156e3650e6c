// Stand-in for the closed PlugPDF SDK, written from the app's calls, with PDFBox doing the PDF
// work: an ink annotation. The style setters only store their values; nothing is drawn.
package com.epapyrus.plugpdf.core.annotation;

public class AnnotInk extends BaseAnnot {
    private float lineWidth;
    private int alpha;
    private int red;
    private int green;
    private int blue;

    public AnnotInk(long objID) {
        super(objID);
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public void setARGB(int alpha, int red, int green, int blue) {
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
