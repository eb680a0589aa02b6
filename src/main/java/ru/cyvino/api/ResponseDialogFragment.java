/*
 * Builds a simple message dialog with either one confirming button or a positive and negative
 * pair, and reports the clicked button with the fragment's tag through ResponseDialogInterface.
 * The factory methods put the title, message and labels into arguments so onCreateDialog can
 * rebuild the dialog from them. The callback comes from the factory or, after recreation, from the
 * host activity in onAttach.
 */
package ru.cyvino.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ru.cyvino.R;

public class ResponseDialogFragment extends DialogFragment {

	private ResponseDialogInterface caller;

	/**
	 * The labels are the default yes and no strings; with yesNo false, onCreateDialog shows only
	 * an OK button.
	 */
	public static ResponseDialogFragment newInstanse(ResponseDialogInterface rdi, int title, String message, boolean yesNo) {
		ResponseDialogFragment fragment = new ResponseDialogFragment(rdi);

		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putBoolean("yesNo", yesNo);
		args.putString("message", message);
		args.putInt("yesBtn", R.string.yes_btn);
		args.putInt("noBtn", R.string.no_btn);

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Always produces a two-button dialog, with label resource ids supplied by the caller.
	 */
	public static ResponseDialogFragment newInstanse(ResponseDialogInterface rdi, int title, String message, int yesBtn, int noBtn) {
		ResponseDialogFragment fragment = new ResponseDialogFragment(rdi);

		Bundle args = new Bundle();
		args.putInt("title", title);
		args.putBoolean("yesNo", true);
		args.putString("message", message);
		args.putInt("yesBtn", yesBtn);
		args.putInt("noBtn", noBtn);

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Used by the framework on recreation; the caller then stays null until onAttach supplies the
	 * activity.
	 */
	public ResponseDialogFragment() {
	}

	private ResponseDialogFragment(ResponseDialogInterface caller) {
		this.caller = caller;
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A host activity that does not implement ResponseDialogInterface makes this cast throw
		// ClassCastException.
		if (caller == null) {
			caller = (ResponseDialogInterface) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// A destroyed activity is not kept as the caller; onAttach takes the new one.
		if (caller == getActivity()) {
			caller = null;
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int title = getArguments().getInt("title");
		final String message = getArguments().getString("message");
		final boolean yesNo = getArguments().getBoolean("yesNo");
		final int yesBtn = getArguments().getInt("yesBtn");
		final int noBtn = getArguments().getInt("noBtn");


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(!yesNo ? R.string.ok_btn : yesBtn, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						caller.doPositiveClick(ResponseDialogFragment.this.getTag());
					}
				});

		// Only the two-button form gets a negative button, so a one-button dialog never calls
		// doNegativeClick.
		if (yesNo) {
			builder.setNegativeButton(noBtn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					caller.doNegativeClick(ResponseDialogFragment.this.getTag());
				}
			});
		}

		return builder.create();
	}
}
