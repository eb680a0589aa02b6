package com.itextpdf.text;

/**
 * Stand-in for iText 5's Document, written from the app's callers: OpenPDF's Document
 * (com.lowagie.text, LGPL/MPL) does the work.
 */
public class Document extends com.lowagie.text.Document {
}
