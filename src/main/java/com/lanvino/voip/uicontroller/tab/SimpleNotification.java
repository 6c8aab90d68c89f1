package com.lanvino.voip.uicontroller.tab;

/**
 * A message for the user that the root UI controller shows in a dialog, or keeps until the main
 * activity is there to show it.
 */
public class SimpleNotification {
	/** Title for messages that have none of their own. */
	public static final String DEF_TITLE = "";

	public String mNotificationMessage;
	public String mNotificationTitle;
	/** Icon of the dialog, -1 for the default one. */
	public int mIconId;
	/** Set when the message came while no activity was shown. */
	public boolean mForBGAlert = false;

	public SimpleNotification(String message, String title, int iconId) {
		mNotificationMessage = message;
		mNotificationTitle = title;
		mIconId = iconId;
	}
}
