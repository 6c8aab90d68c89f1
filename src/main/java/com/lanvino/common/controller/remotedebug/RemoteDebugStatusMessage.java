package com.lanvino.common.controller.remotedebug;

import com.lanvino.common.util.Utils;

/**
 * A change of the remote debug session for the user. INFO is shown in the help desk dialog,
 * WARNING and ERROR in the status bar; a REMOTE_DEBUG message also shows (notifBar true) or clears
 * the session's notification.
 */
public class RemoteDebugStatusMessage {
	public enum ECategory {
		PHONE,
		REMOTE_DEBUG
	}

	public enum EType {
		INFO,
		WARNING,
		ERROR
	}

	private final String title;
	private final String message;
	private final ECategory category;
	private final EType type;
	private final boolean notifBar;

	/**
	 * A warning about the session itself, titled with the application's name.
	 */
	public RemoteDebugStatusMessage(String message, boolean notifBar) {
		this(Utils.getApplicationName(), message, ECategory.REMOTE_DEBUG, EType.WARNING, notifBar);
	}

	public RemoteDebugStatusMessage(String title, String message, ECategory category, EType type, boolean notifBar) {
		this.title = title;
		this.message = message;
		this.category = category;
		this.type = type;
		this.notifBar = notifBar;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public ECategory getCategory() {
		return category;
	}

	public EType getType() {
		return type;
	}

	public boolean getNotifBar() {
		return notifBar;
	}
}
