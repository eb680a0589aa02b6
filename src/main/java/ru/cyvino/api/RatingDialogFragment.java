/*
 * Shows a rating prompt until the user answers it, with a stored boolean preference deciding
 * whether it may appear at all. newInstanse reads the flag through the private constructor and
 * returns null once it is set; otherwise it fills the arguments with string resource ids.
 * onCreateDialog builds an AlertDialog around a custom layout whose three buttons open the store
 * page, decline, or postpone. onAttach and onDetach keep the callback and preferences usable when
 * the framework recreates the fragment through the public constructor.
 */
package ru.cyvino.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import ru.cyvino.R;
import ru.cyvino.api.request.RatingDialogInterface;

public class RatingDialogFragment extends DialogFragment {
	private Activity context;
	private RatingDialogInterface caller;
	/**
	 * Preference key whose true value suppresses the prompt; the yes and no buttons set it.
	 */
	private static final String KEY_RATING = "isRate";
	SharedPreferences mPrefs;
	boolean isRate = false;
	private String packageName;

	/**
	 * The flag is read here so newInstanse can decide before building arguments. setRetainInstance
	 * keeps this instance across configuration changes.
	 */
	public RatingDialogFragment() {
		setRetainInstance(true);
	}

	private RatingDialogFragment(Activity context, RatingDialogInterface caller) {
		setRetainInstance(true);
		this.caller = caller;
		this.context = context;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		isRate = mPrefs.getBoolean(KEY_RATING, false);
		packageName = context.getPackageName();
	}

	/**
	 * Returns null instead of a fragment when the flag is already true, which
	 * DefaultDialoger.showRatingDialog turns into a true result without showing anything.
	 */
	public static RatingDialogFragment newInstanse(Activity activity, RatingDialogInterface rdi) {
		RatingDialogFragment fragment = new RatingDialogFragment(activity, rdi);
		if (fragment.isRate) {
			return null;
		}
		Bundle args = new Bundle();
		args.putInt("title", R.string.rating_title);
		// The message is resolved to text now, while the title and button labels stay resource ids
		// that are resolved when the dialog is built.
		String msg = activity.getResources().getString(R.string.rating_message);
		args.putString("message", msg);
		args.putInt("yesBtn", R.string.rating_yes);
		args.putInt("noBtn", R.string.rating_no);
		args.putInt("neuBtn", R.string.rating_neutral);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// After a recreation the caller is null, so the host activity is cast to the callback
		// type; a host that does not implement it makes the cast throw ClassCastException.
		if (caller == null) {
			caller = (RatingDialogInterface) activity;
		}
		// Preferences and the package name are missing after a recreation through the public
		// constructor; they are reloaded from the new activity so the button handlers can use
		// them.
		if (mPrefs == null) {
			mPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
			packageName = activity.getPackageName();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The caller is dropped only when it is the same object as the activity given to the
		// private constructor, so a separate listener object is kept; the activity reference is
		// cleared in every case.
		if (caller == context) {
			caller = null;
		}
		context = null;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final int title = getArguments().getInt("title");
		final String message = getArguments().getString("message");
		final int yesBtn = getArguments().getInt("yesBtn");
		final int noBtn = getArguments().getInt("noBtn");
		final int neuBtn = getArguments().getInt("neuBtn");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message);

		// The layout is inflated without a parent and must contain the dialog_yes, dialog_no and
		// dialog_neutral buttons, because each lookup result is used without a null check.
		LinearLayout container = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.rate_dialog, null);
		builder.setView(container);
		Button btn = (Button) container.findViewById(R.id.dialog_yes);
		btn.setText(yesBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the store details page for this app's own package name.
				Uri uri = Uri.parse("market://details?id=" + packageName);
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					// No store app is available; the flag is still stored below.
				}
				// The flag is written synchronously with commit after the store attempt, so it is
				// stored whether or not a store app opened, and the prompt stops appearing.
				mPrefs.edit().putBoolean(KEY_RATING, true).commit();
				dismiss();
				caller.doPositiveRatingClick(getTag());
			}
		});
		btn = (Button) container.findViewById(R.id.dialog_no);
		btn.setText(noBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Declining also stores the flag, so the prompt is not offered again; no callback
				// method is called.
				mPrefs.edit().putBoolean(KEY_RATING, true).commit();
				dismiss();
			}
		});
		btn = (Button) container.findViewById(R.id.dialog_neutral);
		btn.setText(neuBtn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The neutral choice stores nothing, so a later newInstanse call builds the prompt
				// again; only the callback is told.
				dismiss();
				caller.doNeutralRatingClick(getTag());
			}
		});
		return builder.create();
	}
}
