/*
 * Connects the UI to the remote debug controller. It caches that controller's actions and observes
 * it, turning each of its status messages into a status bar message or a help desk dialog
 * notification for its own observers. start either shows the dialog when a connection already
 * exists or asks the controller to connect. Status, disconnect and settings-logging calls are
 * handed to the remote debug controller or to the settings UI controller reached through the UI
 * controller. The observer attached in the constructor is detached in onUiCtrlShutDown.
 */
package com.lanvino.voip.uicontroller.remotedebug;

import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlActions;
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver;
import com.lanvino.common.controller.remotedebug.RemoteDebugConnectionStatus;
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.BriaSendLog;

public class RemoteDebugUICtrl
	extends SpecUICtrl<IRemoteDebugUICtrlObserver, IRemoteDebugUICtrlActions, IRemoteDebugUICtrlActions.ERemoteDebugUIState>
	implements IRemoteDebugCtrlObserver, IUIBaseType.RemoteDebug, IRemoteDebugUICtrlActions
{
	static final String         LOG_TAG = RemoteDebugUICtrl.class.getCanonicalName();
	
	private IController 	mController;
	private IRemoteDebugCtrlActions mRemoteDebugCtrl;
	private IUIController 	mUIController;

	/**
	 * The UI controller is kept for later access to the status bar, settings and main activity,
	 * and getRemoteDebugCtrl() is dereferenced here without a null check.
	 */
	public RemoteDebugUICtrl(UIController aUIController, IController aController, Context ctx) {
		mController = aController;
		mUIController = aUIController;
		
		mRemoteDebugCtrl = mController.getRemoteDebugCtrl().getEvents();
		
		mController.getRemoteDebugCtrl().getObservable().attachObserver(this);
	}
	
	/*
	 *  IRemoteDebugUICtrlActions implementation 
	 */
	
	@Override
	public void start(final String aMessage) {
		// Only a Connected status shows aMessage in the help desk dialog, while any other status
		// calls start on the controller and aMessage is not passed on.
		if (mRemoteDebugCtrl.getStatus() == RemoteDebugConnectionStatus.Connected)
		{
			fireShowHelpDeskDialog(aMessage);
		}
		else
		{
			mRemoteDebugCtrl.start();
		}
		
	}
	
	/**
	 * Wraps the message in a notification action that calls showHelpDeskDialog on an observer,
	 * leaving delivery to the base class's notifyObserver, and it is shared by start and
	 * onStatusChanged.
	 */
	void fireShowHelpDeskDialog(final String aMessage) {
		notifyObserver(new INotificationAction<IRemoteDebugUICtrlObserver>()
		{
			@Override
			public void execute(IRemoteDebugUICtrlObserver aObserver) {
				aObserver.showHelpDeskDialog(aMessage);
			}
		});
	}
	
	@Override
	public void onLogSettingsToLog() {
		BriaSendLog.logSettingsToLog(mUIController.getSettingsUICBase().getUICtrlEvents());
	}

	/*
	 *  IRemoteDebugCtrlObserver implementation
	 */
	
	@Override
	public void onStatusChanged(RemoteDebugStatusMessage msg) {

		// Title and message are copied as they are, and only category and type need mapping
		// between the two enums.
		StatusMessage statusMsg = new StatusMessage();
		statusMsg.Title = msg.getTitle();
		statusMsg.Message = msg.getMessage();

		// PHONE maps to PHONE_CATEGORY, while REMOTE_DEBUG also pushes getNotifBar() to the status
		// bar's remote debug notification before taking OTHER_CATEGORY, and every other category
		// also becomes OTHER_CATEGORY.
		if (msg.getCategory() == RemoteDebugStatusMessage.ECategory.PHONE)
		{
			statusMsg.Category = StatusMessage.EStatusMsgCategory.PHONE_CATEGORY;
		}
		else if (msg.getCategory() == RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG)
		{
			mUIController.getStatusBarUICBase().getUICtrlEvents().updateRemoteDebugNotification(msg.getNotifBar());
			statusMsg.Category = StatusMessage.EStatusMsgCategory.OTHER_CATEGORY;
		}
		else
		{
			statusMsg.Category = StatusMessage.EStatusMsgCategory.OTHER_CATEGORY;
		}

		// An INFO message goes to the help desk dialog and not to the status bar, so statusMsg
		// only supplies its text there; WARNING and ERROR are sent to the status bar as urgent or
		// error messages, and any other type sends nothing.
		if (msg.getType() == RemoteDebugStatusMessage.EType.INFO)
		{
			statusMsg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_STATUS;
			fireShowHelpDeskDialog(statusMsg.Message);
		}
		else if (msg.getType() == RemoteDebugStatusMessage.EType.WARNING)
		{
			statusMsg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_URGENT;
			mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statusMsg);
		}
		else if (msg.getType() == RemoteDebugStatusMessage.EType.ERROR)
		{
			statusMsg.Type = StatusMessage.EStatusMsgType.MSG_TYPE_ERROR;
			mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(statusMsg);
		}
	}
	
	@Override
	public RemoteDebugConnectionStatus getStatus() {
		return mRemoteDebugCtrl.getStatus();
	}
	
	@Override
	public void disconnect() {
		mRemoteDebugCtrl.disconnect();
	}
	
	@Override
	public void onAppExit() {
		// Exiting acts only when a main activity is present, and otherwise the call does nothing.
		if ( mUIController.getMainActivity() != null ){
			mUIController.getMainActivity().killActivityAndService();
		}
	}
	
	/*
	 *  IUICtrlBase<IRemoteDebugUICtrlObserver> methods
	 */

	@Override
	public IRemoteDebugUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mController.getRemoteDebugCtrl().getObservable().detachObserver(this);
	}
	
	@Override
	public void onRCShuttingDown(	IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrl) {	}
	
}
