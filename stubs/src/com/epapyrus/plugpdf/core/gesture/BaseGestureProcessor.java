// Stand-in for the closed PlugPDF SDK, written from the app's calls, with PDFBox doing the PDF
// work: only the gesture modes the app names.
package com.epapyrus.plugpdf.core.gesture;

public abstract class BaseGestureProcessor {

    public enum GestureType {
        VIEW,
        EDIT
    }
}
