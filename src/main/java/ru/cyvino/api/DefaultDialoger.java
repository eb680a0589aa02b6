/*
 * Static helpers that build the response and rating dialog fragments, make them non-cancelable so
 * back or an outside tap cannot close them, and show them on a given FragmentManager. The tag
 * passed here comes back to the callbacks, so callers can tell dialogs apart.
 */
package ru.cyvino.api;

import android.app.Activity;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import ru.cyvino.api.request.RatingDialogInterface;

public class DefaultDialoger {
	public static final int OBJECT_NORMAL = 0;
	public static final int OBJECT_TO_UPDATE = 1;
	public static final int OBJECT_ADD = 2;
	public static final int OBJECT_NOT_PAYMENT = -1;

	/**
	 * Any exception while building or showing the dialog is caught and only printed, so the caller
	 * gets no sign that the dialog failed to appear.
	 */
	public static void showResponseDialog(FragmentManager manager, int title, String message, boolean yesNo, String tag, ResponseDialogInterface rdi) {
		try {
			ResponseDialogFragment fragment = ResponseDialogFragment.newInstanse(rdi, title, message, yesNo);
			fragment.setCancelable(false);
			fragment.show(manager, tag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the overload above, exceptions from building or showing the dialog propagate to the
	 * caller.
	 */
	public static void showResponseDialog(FragmentManager manager, int title, String message, int yesBtn, int noBtn, String tag, ResponseDialogInterface rdi) {
		ResponseDialogFragment fragment = ResponseDialogFragment.newInstanse(rdi, title, message, yesBtn, noBtn);
		fragment.setCancelable(false);
		fragment.show(manager, tag);
	}
	/**
	 * Returns true when no dialog was shown because newInstanse returned null, meaning the rating
	 * flag is already stored, and false once the dialog is shown.
	 */
	public static boolean showRatingDialog(FragmentManager manager, String tag, Activity activity, RatingDialogInterface rdi) {
		DialogFragment fragment = RatingDialogFragment.newInstanse(activity, rdi);
		if (fragment != null) {
			fragment.setCancelable(false);
			fragment.show(manager, tag);
			return false;
		} else {
			return true;
		}
	}
}
