package com.itextpdf.text;

/**
 * Stand-in for iText 5's Paragraph, written from the app's callers: OpenPDF's Paragraph does the
 * work.
 */
public class Paragraph extends com.lowagie.text.Paragraph {

    public Paragraph(String text, com.lowagie.text.Font font) {
        super(text, font);
    }
}
