/*
 * Receives the tag of the response dialog whose positive or negative button was pressed.
 */
package ru.cyvino.api;

public interface ResponseDialogInterface {
	public void doPositiveClick(String tag);

	public void doNegativeClick(String tag);
}
