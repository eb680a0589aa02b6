package com.itextpdf.text;

/**
 * Stand-in for iText 5's Phrase, written from the app's callers: OpenPDF's Phrase does the work.
 */
public class Phrase extends com.lowagie.text.Phrase {

    public Phrase(com.lowagie.text.Chunk chunk) {
        super(chunk);
    }

    public Phrase(String text, com.lowagie.text.Font font) {
        super(text, font);
    }
}
