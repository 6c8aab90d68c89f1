package com.lanvino.common.controller.im.protocols;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.presence.XmppManager;
import com.lanvino.common.util.Log;

/**
 * Its own class to be able to identifier XMPP Im in code
 *
 */
public class XMPPImManager extends XmppManager implements IImManager 
{
	private static final String LOG_TAG = "XMPPImManager";

	private static XMPPImManager mSingletonInstance = null;

	/**
	 * Gets the singleton object of the IM Manager
	 */
	public static XMPPImManager getInstance() 
	{
		if (mSingletonInstance == null)
		{
			mSingletonInstance = new XMPPImManager();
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

	private XMPPImManager() 
	{

	}

	/**
	 * Sends typing notification to server
	 * @param imSession the session
	 */
	public boolean sendTypingNotification(ImSession imSession)
	{	
		return SendTyping(imSession.getAccountId(), imSession.getRemoteAddress(), 
				imSession.isUserTyping());
	}

	/**
	 * Returns the specific EImErrorType value for the given errorCode.
	 * @param errorCode the errorCode for which we return the EImErrorType
	 */
	public EImErrorType getImErrorType(int errorCode) 
	{
		return EImErrorType.eNoError;
	}

	/**
	 * Sends a group chat invite to the chat room
	 * @param accountId is the identifier for account
	 * @param hostAndRosterId is the HOST identifier
	 * @param inviteList is a VECTOR array formatted as a STRING
	 *
	 * @return	 Returns a Message Return object
	 */
	public MessageReturn sendGroupChatInvite(String accountId, String hostAndRosterId, String inviteList) 
	{
		MessageReturn ret = new MessageReturn();
		// Stays false unless the account is connected; MessageID is never set here.
		ret.ValidSending = false;
		if(isConnected(accountId))
		{
			SendGCInvite(accountId, hostAndRosterId, inviteList);
			ret.ValidSending = true;
		}
		else
		{
			Log.e(LOG_TAG, "Account is not connected!");
		}
		
		return ret;
	}

	/**
	 * Sends an chat room creation request directly to the server.
	 * @param accountId 
	 * @param inviteList is a VECTOR array formatted as a STRING. This is a list of
	 * nicknames to be invited to a given chat room.
	 * @param roomJID is the chat room invite address.
	 * @param roomName is the room name of the chat room.
	 * @return Returns a Message Return object with the ValidSending flag set, or not
	 */
	public MessageReturn sendRoomCreationRequest(String accountId, String inviteList,
			String roomJID, String roomName)
	{
		MessageReturn ret = new MessageReturn();
		ret.ValidSending = false;
		if(isConnected(accountId))
		{
			SendGCCreationReq(accountId, inviteList, roomJID, roomName);
			ret.ValidSending = true;
		}		
		else
		{
			Log.e(LOG_TAG, "Account is not connected!");
		}

		return ret;
	}

	/**
	 * Leave group chat when chat room is deleted from chat list.
	 * @param accountId
	 * @param chatRoomAddress
	 */
	public void leaveRoomUponDeletion(String accountId, String chatRoomAddress) 
	{
		// When disconnected, leaving is silently skipped.
		if(isConnected(accountId)) 
		{
			SendLeaveReq(accountId, chatRoomAddress);
		}
	}

	/**
	 * Sends an instant message to the server
	 * @param instantMessage is the instant message
	 * @param contactId passed on to the XMPP layer with the message
	 *
	 * @return	 Returns a Message Return object
	 */
	public MessageReturn sendInstantMessage(InstantMessage instantMessage, String contactId) 
	{
		MessageReturn ret = new MessageReturn();
		ret.ValidSending = false;
		String accountId = instantMessage.getImSession().getAccountId();
		String buddyAddress = instantMessage.getImSession().getRemoteAddress();
		String text = instantMessage.getMessage();

		if(isConnected(accountId))
		{
			ret.MessageID = SendMessage(accountId, buddyAddress, text, contactId);
			ret.ValidSending = true;
		}	
		else
		{
			Log.e(LOG_TAG, "Account is not connected!");
		}
		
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
		// Only a Registered account publishes; presence must then be non-null. XMPP sends
		// getPresenceNote rather than the real note used by SIP.
		if(account != null && account.getAccountStatus() == EAccountStatus.Registered)
		{
			result = PublishMyPresence(account.getNickname(), presence.getStatus(),
					presence.getPresenceNote(), doPublishPidf);
		}
		return result;
	}

}
