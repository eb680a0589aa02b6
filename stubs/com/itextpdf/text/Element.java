package com.itextpdf.text;

/**
 * Stand-in for iText 5's Element, written from the app's callers: the alignment constants, which
 * are OpenPDF's.
 */
public interface Element extends com.lowagie.text.Element {
}
