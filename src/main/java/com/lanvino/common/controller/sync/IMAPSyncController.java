/*
 * Mirrors per-account instant messages and call logs to folders on an IMAP server through
 * JavaMail, and serves as its own action interface for the other controllers. When the sync
 * feature is on, the constructor attaches this object to account, settings and possibly
 * provisioning observers, then calls init. init reads the settings, builds the mail session and
 * starts a worker thread, seeded with store setup and folder creation tasks. Later requests to
 * append, fetch or delete become QueueElement objects handed to that worker, which is built with
 * this controller. The connection listener callbacks record the store state in a shared field, and
 * most settings changes close everything and run init again.
 */
package com.lanvino.common.controller.sync;

import android.text.TextUtils;
import android.util.Log;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.db.ImDatabaseHelper;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.event.ConnectionEvent;
import javax.mail.event.ConnectionListener;
import javax.mail.event.FolderEvent;
import javax.mail.event.FolderListener;
import javax.mail.event.StoreEvent;
import javax.mail.event.StoreListener;

/**
 * Implements the JavaMail connection, folder and store listener interfaces itself so that
 * initStore can register this same object on the store.
 */
public class IMAPSyncController extends RCtrlBase<IIMAPSyncCtrlObserver, IIMAPSyncCtrlActions> implements
		IAccountsCtrlObserver, IProvisioningCtrlObserver, ISettingsObserver, IIMAPSyncCtrlActions,
		ConnectionListener, FolderListener, StoreListener
{

	/** The m i m AP account. */
	private IMAPAccount						mIMAPAccount;

	/** The m username. */
	private String							mUsername	= "";

	/** The m host. */
	private String							mHost		= "";

	/** The m mailbox. */
	private String							mMailBox	= "";

	/** The m password. */
	private String							mPassword	= "";

	/** The m i m ap session. */
	private Session							mIMAPSession;

	/** The m store. */
	private Store							mStore;

	/** The m i m ap thread. */
	private IMAPThread						mIMAPThread;

	/** The m inbox. */
	private Folder							mInbox;

	/** The m port. */
	private int								mPort;

	/**
	 * Root of the store's namespace, set by initStore; full folder paths beginning with INBOX are
	 * resolved from here when per-account folders are created.
	 */
	private Folder							mDefaultFolder;

	/**
	 * Top-level name of the per-account IM folders; makeFolderName leaves it unchanged because it
	 * holds no '@' or '.'.
	 */
	final String							IM_FOLDER			= "IMSYNC";

	final String							INBOX_FOLDER		= "INBOX";

	/**
	 * Separator placed between path parts; makeFolderName passes it through untouched while
	 * replacing dots in every other part.
	 */
	final String							FOLDER_DELIMITER	= ".";

	/**
	 * Top-level name of the per-account call log folders, built the same way as the IM folders.
	 */
	final String							CALLLOG_FOLDER		= "CALLSYNC";

	/**
	 * Written only by the connection listener callbacks, so it reflects the last event the store
	 * reported and stays Default until the first one.
	 */
	private EIMAPConnectionState			mIMAPConnectionState		= EIMAPConnectionState.Default;

	/**
	 * Used when the host setting carries no port; 143 is the standard port for plain IMAP.
	 */
	private final int						DEFAULT_PORT				= 143;

	/**
	 * Cap used by fetchFromIMAP to decide where its range starts when a folder holds more messages
	 * than this.
	 */
	private final int						NUMBER_OF_MESSAGES_TO_FETCH	= 500;

	/**
	 * Set by getText each time it reads a text part, so after a call it tells whether the last
	 * text part read was HTML.
	 */
	private boolean							textIsHtml					= false;

	/**
	 * The Enum EIMAPMessageType.
	 */
	public enum EIMAPMessageType
	{

		/** The im. */
		IM,
		/** The sms. */
		SMS,
		/** The calllog. */
		Calllog,
		/** The contact. */
		Contact,
		/** The default. */
		Default
	};

	/**
	 * The Enum ETask.
	 */
	public enum ETask
	{

		/** The create folder. */
		CreateFolder,
		/** The create account folder. */
		CreateAccountFolder,
		/** The get folder. */
		GetFolder,
		/** The append messages. */
		AppendMessages,
		/** The fetch messages. */
		FetchMessages,
		/** The init store. */
		InitStore,
		/** The delete messages. */
		DeleteMessages,
		/** The delete all messages for account. */
		DeleteAllMessagesForAccount,
		/** The default. */
		Default
	};

	/**
	 * The Enum EIMAPConnectionState.
	 */
	public enum EIMAPConnectionState
	{

		/** The closed. */
		Closed,
		/** The disconnected. */
		Disconnected,
		/** The opened. */
		Opened,
		/** The default. */
		Default
	};

	/**
	 * The Class QueueElement.
	 */
	public static class QueueElement
	{

		/** The _accounts. */
		public List<Account>	_accounts;

		/** The _folder. */
		public Folder			_folder;

		/** The _pattern. */
		public String			_pattern;

		/** The _task. */
		public ETask			_task;

		/** The _messages. */
		public Message[]		_messages;

		/**
		 * Instantiates a new queue element.
		 * 
		 * @param task
		 *            the task
		 * @param accounts
		 *            the accounts
		 * @param pattern
		 *            the pattern
		 * @param folder
		 *            the folder
		 * @param messages
		 *            the messages
		 */
		public QueueElement(ETask task, List<Account> accounts, String pattern, Folder folder, Message[] messages)
		{
			_accounts = accounts;
			_pattern = pattern;
			_folder = folder;
			_messages = messages;
			_task = task;
		}
	};

	/** The m controller. */
	private Controller							mController;

	/** The m accounts ctrl. */
	private IAccountsCtrlActions				mAccountsCtrl;

	/** The m settings ctrl. */
	private ISettingsCtrlActions				mSettingsCtrl;

	/**
	 * Obtained here when provisioning is off, or on provisioning login otherwise; fetchFromIMAP
	 * reads sync positions and stores messages through it.
	 */
	private ImDatabaseHelper					mIMDBHelper;

	/**
	 * Instantiates a new iMAP sync controller.
	 * 
	 * @param oController
	 *            the o controller
	 */
	public IMAPSyncController(Controller oController)
	{
		mController = oController;
		mAccountsCtrl = (IAccountsCtrlActions) mController.getAccountsCtrl().getEvents();
		mSettingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		// With the feature flag off nothing is attached and init never runs, so mIMAPThread stays
		// null and the action methods that test the flag only log.
		if (!mSettingsCtrl.getBool(ESetting.FeatureIMAPSync))
		{
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
		}
		else
		{
			mController.getAccountsCtrl().getObservable().attachObserver(this);
			mSettingsCtrl.attachObserver(this, new ESettingGroup[] { ESettingGroup.IMAPSyncSettings });
			// With provisioning the database helper belongs to the provisioned user and is only
			// obtained on login; without it one shared instance is taken now.
			if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning))
				mController.getProvisioningCtrl().getObservable().attachObserver(this);
			else
				mIMDBHelper = ImDatabaseHelper.getInstance(oController);
			// init runs last, once the observers are attached.
			init();
		}
	}

	@Override
	public void shutDown() throws Throwable
	{
		if (!mSettingsCtrl.getBool(ESetting.FeatureIMAPSync))
		{
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
		}
		else
		{
			// Mirrors the constructor: each observer attached there is detached here, and the
			// database helper is released the way it was taken.
			mController.getAccountsCtrl().getObservable().detachObserver(this);
			mSettingsCtrl.detachObserver(this);
			if (mSettingsCtrl.getBool(ESetting.FeatureProvisioning))
				mController.getProvisioningCtrl().getObservable().detachObserver(this);
			else
				ImDatabaseHelper.destroyInstance();
			// Listeners are removed before close, so the closed event that close triggers is not
			// recorded in mIMAPConnectionState.
			removeStoreListeners();
			close();
		}
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> oCtrl)
	{
	}

	@Override
	public IIMAPSyncCtrlActions getEvents()
	{
		return this;
	}

	/**
	 * Inits the.
	 */
	private void init()
	{
		// Settings are read afresh on every call, so running init again after a settings change
		// picks up the new values.
		mMailBox = mSettingsCtrl.getStr(ESetting.IMAPSyncMailbox);
		mPassword = mSettingsCtrl.getStr(ESetting.IMAPSyncPassword);
		mHost = mSettingsCtrl.getStr(ESetting.IMAPSyncHost);
		// getPort also refreshes mHost from the settings before parsing it.
		mPort = getPort();
		Log.d("IMAPSyncController", "mMailBox: " + mMailBox + ", mHost: " + mHost + ", mPort: " + mPort);
		if (!isSyncEnabled())
		{
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
		}
		else
		{
			// Without a mailbox, host and password, no account, session or thread is made, and any
			// earlier ones stay as they were.
			if (checkIMAPAccount())
			{
				// The account receives only the host name, with any scheme and port stripped,
				// while the port travels separately.
				mIMAPAccount = new IMAPAccount(mMailBox, mPassword, getHostName(), mPort);
				initProtocol();
				mIMAPThread = new IMAPThread(this);
				// InitStore is queued ahead of CreateFolder because folder creation does nothing
				// while mInbox is null, and initStore is what sets it.
				QueueElement element = new QueueElement(ETask.InitStore, null, null, null, null);
				mIMAPThread.addToQueue(element);
				element = new QueueElement(ETask.CreateFolder, null, null, null, null);
				mIMAPThread.addToQueue(element);
				// Started only after both tasks are queued.
				mIMAPThread.start();
			}
		}
	}

	/**
	 * Inits the protocol.
	 */
	private void initProtocol()
	{
		Properties props = new Properties();
		props.setProperty("mail.store.protocol", "imap");
		// The host is also passed explicitly to connect in initStore.
		props.setProperty("mail.imaps.host", mIMAPAccount.mHost);
		props.setProperty("mail.smtp.socketFactory.fallback", "true");
		mIMAPSession = Session.getInstance(props);
	}

	/**
	 * Inits the store.
	 * 
	 * @throws MessagingException
	 *             the messaging exception
	 */
	void initStore() throws MessagingException
	{
		// Requires initProtocol to have built the session first.
		mStore = mIMAPSession.getStore("imap");
		// Listeners are added before connecting so that the opened event is recorded in
		// mIMAPConnectionState.
		addStoreListeners();
		Log.d("IMAPSyncController", "connecting store..");
		mStore.connect(mIMAPAccount.mHost, mIMAPAccount.mPort, mIMAPAccount.mMailbox, mIMAPAccount.mPassword);
		Log.d("IMAPSyncController", "connected");
		mDefaultFolder = mStore.getDefaultFolder();
		// The inbox is obtained but not opened; later code only lists its subscribed subfolders
		// and opens the per-account folders themselves.
		mInbox = mStore.getFolder(INBOX_FOLDER);
	}

	private void addStoreListeners()
	{
		mStore.addConnectionListener(this);
		mStore.addStoreListener(this);
		mStore.addFolderListener(this);
	}

	private void removeStoreListeners()
	{
		// the store only exists once the sync thread has initialized it
		if (mStore == null)
			return;
		mStore.removeConnectionListener(this);
		mStore.removeStoreListener(this);
		mStore.removeFolderListener(this);
	}

	/**
	 * Creates the folder.
	 * 
	 * @param folderStructure
	 *            the folder structure
	 * @return true, if successful
	 * @throws MessagingException
	 *             the messaging exception
	 */
	public boolean createFolder(String folderStructure) throws MessagingException
	{
		// Passes the default folder on; the folder structure argument has no effect on which
		// folders get made.
		return createFolder(mDefaultFolder, folderStructure);
	}

	/**
	 * Creates the per-account folders; always returns false.
	 * 
	 * @param store
	 *            the store
	 * @param name
	 *            the name
	 * @return false
	 */
	private boolean createFolder(Folder store, String name)
	{
		// Folders are only made once initStore has set mInbox; before that the call does nothing.
		if (mInbox != null)
		{
			try
			{
				createMultiAccountFolders();
			}
			catch (Exception ex)
			{
				// Any failure is logged and swallowed, so callers cannot tell success from
				// failure.
				Log.e("IMAPSyncController", "Error creating folder: " + ex.getMessage());
				ex.printStackTrace();
			}
		}
		return false;
	}

	private void createMultiAccountFolders()
	{
		// IM folders are made for Sip and Xmpp accounts with IMAP enabled, while call log folders
		// are made for every Sip account that getAccounts returns.
		List<Account> accounts = mAccountsCtrl.getAccountsWithIMAPEnabled(EAccountType.Sip, EAccountType.Xmpp);
		for (int i = 0; i < accounts.size(); i++)
		{
			createIMSingleAccountFolder(accounts.get(i));
		}
		accounts = mAccountsCtrl.getAccounts(EAccountType.Sip);
		for (int i = 0; i < accounts.size(); i++)
		{
			createCallLogSingleAccountFolder(accounts.get(i));
		}
	}

	void createIMSingleAccountFolder(Account account)
	{
		if (mInbox != null)
		{
			String userName = account.getUserName();
			String domain = account.getDomain();
			try
			{
				String folderName = makeFolderName(IM_FOLDER, FOLDER_DELIMITER, userName + "@" + domain);
				Folder[] folderList = mInbox.listSubscribed(folderName);
				if (folderList.length == 0)
				{
					// Creation uses the full path from the root, "INBOX.IMSYNC.user_domain_tld"
					// for the same account.
					String imFolderName = makeFolderName(INBOX_FOLDER, FOLDER_DELIMITER, IM_FOLDER, FOLDER_DELIMITER, userName + "@" + domain);
					Folder folder = mDefaultFolder.getFolder(imFolderName);
					boolean isCreated = folder.create(Folder.HOLDS_MESSAGES);
					// Subscribing matters because the existence check here and the lookup in
					// getFolderForMessage list only subscribed folders.
					folder.setSubscribed(true);
					Log.d("IMAPSyncController", "isCreated im sync folder: " + isCreated + ", " + imFolderName);
				}
			}
			catch (MessagingException ex)
			{
				// A failure for one account is caught here, so the loop in
				// createMultiAccountFolders still moves on to the next account.
				Log.e("IMAPSyncController", "Error creating accounts folder: " + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	private void createCallLogSingleAccountFolder(Account account)
	{
		if (mInbox != null)
		{
			String userName = account.getUserName();
			String domain = account.getDomain();
			try
			{
				String folderName = makeFolderName(CALLLOG_FOLDER, FOLDER_DELIMITER, userName + "@" + domain);
				Folder[] folderList = mInbox.listSubscribed(folderName);
				if (folderList.length == 0)
				{
					String callLogFolderName = makeFolderName(INBOX_FOLDER, FOLDER_DELIMITER, CALLLOG_FOLDER, FOLDER_DELIMITER,
							userName + "@" + domain);
					Folder folder = mDefaultFolder.getFolder(callLogFolderName);
					boolean isCreated = folder.create(Folder.HOLDS_MESSAGES);
					folder.setSubscribed(true);
					Log.d("IMAPSyncController", "isCreated call log sync folder: " + isCreated + ", " + callLogFolderName);
				}
			}
			catch (MessagingException ex)
			{
				Log.e("IMAPSyncController", "Error creating accounts folder: " + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Make folder name.
	 * 
	 * @param name
	 *            the name
	 * @return the string
	 */
	String makeFolderName(String... name)
	{
		// Joins the parts with no separator of its own, so the delimiter must be passed as its own
		// part; with no arguments the result is the empty string.
		String folderName = "";
		for (int i = 0; i < name.length; i++)
		{
			String folderNamePart = name[i];
			if (!folderNamePart.equals(FOLDER_DELIMITER))
			{
				folderNamePart = folderNamePart.replace("@", "_");
				folderNamePart = folderNamePart.replace(".", "_");
			}
			folderName += folderNamePart;
		}
		return folderName;
	}

	public void close()
	{
		try
		{
			// The inbox is closed without expunging, and only if it is open, before the store is
			// closed.
			if (mInbox != null && mInbox.isOpen())
				mInbox.close(false);
			if (mStore != null)
				mStore.close();
		}
		catch (Exception ex)
		{
			// Errors are only printed, and the fields keep their objects, so a later close works
			// on the same store.
			ex.printStackTrace();
		}
	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account account)
	{
		// Account changes only log when the feature is off; otherwise nothing happens.
		if (!((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureIMAPSync))
		{
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
		}
	}

	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus status, int reasonCode, String reasonStr)
	{
		if (!((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureIMAPSync))
		{
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
		}
		else
		{
			if (isSyncEnabledForAccount(account))
			{
				if (checkIMAPAccount())
				{
					// Only a change to Registered triggers a fetch, and only for this one account.
					if (status == EAccountStatus.Registered)
					{
						List<Account> accounts = new ArrayList<Account>();
						accounts.add(account);
						QueueElement element = new QueueElement(ETask.FetchMessages, accounts, null, null, null);
						mIMAPThread.addToQueue(element);
						Log.d("IMAPSyncController", "thread state: " + mIMAPThread.getState().name());
						Log.d("IMAPSyncController", "mIMAPThread.isAlive(): " + mIMAPThread.isAlive());
						// If the worker has ended, a new one is created, given the same element
						// and started, since an ended thread cannot be restarted.
						if (!mIMAPThread.isAlive())
						{
							mIMAPThread = new IMAPThread(this);
							mIMAPThread.addToQueue(element);
							mIMAPThread.start();
						}
					}
				}
			}
		}
	}

	@Override
	public void onPrimaryAccountChanged(Account account)
	{
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vm)
	{
	}

	@Override
	public void onVpnConnectionFailed(int errorCode, String errorReason)
	{
	}

	@Override
	public void onSettingsChanged(Set<ESetting> settings)
	{
		if (!((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureIMAPSync))
		{
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
		}
		else
		{
			// Turning sync off closes the connection and returns without interrupting the worker
			// or running init again.
			if (settings.contains(ESetting.IMAPSyncEnabled))
			{
				if (!mSettingsCtrl.getBool(ESetting.IMAPSyncEnabled))
				{
					close();
					return;
				}
			}
			if (settings.contains(ESetting.IMAPSyncMailbox) || settings.contains(ESetting.IMAPSyncHost))
			{
			}
			else if (settings.contains(ESetting.IMAPSyncPassword))
			{
			}
			// Any other change in the group interrupts the worker, drops the listeners, closes the
			// store and runs init, which starts a new worker if the account settings are complete.
			if (mIMAPThread != null)
				mIMAPThread.interrupt();
			removeStoreListeners();
			close();
			init();
		}
	}

	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState state)
	{
		if (state == EProvisioningLoginState.LoggedIn)
		{
			// The helper is tied to the provisioned user name; logout destroys the helper for the
			// name read from settings at that moment.
			mIMDBHelper = ImDatabaseHelper.getInstance(mController,
					mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
		}
		else if (state == EProvisioningLoginState.LoggedOut)
		{
			ImDatabaseHelper.destroyInstance(mSettingsCtrl.getStr(ESetting.ProvisioningUsername));
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError error)
	{

	}

	/**
	 * Gets the folder for message.
	 * 
	 * @param account
	 *            the account
	 * @param type
	 *            the message type
	 * @return the folder for message
	 * @throws MessagingException
	 *             the messaging exception
	 */
	public Folder getFolderForMessage(Account account, EIMAPMessageType type) throws MessagingException
	{
		String folderName = "";
		switch (type)
		{
			// IM and SMS share the same IMSYNC folder per account.
			case IM:
			case SMS:
				folderName = makeFolderName(IM_FOLDER, FOLDER_DELIMITER, account.getUserName() + "@"
						+ account.getDomain());
				break;

			case Calllog:
				folderName = makeFolderName(CALLLOG_FOLDER, FOLDER_DELIMITER, account.getUserName() + "@"
						+ account.getDomain());
				break;

			// Any other type leaves the name empty and falls through to the IM folder creation
			// below.
			default:
				break;
		}
		// The folder is created first if it is missing so that the lookup below can find it.
		if (type == EIMAPMessageType.Calllog)
			createCallLogSingleAccountFolder(account);
		else
			createIMSingleAccountFolder(account);
		if (mInbox != null)
		{
			Folder[] folderList = mInbox.listSubscribed(folderName);
			// Only a single exact match is returned; zero or several matches give null, as does an
			// unset mInbox.
			if (folderList.length == 1)
			{
				return folderList[0];
			}
		}
		return null;
	}

	@Override
	public Session getIMAPSession()
	{
		return mIMAPSession;
	}

	@Override
	public void appendToIMAP(Message message, Account account, EIMAPMessageType type)
			throws MessagingException
	{
		if (!((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureIMAPSync))
		{
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
		}
		else if (mIMAPThread != null)
		{
			List<Account> accounts = new ArrayList<Account>();
			accounts.add(account);
			// The message is only queued here; the server is not contacted on the calling thread.
			QueueElement element = new QueueElement(ETask.AppendMessages, accounts, null, null,
					new Message[]
					{ message });
			mIMAPThread.addToQueue(element);
			Log.d("IMAPSyncController", "thread state: " + mIMAPThread.getState().name());
			Log.d("IMAPSyncController", "mIMAPThread.isAlive(): " + mIMAPThread.isAlive());
			if (!mIMAPThread.isAlive())
			{
				mIMAPThread = new IMAPThread(this);
				mIMAPThread.addToQueue(element);
				mIMAPThread.start();
			}
		}

	}

	public void fetchFromIMAP(List<Account> accounts) throws MessagingException
	{
		if (!((ISettingsCtrlActions) mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureIMAPSync))
		{
			Log.i("IMAPSyncController", "IMAP sync feature not enabled");
		}
		else
		{
			for (Account account : accounts)
			{
				if (account.getBool(EAccSetting.AccountIMAPSyncEnabled))
				{
					// nextUid is the first UID not yet stored for this account, kept in the
					// database under the account's nickname.
					long nextUid = mIMDBHelper.getImNextSyncUidForAccount(account.getNickname());
					Folder folder = getFolderForMessage(account, EIMAPMessageType.IM);
					if (folder != null)
					{
						// Opened read-only, so reading messages does not mark them seen on the
						// server.
						folder.open(Folder.READ_ONLY);
						int messageCount = folder.getMessageCount();
						if (messageCount == 0)
						{
							folder.close(false);
							continue;
						}
						UIDFolder myUidFldr = (UIDFolder) folder;
						// The UID validity is saved with each position update below.
						long currentUIDValidity = myUidFldr.getUIDValidity();
						Log.d("IMAPSyncController", "getUIDValidity: " + myUidFldr.getUIDValidity());
						FetchProfile profile = new FetchProfile();
						profile.add(UIDFolder.FetchProfileItem.UID);
						Message[] messages;
						// With more messages than the cap, the range starts at messageCount minus
						// 500; for 800 messages that is UID 300, and -1 means up to the last UID.
						if (messageCount > NUMBER_OF_MESSAGES_TO_FETCH)
						{
							messages = myUidFldr.getMessagesByUID(messageCount
									- NUMBER_OF_MESSAGES_TO_FETCH, -1);
						}
						else
						{
							messages = myUidFldr.getMessagesByUID(1, -1);
						}
						messageCount = messages.length;
						// If the newest returned message has a UID below nextUid, nothing is new,
						// so the folder is closed and the account is skipped.
						if (messageCount == 0
								|| myUidFldr.getUID(messages[messageCount - 1]) < nextUid)
						{
							folder.close(false);
							continue;
						}
						for (int i = 0; i <= messageCount - 1; i++)
						{
							Message msg = messages[i];
							long uid = myUidFldr.getUID(msg);
							// Messages at or below the saved position are skipped.
							if (uid >= nextUid)
							{
								// The position is advanced and saved before conversion, so a
								// message that fails to convert is not tried again on a later
								// fetch.
								nextUid = uid + 1;
								mIMDBHelper.updateImNextSyncUid(nextUid, currentUIDValidity,
										account.getNickname());
								InstantMessage imMessage = mController
										.getImIMAPSyncCtrl().getEvents().convertIMAPToIMMessage(
										myUidFldr, msg, account);
								if (imMessage == null)
									continue;
								String externalId = imMessage.getExternalId();
								// A message whose external id already maps to a stored id above
								// zero is not inserted again, which keeps repeated fetches from
								// duplicating messages.
								if (mIMDBHelper.getMessageIdWithExternalId(externalId,
										account.getNickname()) <= 0)
								{
									mIMDBHelper.createImMessage(imMessage);
									Log.d("IMAPSyncController", "message: " + msg.getSubject());
								}
							}
						}
						folder.close(false);
						((IImCtrlEvents) mController.getImCtrl().getEvents()).newIMAPMessagesArrived();
					}
				}
			}
		}
	}

	/**
	 * Delete messages; queued once when the first account is set up for sync.
	 * 
	 * @param messages
	 *            the messages
	 * @param accounts
	 *            the accounts
	 */
	@Override
	public void deleteMessages(Message[] messages, List<Account> accounts)
	{
		Iterator<Account> iterator = accounts.iterator();
		// Only the first account decides whether the task is queued, and the whole list travels
		// with it; an empty list queues nothing.
		if (iterator.hasNext() && isSyncEnabledForAccount(iterator.next()) && checkIMAPAccount())
		{
			QueueElement element = new QueueElement(ETask.DeleteMessages, accounts, null, null,
					messages);
			mIMAPThread.addToQueue(element);
			Log.d("IMAPSyncController", "thread state: " + mIMAPThread.getState().name());
			Log.d("IMAPSyncController", "mIMAPThread.isAlive(): " + mIMAPThread.isAlive());
			if (!mIMAPThread.isAlive())
			{
				mIMAPThread = new IMAPThread(this);
				mIMAPThread.addToQueue(element);
				mIMAPThread.start();
			}
		}
	}

	@Override
	public void closed(ConnectionEvent e)
	{
		mIMAPConnectionState = EIMAPConnectionState.Closed;
		Log.d("IMAPSyncController", "connection closed: " + e.getType());
	}

	@Override
	public void disconnected(ConnectionEvent e)
	{
		mIMAPConnectionState = EIMAPConnectionState.Disconnected;
		Log.d("IMAPSyncController", "connection disconnected: " + e.getType());
	}

	@Override
	public void opened(ConnectionEvent e)
	{
		mIMAPConnectionState = EIMAPConnectionState.Opened;
		Log.d("IMAPSyncController", "connection opened: " + e.getType());
	}

	@Override
	public void folderCreated(FolderEvent e)
	{
	}

	@Override
	public void folderDeleted(FolderEvent e)
	{
	}

	@Override
	public void folderRenamed(FolderEvent e)
	{
	}

	@Override
	public void notification(StoreEvent e)
	{
		Log.d("IMAPSyncController", "notification: " + e.getMessage());
		Log.d("IMAPSyncController", "notification: " + e.getMessageType());
	}

	public EIMAPConnectionState getIMAPConnectionState()
	{
		return mIMAPConnectionState;
	}

	public boolean isSyncEnabled()
	{
		// Both the feature flag and the user's sync toggle must be on.
		return mSettingsCtrl.getBool(ESetting.FeatureIMAPSync)
				&& mSettingsCtrl.getBool(ESetting.IMAPSyncEnabled);
	}

	@Override
	public boolean isSyncEnabledForAccount(Account account)
	{
		// The account must also be enabled and have its own IMAP sync flag set.
		return account.isEnabled() && isSyncEnabled()
				&& account.getBool(EAccSetting.AccountIMAPSyncEnabled);
	}

	public int getPort()
	{
		int port = DEFAULT_PORT;
		// Refreshes mHost as a side effect, so init and settings changes see the current host.
		mHost = mSettingsCtrl.getStr(ESetting.IMAPSyncHost);
		URL url;
		try
		{
			url = getHostUrl();
			int tmpPort = url.getPort();
			// URL.getPort gives -1 when no port is written, so "mail.host" yields 143 while
			// "mail.host:993" yields 993.
			if (tmpPort > 0) {
				port = tmpPort;
			}
		}
		catch (MalformedURLException e)
		{
			// A malformed host keeps the default port.
			e.printStackTrace();
		}
		return port;
	}

	/**
	 * The host setting as a URL; it may carry a scheme and a port.
	 */
	private URL getHostUrl() throws MalformedURLException
	{
		String urlString = mHost;
		if (!mHost.startsWith("http://") && !mHost.startsWith("https://"))
		{
			urlString = "http://" + mHost;
		}
		return new URL(urlString);
	}

	/**
	 * The host name in the host setting.
	 */
	private String getHostName()
	{
		try
		{
			// "imap.domain.tld:993" yields "imap.domain.tld"; a value that cannot be parsed is
			// returned as stored.
			return getHostUrl().getHost();
		}
		catch (MalformedURLException e)
		{
			return mHost;
		}
	}

	@Override
	public boolean checkIMAPAccount()
	{
		// True only when mailbox, host and password, as last read by init, are all non-empty.
		return (!(TextUtils.isEmpty(mMailBox) || TextUtils.isEmpty(mHost) || TextUtils.isEmpty(mPassword)));
	}

	@Override
	public String getText(Part p) throws MessagingException, IOException
	{
		// Any text type returns its content directly and records whether it was HTML.
		if (p.isMimeType("text/*"))
		{
			String s = (String) p.getContent();
			textIsHtml = p.isMimeType("text/html");
			return s;
		}
		if (p.isMimeType("multipart/alternative"))
		{
			// prefer html text over plain text
			Multipart mp = (Multipart) p.getContent();
			String text = null;
			for (int i = 0; i < mp.getCount(); i++)
			{
				Part bp = mp.getBodyPart(i);
				// The first plain part is kept as a fallback while the search goes on for an HTML
				// part.
				if (bp.isMimeType("text/plain"))
				{
					if (text == null)
						text = getText(bp);
					continue;
				}
				else if (bp.isMimeType("text/html"))
				{
					// A non-null HTML part ends the search at once.
					String s = getText(bp);
					if (s != null)
						return s;
				}
				else
				{
					// Any other part type, such as a nested multipart, ends the search with its
					// own result, even when that is null.
					return getText(bp);
				}
			}
			// Falls back to the plain text, or null if no plain part was seen.
			return text;
		}
		else if (p.isMimeType("multipart/*"))
		{
			Multipart mp = (Multipart) p.getContent();
			// For other multiparts the first part that yields non-null text wins.
			for (int i = 0; i < mp.getCount(); i++)
			{
				String s = getText(mp.getBodyPart(i));
				if (s != null)
					return s;
			}
		}

		// Parts that are neither text nor multipart yield null.
		return null;
	}
}
