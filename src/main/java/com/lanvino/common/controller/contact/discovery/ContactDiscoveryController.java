package com.lanvino.common.controller.contact.discovery;

import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;

/**
 * The contact discovery controller. This build names no discovery service to ask (no setting
 * holds one), so no contact is found: the contact list shows no discovery mark.
 */
public class ContactDiscoveryController extends RCtrlBase<IRealCtrlObserver, IContactDiscoveryCtrlActions> implements IContactDiscoveryCtrlActions {

	@Override
	public IContactDiscoveryCtrlActions getEvents() {
		return this;
	}

	@Override
	public void shutDown() {
	}

	@Override
	public boolean isDiscoveryContact(int contactId) {
		return false;
	}
}
