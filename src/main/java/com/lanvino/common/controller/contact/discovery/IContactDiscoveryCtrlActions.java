package com.lanvino.common.controller.contact.discovery;

/**
 * Which phone book contacts the contact discovery found to use the service too.
 */
public interface IContactDiscoveryCtrlActions {
	boolean isDiscoveryContact(int contactId);
}
