/*
 * Declares what a call log controller offers its screens: reading the filtered list by position,
 * deleting by call status or by entry, marking missed calls read, and linking entries to contacts.
 * The linking methods come in pairs. A check method finds the candidate contacts, buddies or
 * Genband contacts for one entry, and the matching update method writes the choice back. In
 * LocalCommLogController the int results are the numbers of rows changed.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCommLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions of a call log controller. The list seen through getListSize and getCommLogItem is the
 * one of the current filter, newest first.
 */
public interface ICommLogCtrlEvents {
	CommLogDataObject getCommLogItem(int position);
	int getListSize();
	void deleteIncomingCallsLog();
	void deleteOutgoingCallsLog();
	void deleteMissedCallsLog();
	void deleteAllLog();
	void deleteLog(int id, String number, int contactId);
	/**
	 * In LocalCommLogController this returns how many entries were marked, and the missed call
	 * count is zero afterwards.
	 */
	int markAllRead();
	int updateContactNameById(String contactName, long contactId);
	int updateContactIdByPhoneNumberAndName(String contactName, String phoneNumber, long contactId);
	int getMissedCallCount();
	void createNewLog(ICommLog commLog);
	void reloadCommLogData();
	int updateNumberType(String number, int type);
	ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CommLogDataObject dataObject);
	int updateGenericList(ArrayList<ContactIDPhoneNumberPair> list, CommLogDataObject dataObject);
	List<GenbandContactDataObject> checkGenbandOnly(CommLogDataObject dataObject);
	int updateGenband(List<GenbandContactDataObject> genbandContacts, CommLogDataObject dataObject);
	ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CommLogDataObject dataObject);
	int updateXMPPBuddies(ArrayList<XmppBuddy> list, CommLogDataObject dataObject);
	/**
	 * A list position kept for a screen; the controller only stores it.
	 */
	void setPositionForScreen(int position);
	int getPositionForScreen();
	CommLogDataObject getCommLogDataObject();
	void setCommLogDataObject(CommLogDataObject commLogDataObject);
	String getNumberWithoutDomain(CommLogDataObject callLogEntry);
	String getNumberWithDomain(CommLogDataObject callLogEntry);
	void setCallLogFilterType(ECallLogFilterType callLogFilterType);
	ECallLogFilterType getCallLogFilterType();
	void refreshCallList();
	CommLogDataObject getLastMissedCall();
}
