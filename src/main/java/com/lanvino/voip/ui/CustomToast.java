/*
 * Builds toasts whose view is inflated from the custom_toast layout, with the text placed in its
 * text view. The resource-id overload resolves the text and delegates to the CharSequence one.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solmetro.gd.R;

/** A toast drawn with the application's own toast layout. */
public class CustomToast extends Toast {

	public CustomToast(Context context) {
		super(context);
	}

	public static CustomToast makeCustText(Context context, CharSequence text, int duration) {
		CustomToast toast = new CustomToast(context);
		// Inflated with no parent, then set as the toast's whole view.
		View view = View.inflate(context, R.layout.custom_toast, null);
		((TextView) view.findViewById(R.id.tvCustomToastText)).setText(text);
		toast.setView(view);
		toast.setDuration(duration);
		return toast;
	}

	public static CustomToast makeCustText(Context context, int resId, int duration) {
		return makeCustText(context, context.getResources().getText(resId), duration);
	}
}
