// Stand-in for the closed PlugPDF SDK, written from the app's calls, with PDFBox doing the PDF
// work: only the fit type the app names.
package com.epapyrus.plugpdf.core.viewer;

public abstract class BasePlugPDFDisplay {

    public enum FitType {
        MINIMUM
    }
}
