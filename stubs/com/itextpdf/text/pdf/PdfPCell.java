package com.itextpdf.text.pdf;

/**
 * Stand-in for iText 5's PdfPCell, written from the app's callers: OpenPDF's PdfPCell does the
 * work.
 */
public class PdfPCell extends com.lowagie.text.pdf.PdfPCell {

    public PdfPCell() {
        super();
    }

    public PdfPCell(com.lowagie.text.Phrase phrase) {
        super(phrase);
    }
}
