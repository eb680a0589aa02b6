package com.itextpdf.text;

import com.itextpdf.text.pdf.BaseFont;

/**
 * Stand-in for iText 5's Font, written from the app's callers: an OpenPDF Font of the given
 * BaseFont and size.
 */
public class Font extends com.lowagie.text.Font {

    public Font(BaseFont baseFont, float size) {
        super(baseFont.baseFont, size);
    }
}
