package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

/** A colour setting kept as its hex text ("#RRGGBB" or "#AARRGGBB"), edited in a dialog. */
public class ColorPickerPreference extends Preference {

	private AlertDialog mDialog;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** @return the colour of hex text with or without its '#', e.g. "ff0000" gives opaque red */
	public static int convertToColorInt(String argb) {
		if (!argb.startsWith("#"))
			argb = "#" + argb;
		return Color.parseColor(argb);
	}

	@Override
	protected void onClick() {
		final EditText edit = new EditText(getContext());
		edit.setText(getPersistedString(""));
		mDialog = new AlertDialog.Builder(getContext())
			.setTitle(getTitle())
			.setView(edit)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String value = edit.getText().toString().trim();
					try {
						convertToColorInt(value);
					} catch (IllegalArgumentException e) {
						return;
					}
					if (callChangeListener(value))
						persistString(value);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	/** Closes the dialog with its activity. */
	public void activityStopped() {
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		mDialog = null;
	}
}
