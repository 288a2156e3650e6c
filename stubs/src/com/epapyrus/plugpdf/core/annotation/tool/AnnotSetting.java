// Stand-in for the closed PlugPDF SDK, written from the app's calls, with PDFBox doing the PDF
// work: the shared pen settings per annotation tool. Nothing is drawn, so the values are not kept.
package com.epapyrus.plugpdf.core.annotation.tool;

public class AnnotSetting {
    private static AnnotSetting instance;

    public static synchronized AnnotSetting instance() {
        if (instance == null) {
            instance = new AnnotSetting();
        }
        return instance;
    }

    public void setLineColor(int color, BaseAnnotTool.AnnotToolType toolType) {
    }

    public void setLineWidth(float width, BaseAnnotTool.AnnotToolType toolType) {
    }
}
