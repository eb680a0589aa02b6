/*
 * Declares a single no-argument callback for back presses.
 */
package ru.cyvino;

public interface OnBackPressedListener {
    void onBackPressed();
}
