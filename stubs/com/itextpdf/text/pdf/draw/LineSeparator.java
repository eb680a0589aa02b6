package com.itextpdf.text.pdf.draw;

import java.awt.Color;

/**
 * Stand-in for iText 5's LineSeparator, written from the app's callers: OpenPDF's LineSeparator
 * does the work (a null colour draws in the text's colour).
 */
public class LineSeparator extends com.lowagie.text.pdf.draw.LineSeparator {

    public LineSeparator(float lineWidth, float percentage, Color lineColor, int align, float offset) {
        super(lineWidth, percentage, lineColor, align, offset);
    }
}
