package com.lanvino.common.controller.sync;

/**
 * The IMAP mailbox that the sync uses: its login, password and server.
 */
public class IMAPAccount
{
	String	mMailbox;

	String	mPassword;

	String	mHost;

	int		mPort;

	public IMAPAccount(String mailbox, String password, String host, int port)
	{
		mMailbox = mailbox;
		mPassword = password;
		mHost = host;
		mPort = port;
	}
}
