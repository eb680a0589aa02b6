package com.itextpdf.text.pdf;

import java.io.OutputStream;

/**
 * Stand-in for iText 5's PdfWriter, written from the app's callers: it attaches an OpenPDF
 * PdfWriter to the document, which then writes to the stream.
 */
public final class PdfWriter {

    private PdfWriter() {
    }

    public static PdfWriter getInstance(com.lowagie.text.Document document, OutputStream os) {
        com.lowagie.text.pdf.PdfWriter.getInstance(document, os);
        return new PdfWriter();
    }
}
