/*
 * Callback that is told the tag of a progress dialog that was canceled.
 */
package ru.cyvino.api;

public interface ProgressDialogListener {
	public void onProgressDialogCanceled(String tag);
}
