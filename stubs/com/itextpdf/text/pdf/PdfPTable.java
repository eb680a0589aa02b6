package com.itextpdf.text.pdf;

/**
 * Stand-in for iText 5's PdfPTable, written from the app's callers: OpenPDF's PdfPTable does the
 * work.
 */
public class PdfPTable extends com.lowagie.text.pdf.PdfPTable {

    public PdfPTable(int columns) {
        super(columns);
    }
}
