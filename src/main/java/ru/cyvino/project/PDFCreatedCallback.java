/*
 * Callback that receives the created PDF's path; StepFinishFragment treats null as failure.
 */
package ru.cyvino.project;

public interface PDFCreatedCallback {
    void onPdfCreated(String s);
}
