/*
 * Builds a confirmation dialog from a custom layout, with the title and message passed in the
 * fragment arguments, and forwards its positive and negative buttons to the hosting activity.
 * Keeping the texts in the arguments rather than in fields lets the dialog be rebuilt with the
 * same texts when the fragment is recreated.
 */
package com.drarania.android.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.drarania.android.R;

/**
 * A dialog with a title and a message. Its buttons are reported to the hosting activity when it
 * implements WarningDialogListener.
 */
public class WarningDialogFragment extends DialogFragment {
	private static final String TITLE = "title";
	private static final String MESSAGE = "message";

	public interface WarningDialogListener {
		void onDialogPositiveClick(DialogFragment dialog);

		void onDialogNegativeClick(DialogFragment dialog);
	}

	public static WarningDialogFragment newInstance(String title, String message) {
		WarningDialogFragment frag = new WarningDialogFragment();
		Bundle args = new Bundle();
		args.putString(TITLE, title);
		args.putString(MESSAGE, message);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Inflated with no parent because the AlertDialog supplies the window that holds the view.
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_warning, null);
		((TextView) view.findViewById(R.id.dlg_title_text)).setText(getArguments().getString(TITLE));
		((TextView) view.findViewById(R.id.dlg_msg_text)).setText(getArguments().getString(MESSAGE));

		return new AlertDialog.Builder(getActivity()).setView(view)
				.setPositiveButton(R.string.dialog_positive_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Checked on each click against the activity the fragment is attached to
						// at that moment; an activity that does not implement the listener gets no
						// callback, and the dialog simply closes.
						if (getActivity() instanceof WarningDialogListener) {
							((WarningDialogListener) getActivity()).onDialogPositiveClick(WarningDialogFragment.this);
						}
					}
				})
				.setNegativeButton(R.string.dialog_negative_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (getActivity() instanceof WarningDialogListener) {
							((WarningDialogListener) getActivity()).onDialogNegativeClick(WarningDialogFragment.this);
						}
					}
				}).create();
	}
}
