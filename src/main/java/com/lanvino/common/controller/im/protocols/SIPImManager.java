package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.suainterface.SimpleManager;

/**
 * Its own class to be able to identifier SIP Im in code
 *
 */
public class SIPImManager extends SimpleManager implements IImManager
{

	private static SIPImManager mSingletonInstance = null;

	/**
	 * Gets the singleton object of the IM Manager
	 */
	public static SIPImManager getInstance() 
	{
		// Creates lazily on first use. After destroyInstance, the next call builds a fresh
		// instance.
		if (mSingletonInstance == null)
		{
			mSingletonInstance = new SIPImManager();
		}

		return mSingletonInstance;
	}

	/**
	 * Destroys the singleton instance.
	 */
	public static void destroyInstance() 
	{
		mSingletonInstance = null;
	}

	private SIPImManager() 
	{

	}

	/**
	 * Returns the specific EImErrorType value for the given errorCode.
	 * @param errorCode the errorCode for which we return the EImErrorType
	 */
	public EImErrorType getImErrorType(int errorCode) 
	{
		EImErrorType result = EImErrorType.eNoError;

		// Maps SIP response classes 4xx, 5xx and 6xx. Every other code, including 2xx, 3xx, 0 and
		// negatives, stays eNoError.
		if(errorCode >= 400 && errorCode < 500)
		{
			result = EImErrorType.eClientError;
		}
		else if(errorCode >= 500 && errorCode < 600)
		{
			result = EImErrorType.eServerError;
		}
		else if(errorCode >= 600 && errorCode < 700)
		{
			result = EImErrorType.eGlobalFailure;
		}

		// Overwrite general result with specific results.
		switch(errorCode)
		{
		case 404:
			result = EImErrorType.eNotFound;
			break;
		case 501:
			result = EImErrorType.eNotImplemented;
			break;
		}

		return result;
	}

	/**
	 * Sends typing notification to server
	 * @param imSession the session
	 */
	public boolean sendTypingNotification(ImSession imSession)
	{	
		// The SIP layer takes the typing state as 1 or 0, not a boolean.
		return SendTyping(imSession.getAccountId(), imSession.getRemoteAddress(), 
				imSession.isUserTyping() ? 1 : 0);
	}

	/**
	 * Sends a group chat invite to the chat room
	 * @param accountId is the identifier for account
	 * @param chatRoomAddress is TO identifier
	 * @param inviteList is a VECTOR array formatted as a STRING
	 *
	 * @return	 Returns a Message Return object
	 */
	public MessageReturn sendGroupChatInvite(String accountId, String chatRoomAddress, String inviteList) 
	{
		MessageReturn ret = new MessageReturn();
		// Always reported as sent; the result of SendGCInvite is not consulted and the account
		// state is not checked.
		ret.ValidSending = true;
		SendGCInvite(accountId, chatRoomAddress, inviteList);

		return ret;
	}

	/**
	 * Sends a room creation request to server.
	 * @param accountId the sip im account
	 * @param roomName The full name of the new room to create.
	 * @param nickname The nickname the user is reserving
	 * @param invitees persons to invite to the room
	 *
	 * @return A MessageReturn object with ValidSending set
	 */
	public MessageReturn sendRoomCreationRequest(String accountId, String roomName, String nickname, String invitees) 
	{
		MessageReturn ret = new MessageReturn();
		ret.ValidSending = true;
		SendGCCreationReq(accountId, roomName, nickname, invitees);

		return ret;
	}

	/**
	 * Leave group chat when chat room is deleted from chat list. Does nothing for SIP.
	 * @param accountId
	 * @param chatRoomAddress
	 */
	public void leaveRoomUponDeletion(String accountId, String chatRoomAddress) 
	{

	}

	/**
	 * Sends an instant message to the server
	 * @param instantMessage is the instant message
	 * @param contactId unused for SIP
	 *
	 * @return	 Returns a Message Return object
	 */
	public MessageReturn sendInstantMessage(InstantMessage instantMessage, String contactId) 
	{
		MessageReturn ret = new MessageReturn();
		ret.ValidSending = true;
		String accountId = instantMessage.getImSession().getAccountId();
		String buddyAddress = instantMessage.getImSession().getRemoteAddress();
		String text = instantMessage.getMessage();

		// strip the SMS session prefix from the remote address
		ImSession imSession = instantMessage.getImSession();		 
		boolean isSms = (imSession.getSessionType() == ImSession.ESessionType.eSMS) ? true : false;
		if(isSms && buddyAddress.startsWith("#SMS_SESSION#"))
		{
			// Example: "#SMS_SESSION#5551234" becomes "5551234". The prefix is kept for non-SMS
			// sessions.
			buddyAddress = buddyAddress.substring("#SMS_SESSION#".length(), buddyAddress.length());
		}
			
		ret.MessageID = SendMessage(accountId, buddyAddress, text, instantMessage.getImSession().getSessionType(), false /* no forced SMS */);

		return ret;
	}

	/**
	 * Set the presence
	 * @param account
	 * @param presence is the presence
	 * @param doPublishPidf 
	 * @return true if succeed
	 */
	public boolean sendPresenceUpdate(Account account, Presence presence, boolean doPublishPidf)
	{
		boolean result = false;
		// Only a Registered account publishes; presence must then be non-null. SIP sends the real
		// presence note.
		if(account != null && account.getAccountStatus() == EAccountStatus.Registered)
		{
			result = PublishMyPresence(account.getNickname(), presence.getStatus(), presence.getRealPresenceNote(), doPublishPidf);
		}
		return result;
	}


}
