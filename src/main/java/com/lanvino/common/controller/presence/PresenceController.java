/*
 * Relays remote presence changes from the SIP and XMPP IM managers to presence observers. The
 * constructor takes the accounts controller's events object as IAccountsCtrlActions and registers
 * this instance with both manager singletons, which then call back into it. Of all the manager
 * callbacks, only onRemotePartyPresenceStatusChanged does any work: it resolves the account and
 * passes the change to fireOnPresenceStatusChanged, which hands it to observers through
 * RCtrlBase.notifyObserver. shutDown undoes the registration.
 */
package com.lanvino.common.controller.presence;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.protocols.IImManagerObserver;
import com.lanvino.common.controller.im.protocols.SIPImManager;
import com.lanvino.common.controller.im.protocols.XMPPImManager;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.util.Date;

public class PresenceController extends RCtrlBase<IPresenceCtrlObserver, IPresenceCtrlEvents> implements IImManagerObserver, IPresenceCtrlEvents {
	/**
	 * The managers are held only so that shutDown can detach from them.
	 */
	private SIPImManager mSipManager;
    private XMPPImManager mXmppManager;
    /**
     * Maps the address of a presence event to its Account before observers are notified.
     */
    private IAccountsCtrlActions mAccountController;

	public PresenceController(IController aCtrl) {
        mAccountController = (IAccountsCtrlActions) aCtrl.getAccountsCtrl().getEvents();

        mSipManager = SIPImManager.getInstance();
        mSipManager.attachObserver(this);
        mXmppManager = XMPPImManager.getInstance();
        mXmppManager.attachObserver(this);
	}

	@Override
	public void shutDown() throws Throwable {
		Log.d("PresenceController", "shutdown()");
		mSipManager.detachObserver(this);
        mXmppManager.detachObserver(this);
		mSipManager = null;
		mXmppManager = null;
        mAccountController = null;
	}

	@Override
	public IPresenceCtrlEvents getEvents() {
		return this;
	}

	/**
	 * This and the other empty callbacks below only fulfil IImManagerObserver; presence work
	 * happens in onRemotePartyPresenceStatusChanged alone.
	 */
	@Override
    public void onVCard(String address, VCard vCard) {
    }

    /**
     * The address argument is used only to look up the account. Observers receive userPart as the
     * remote address, and accountType is not forwarded.
     */
    @Override
    public void onRemotePartyPresenceStatusChanged(String address, String userPart, Presence.EPresenceStatus status, String presenceNote, EAccountType accountType) {
        fireOnPresenceStatusChanged(mAccountController.getAccount(address), userPart, status, presenceNote);
    }

    /**
     * Changes to the local user's own presence are not forwarded to observers.
     */
    @Override
    public void onSelfPresenceStatusChanged(String address, Presence.EPresenceStatus eStatus, String presenceNote, EAccountType accT)  {
    }

    @Override
    public void onError(String address, String origin, String method, int code, BriaError e) {
    }

    @Override
    public void onImErrorResponse(String accountId, int status, String description, String localizedDescription) {
    }

    @Override
    public void onImArrived(String accountId, String from, String fullName, String to, Date date, String message,
            ImSession.ESessionType roomType, String sessionId, String subject, String content) {
    }

    @Override
    public void onGCParticipantStatusChanged(int roomNumber, String aHandle, String nickname, String role) {
    }

    @Override
    public void onGCStatusUpdated() {
    }

    @Override
    public void onInviteArrived(String accountId, String callId, String from, String to, String fullName,
            Date date, String message, ImSession.ESessionType roomType) {
    }

    @Override 
    public void onTypingMessage(String accountId, String from, int state, String message)  {       
    }

    @Override
    public void onSubscriptionRequest(String accountId, String jid, String subId) {
    }

    @Override
    public void onItemSubscribed(String accountId, String jid) {
    }

    @Override
    public void onRemotePartyList(String userSelfAddress, XmppBuddy remotePartyList) {
    }

    @Override 
    public void onItemAdded(String userSelfAddress, XmppBuddy item, String jid, int eAddSubscribeStatus)  {
    }

    @Override
    public void onItemUpdated(String accountId, String address, String groups, String nickname,
            int eAddSubscribeStatus) {
    }

    @Override
    public void onItemRemoved(String accountId, String address) {
    }

    @Override
    public void onConnect(String aAddress) {
    }

    @Override
    public void onDisconnect(String aAddress, int aStatus) {
    }

    /**
     * The parameters are final so the anonymous action can capture them. RCtrlBase.notifyObserver
     * then invokes execute with an observer, which receives these exact values.
     */
    private void fireOnPresenceStatusChanged(final Account aAccount, final String aRemoteAddress, 
            final Presence.EPresenceStatus aNewPresenceStatus, final String aPresenceNote) {
        notifyObserver(new INotificationAction<IPresenceCtrlObserver>(){
            @Override
            public void execute(IPresenceCtrlObserver aSubscriber) {
                aSubscriber.onPresenceStatusChanged(aAccount, aRemoteAddress, aNewPresenceStatus, aPresenceNote);
            }});
    }
}
