/*
 * Builds the licence request document. Setters fill the fields, and write emits them into a
 * serializer that LicenseParser has already started. The order of elements in write is fixed.
 * Every text field is written even when unset, as an empty element. MachineInformation is written
 * only when it is set, and each account becomes one Account element inside Accounts.
 */
package com.lanvino.common.controller.license.xml.element;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A request to the licence server: the key to validate or track, for this machine, brand, client
 * version and the user's accounts.
 */
public class LicenseRequest
{
	/**
	 * One of the user's accounts: its type (SIP, XMPP), status (Enabled, Disabled) and address.
	 */
	public static class AccountInfo
	{
		/**
		 * The three values are read directly by LicenseRequest.write and become the type
		 * attribute, the status attribute and the text of one Account element.
		 */
		private final String mType;
		private final String mStatus;
		private final String mAor;

		public AccountInfo( String type, String status, String aor )
		{
			mType = type;
			mStatus = status;
			mAor = aor;
		}
	}

	/**
	 * The int and long fields default to 0 and are written as "0" when they were never set.
	 */
	private int mCertificateId;
	private String mInstanceKey;
	private String mLanguage;
	private String mLicenseMode;
	private String mMachineHash;
	private MachineInformation mMachineInformation;
	private String mMachineName;
	private String mUserPortionAor;
	private int mVersion;
	private String mBrand;
	private String mClientVersion;
	private long mClientTime;
	private String mKey;
	/**
	 * Starts empty, so write emits an empty Accounts element by default. setAccounts replaces this
	 * list with the caller's list, which must not be null because write iterates over it.
	 */
	private List<AccountInfo> mAccounts = new ArrayList<AccountInfo>();

	public void setCertificateId( int certificateId ) { mCertificateId = certificateId; }
	public void setInstanceKey( String instanceKey ) { mInstanceKey = instanceKey; }
	public void setLanguage( String language ) { mLanguage = language; }
	public void setLicenseMode( String licenseMode ) { mLicenseMode = licenseMode; }
	public void setMachineHash( String machineHash ) { mMachineHash = machineHash; }
	public void setMachineInformation( MachineInformation machineInformation ) { mMachineInformation = machineInformation; }
	public void setMachineName( String machineName ) { mMachineName = machineName; }
	public void setUserPortionAor( String userPortionAor ) { mUserPortionAor = userPortionAor; }
	public void setVersion( int version ) { mVersion = version; }
	public void setBrand( String brand ) { mBrand = brand; }
	public void setClientVersion( String clientVersion ) { mClientVersion = clientVersion; }
	public void setClientTime( long clientTime ) { mClientTime = clientTime; }
	public void setKey( String key ) { mKey = key; }
	public void setAccounts( List<AccountInfo> accounts ) { mAccounts = accounts; }

	public void write( XmlSerializer xml ) throws IOException
	{
		// The version is an attribute of the root, not a child element: version 3 gives
		// <LicenseRequest version="3">.
		xml.startTag( null, "LicenseRequest" ).attribute( null, "version", String.valueOf( mVersion ) );
		text( xml, "CertificateId", String.valueOf( mCertificateId ) );
		text( xml, "InstanceKey", mInstanceKey );
		text( xml, "Language", mLanguage );
		text( xml, "LicenseMode", mLicenseMode );
		text( xml, "MachineHash", mMachineHash );
		if( mMachineInformation != null )
			mMachineInformation.write( xml );
		text( xml, "MachineName", mMachineName );
		text( xml, "UserPortionAor", mUserPortionAor );
		text( xml, "Brand", mBrand );
		text( xml, "ClientVersion", mClientVersion );
		text( xml, "ClientTime", String.valueOf( mClientTime ) );
		text( xml, "Key", mKey );
		xml.startTag( null, "Accounts" );
		for( AccountInfo account : mAccounts )
		{
			xml.startTag( null, "Account" ).attribute( null, "type", account.mType ).attribute( null, "status", account.mStatus );
			xml.text( account.mAor ).endTag( null, "Account" );
		}
		xml.endTag( null, "Accounts" );
		xml.endTag( null, "LicenseRequest" );
	}

	/**
	 * Writes <name>value</name>, or an empty element when the value is null, so every field
	 * appears in the document. It is package-level so that MachineInformation can reuse it.
	 */
	static void text( XmlSerializer xml, String name, String value ) throws IOException
	{
		xml.startTag( null, name );
		if( value != null )
			xml.text( value );
		xml.endTag( null, name );
	}
}
