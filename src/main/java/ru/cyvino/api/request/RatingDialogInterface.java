/*
 * Callbacks that receive the fragment tag for each choice in the rating prompt.
 */
package ru.cyvino.api.request;

public interface RatingDialogInterface {
	public void doPositiveRatingClick(String tag);

	public void doNegativeRatingClick(String tag);

	public void doNeutralRatingClick(String tag);
}
