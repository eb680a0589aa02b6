package com.itextpdf.text;

/**
 * Stand-in for iText 5's Chunk, written from the app's callers: OpenPDF's Chunk does the work.
 */
public class Chunk extends com.lowagie.text.Chunk {

    public Chunk(String content) {
        super(content);
    }

    public Chunk(String content, com.lowagie.text.Font font) {
        super(content, font);
    }
}
