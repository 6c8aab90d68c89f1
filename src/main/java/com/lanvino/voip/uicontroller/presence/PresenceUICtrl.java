/*
 * Relays presence changes from the presence controller to the UI. The constructor attaches this
 * object as an observer of the controller taken from IController, and each onPresenceStatusChanged
 * is passed unchanged to the UI observers. onUiCtrlShutDown detaches it again, so shutdown is
 * needed to release the attachment made at construction.
 */
package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.IPresenceCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;

/**
 * UI side of the presence controller: reports remote parties' presence changes to the screens.
 */
public class PresenceUICtrl extends SpecUICtrl<IPresenceUIObserver, IPresenceUICtrlEvents, IPresenceUICtrlEvents.EPresenceUIState>
		implements IPresenceCtrlObserver, IUIBaseType.PresenceInterface, IPresenceUICtrlEvents {
	/**
	 * Set once in the constructor and kept so that shutdown detaches from the same controller it
	 * attached to.
	 */
	private IRealCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> mPresenceCtrl;

	public PresenceUICtrl(IController controller) {
		super();
		mPresenceCtrl = controller.getPresenceCtrl();
		mPresenceCtrl.getObservable().attachObserver(this);
	}

	@Override
	public IPresenceUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		mPresenceCtrl.getObservable().detachObserver(this);
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
	}

	@Override
	public void onPresenceStatusChanged(final Account account, final String remoteAddress, final Presence.EPresenceStatus status, final String note) {
		// The arguments are final so the anonymous action can capture them. Observers receive all
		// four values unchanged.
		notifyObserver(new INotificationAction<IPresenceUIObserver>() {
			@Override
			public void execute(IPresenceUIObserver observer) {
				observer.onPresenceStatusChanged(account, remoteAddress, status, note);
			}
		});
	}
}
