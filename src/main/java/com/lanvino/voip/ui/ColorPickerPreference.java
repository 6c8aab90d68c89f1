package com.lanvino.voip.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * A colour setting, kept as its ARGB int under its key (where the colour screen reads and writes
 * it), edited as hex text in a dialog.
 */
public class ColorPickerPreference extends Preference {

	private AlertDialog mDialog;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param argb hex text, with or without '#': "AARRGGBB", or "RRGGBB" for an opaque colour
	 * @return the colour, e.g. "ff0000" gives 0xFFFF0000
	 */
	public static int convertToColorInt(String argb) {
		String hex = argb.startsWith("#") ? argb.substring(1) : argb;
		long color = Long.parseLong(hex, 16);
		if (hex.length() <= 6)
			color |= 0xFF000000L;
		return (int) color;
	}

	@Override
	protected void onClick() {
		final EditText edit = new EditText(getContext());
		edit.setText(String.format("%08X", getPersistedInt(0xFF000000)));
		mDialog = new AlertDialog.Builder(getContext())
			.setTitle(getTitle())
			.setView(edit)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int color;
					try {
						color = convertToColorInt(edit.getText().toString().trim());
					} catch (NumberFormatException e) {
						return;
					}
					if (callChangeListener(color)) {
						persistInt(color);
						// a colour changed: the colour screen may now apply it
						if (getContext() instanceof CustomColorPickerPreferenceActivity)
							((CustomColorPickerPreferenceActivity) getContext()).getApplyColorButton().setEnabled(true);
					}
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
