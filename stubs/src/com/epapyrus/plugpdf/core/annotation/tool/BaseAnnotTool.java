// Stand-in for the closed PlugPDF SDK, written from the app's calls, with PDFBox doing the PDF
// work: only the tool types the app names.
package com.epapyrus.plugpdf.core.annotation.tool;

public abstract class BaseAnnotTool {

    public enum AnnotToolType {
        INK
    }
}
