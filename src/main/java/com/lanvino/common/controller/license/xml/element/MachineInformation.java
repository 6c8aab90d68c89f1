/*
 * Collects the machine identifiers of a licence request through setters that each return this, so
 * calls can be chained. write emits them as a MachineInformation element inside the request. The
 * four string fields are always written, empty when null, through LicenseRequest.text; the
 * Hardware child is written only when it has been set.
 */
package com.lanvino.common.controller.license.xml.element;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

/**
 * What identifies the machine in a licence request.
 */
public class MachineInformation
{
	private String mHarddiskPnpId;
	private String mHarddiskSn;
	private Hardware mHardware;
	private String mMacAddress;
	private String mMotherboard;

	public MachineInformation setHarddiskPnpId( String harddiskPnpId )
	{
		mHarddiskPnpId = harddiskPnpId;
		return this;
	}

	public MachineInformation setHarddiskSn( String harddiskSn )
	{
		mHarddiskSn = harddiskSn;
		return this;
	}

	public MachineInformation setHardware( Hardware hardware )
	{
		mHardware = hardware;
		return this;
	}

	public MachineInformation setMacAddress( String macAddress )
	{
		mMacAddress = macAddress;
		return this;
	}

	public MachineInformation setMotherboard( String motherboard )
	{
		mMotherboard = motherboard;
		return this;
	}

	/**
	 * The order of children is fixed: HarddiskPnpId, HarddiskSn, MacAddress and Motherboard, then
	 * Hardware last, even though the Hardware field is declared between them.
	 */
	void write( XmlSerializer xml ) throws IOException
	{
		xml.startTag( null, "MachineInformation" );
		LicenseRequest.text( xml, "HarddiskPnpId", mHarddiskPnpId );
		LicenseRequest.text( xml, "HarddiskSn", mHarddiskSn );
		LicenseRequest.text( xml, "MacAddress", mMacAddress );
		LicenseRequest.text( xml, "Motherboard", mMotherboard );
		if( mHardware != null )
			mHardware.write( xml );
		xml.endTag( null, "MachineInformation" );
	}
}
