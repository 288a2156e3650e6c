// Stand-in for the closed PlugPDF SDK, written from the app's calls, with PDFBox doing the PDF
// work: an opened document, its outline and the annotations of its pages.
package com.epapyrus.plugpdf.core;

import com.epapyrus.plugpdf.core.annotation.AnnotInk;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSObjectKey;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a PDFBox document loaded from the file, passing a null password on as an empty one.
 * getOutline walks the outline tree depth first into one flat list, while the annotation methods
 * read each page's /Annots array directly and identify entries by object number. Only ink
 * annotations get their own subclass; every other subtype comes back as a plain BaseAnnot.
 */
public class PDFDocument {
    private final PDDocument document;

    public PDFDocument(File file, String password) throws IOException {
        document = Loader.loadPDF(file, password == null ? "" : password);
    }

    public int getPageCount() {
        return document.getNumberOfPages();
    }

    /**
     * All bookmarks in reading order, each followed by its children.
     */
    public List<OutlineItem> getOutline() throws IOException {
        List<OutlineItem> items = new ArrayList<OutlineItem>();
        PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
        if (outline != null) {
            addOutlineItems(outline, items);
        }
        return items;
    }

    private void addOutlineItems(PDOutlineNode node, List<OutlineItem> items) throws IOException {
        for (PDOutlineItem item : node.children()) {
            PDPage page = item.findDestinationPage(document);
            int pageIdx = page == null ? -1 : document.getPages().indexOf(page);
            items.add(new OutlineItem(item.getTitle(), pageIdx));
            addOutlineItems(item, items);
        }
    }

    public BaseAnnot[] loadAnnotList(int pageIdx) {
        COSArray annots = getAnnotsArray(pageIdx);
        if (annots == null) {
            return new BaseAnnot[0];
        }
        List<BaseAnnot> result = new ArrayList<BaseAnnot>();
        for (int i = 0; i < annots.size(); i++) {
            COSBase entry = annots.get(i);
            COSDictionary dict = toDictionary(entry);
            if (dict == null) {
                continue;
            }
            long objID = objIdOf(entry, dict);
            if (PDAnnotationInk.SUB_TYPE.equals(dict.getNameAsString(COSName.SUBTYPE))) {
                result.add(new AnnotInk(objID));
            } else {
                result.add(new BaseAnnot(objID));
            }
        }
        return result.toArray(new BaseAnnot[0]);
    }

    /**
     * Takes the annotation with this id out of the page's /Annots array; unknown ids are ignored.
     */
    public void removeAnnot(int pageIdx, long objID) {
        COSArray annots = getAnnotsArray(pageIdx);
        if (annots == null) {
            return;
        }
        for (int i = 0; i < annots.size(); i++) {
            COSBase entry = annots.get(i);
            COSDictionary dict = toDictionary(entry);
            if (dict != null && objIdOf(entry, dict) == objID) {
                annots.remove(i);
                return;
            }
        }
    }

    public void close() throws IOException {
        document.close();
    }

    private COSArray getAnnotsArray(int pageIdx) {
        if (pageIdx < 0 || pageIdx >= document.getNumberOfPages()) {
            return null;
        }
        return document.getPage(pageIdx).getCOSObject().getCOSArray(COSName.ANNOTS);
    }

    private static COSDictionary toDictionary(COSBase entry) {
        COSBase base = entry instanceof COSObject ? ((COSObject) entry).getObject() : entry;
        return base instanceof COSDictionary ? (COSDictionary) base : null;
    }

    /**
     * The object number; an annotation written straight into /Annots has none and is told apart
     * by its dictionary, negated so that it never clashes with an object number.
     */
    private static long objIdOf(COSBase entry, COSDictionary dict) {
        COSObjectKey key = entry instanceof COSObject ? entry.getKey() : null;
        return key != null ? key.getNumber() : -1L - System.identityHashCode(dict);
    }
}
