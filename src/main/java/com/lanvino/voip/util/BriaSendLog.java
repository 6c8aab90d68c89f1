/*
 * Runs a log upload and keeps its dialogs working while activities change. uploadFile starts the
 * upload and shows a progress dialog. Each SendLog callback dismisses the progress and stores a
 * result title and message, marked pending, before the status message goes out. The owner calls
 * setActivityContext, activityPaused and activityStopped to follow whichever activity is current,
 * and showLogSuccess shows a stored result there.
 */
package com.lanvino.voip.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.ISendLogObserver;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SendLog;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgCategory;
import com.solmetro.gd.R;

/**
 * The user's "send log": uploads the logs through SendLog with the primary account's user and
 * domain, shows the progress in the activity and the result as an urgent status message of the
 * send-log category, which the activity in front shows in a dialog (createNotificationDialog,
 * showLogSuccess).
 */
public class BriaSendLog implements ISendLogObserver {

	/**
	 * Not final because setActivityContext replaces it; every dialog created afterwards uses the
	 * newest activity.
	 */
	private Activity mActivity;
	private final IUIController mUiController;
	private final IStBarUICtrlEvents mStBar;
	private final boolean mSendSimplified;
	private SendLog mSendLog;
	/**
	 * Null whenever no progress dialog is shown; dismissProgress keeps it that way.
	 */
	private ProgressDialog mProgress;
	private Dialog mResultDialog;
	/**
	 * The last result's title and message are kept so the result dialog can be built again after
	 * the activity stops.
	 */
	private String mResultTitle;
	private String mResultMessage;
	/** A result that showLogSuccess is still to show. */
	private boolean mResultPending;

	public BriaSendLog(Activity activity, IUIController uiController, IStBarUICtrlEvents stBar) {
		this(activity, uiController, stBar, false);
	}

	public BriaSendLog(Activity activity, IUIController uiController, IStBarUICtrlEvents stBar, boolean sendSimplified) {
		mActivity = activity;
		mUiController = uiController;
		mStBar = stBar;
		mSendSimplified = sendSimplified;
	}

	/** Writes every setting with its value into the log. */
	public static void logSettingsToLog(ISettingsUiCtrlActions settings) {
		for (ESetting setting : ESetting.values())
			Log.i("Settings", setting.name() + " = " + settings.getSettingValue(setting));
	}

	public void uploadFile() {
		ISettingsUiCtrlActions settings = mUiController.getSettingsUICBase().getUICtrlEvents();
		// Without a primary account, the user and domain go to SendLog as empty strings. The user
		// agent is the prefix setting and the version joined by one space.
		Account primary = mUiController.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
		mSendLog = new SendLog(primary == null ? "" : primary.getUserName(), primary == null ? "" : primary.getDomain(),
				settings.getStr(ESetting.SipUserAgentPrefix) + " " + Utils.getVersion(), mSendSimplified);
		mSendLog.setObserver(this);
		mSendLog.setServerUrl(settings.getStr(ESetting.SendLogServerUrl));
		// The status bar keeps this object from now on, and only OnSendLogCanceled clears it.
		mStBar.setBriaSendLog(this);
		// When sendLog returns false, no progress dialog is shown.
		if (!mSendLog.sendLog())
			return;
		mProgress = new ProgressDialog(mActivity);
		mProgress.setMessage(LocalString.getStr(R.string.tSendingLog));
		// The button only asks SendLog to cancel; the cancel status message comes later from
		// OnSendLogCanceled.
		mProgress.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSendLog.cancel();
			}
		});
		// Not cancelable, so back and outside touches cannot close the progress; only the button
		// cancels.
		mProgress.setCancelable(false);
		mProgress.show();
	}

	public void setActivityContext(Activity activity) {
		mActivity = activity;
	}

	public void activityPaused() {
		// Drops the progress dialog when the activity pauses; the result still arrives later
		// through report.
		dismissProgress();
	}

	/** A result dialog open when the activity stops is shown again by showLogSuccess. */
	public void activityStopped() {
		// Dismissing an open result dialog and marking it pending lets showLogSuccess rebuild it
		// with the same title and message.
		if (mResultDialog != null && mResultDialog.isShowing()) {
			mResultDialog.dismiss();
			mResultPending = true;
		}
	}

	public void createNotificationDialog(String title, String message) {
		mResultTitle = title;
		mResultMessage = message;
		// Showing the dialog clears the pending flag, so a later showLogSuccess does not show it a
		// second time.
		mResultPending = false;
		mResultDialog = new AlertDialog.Builder(mActivity).setTitle(title).setMessage(message)
				.setPositiveButton(mActivity.getString(android.R.string.ok), null).create();
		mResultDialog.show();
	}

	public void showLogSuccess() {
		// Nothing is shown if no result is pending or the current activity is finishing.
		if (mResultPending && !mActivity.isFinishing())
			createNotificationDialog(mResultTitle, mResultMessage);
	}

	private void dismissProgress() {
		if (mProgress != null && mProgress.isShowing())
			mProgress.dismiss();
		// Cleared even when the dialog was already hidden, so repeated calls do nothing.
		mProgress = null;
	}

	/** SendLog reports from the upload's thread: the result goes on on the main thread. */
	private void report(final String message) {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				// These fields are filled and marked pending before the status message is sent, so
				// showLogSuccess has them ready.
				mResultTitle = LocalString.getStr(R.string.tSendLogTitle);
				mResultMessage = message;
				mResultPending = true;
				mStBar.sendNewUrgentMsg(mResultTitle, message, EStatusMsgCategory.SEND_LOG_CATEGORY);
			}
		});
	}

	@Override
	public void OnSendLogArchiveCreated() {
		Log.d("BriaSendLog", "log archive created");
	}

	@Override
	public void OnSendLogArchiveCreationFailed() {
		report(LocalString.getStr(R.string.tSendLogFailed));
	}

	@Override
	public void OnSendLogFailed() {
		report(LocalString.getStr(R.string.tSendLogFailed));
	}

	@Override
	public void OnSendLogFailed(String message) {
		// The failure text and the upload's message are joined by one space.
		report(LocalString.getStr(R.string.tSendLogFailed) + " " + message);
	}

	@Override
	public void OnSendLogSuccess(String token) {
		// The success string is a format whose placeholder receives the token.
		report(String.format(LocalString.getStr(R.string.tSendLogSuccess), token));
	}

	@Override
	public void OnSendLogCanceled() {
		Threading.executeOnMainThread(new Runnable() {
			@Override
			public void run() {
				dismissProgress();
				// Unlike report, this drops the status bar's reference to this object, sends a
				// plain status message and leaves any stored result untouched.
				mStBar.setBriaSendLog(null);
				mStBar.sendNewStatusMsg(LocalString.getStr(R.string.msgSendingLogCancelled), EStatusMsgCategory.SEND_LOG_CATEGORY);
			}
		});
	}
}
