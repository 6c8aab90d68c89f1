/*
 * Declares what call log screens ask of their UI controller: deleting and filtering entries,
 * reading them by list position, counting missed calls and matching an entry's number to local
 * contacts, directory contacts or XMPP buddies. A position and an entry can also be stored and
 * read back through the two set and get pairs.
 */
package com.lanvino.voip.uicontroller.commlog;

import java.util.ArrayList;
import java.util.List;

import com.lanvino.common.controller.commlog.CommLogDataObject;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCommLogController;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Events of the call log UI controller: the entry shown, list position and contact matching of log entries.
 */
public interface ICommLogUICtrlEvents extends IUICtrlEvents {
	public enum ECommLogUIState implements IUIStateEnum {
		eMainScreen
	}

	/**
	 * Clears every entry; the next three methods clear only incoming, outgoing or missed entries.
	 */
	void deleteAllLog();

	void deleteIncomingCallsLog();

	void deleteOutgoingCallsLog();

	void deleteMissedCallsLog();

	void deleteLog(int id, String number, int contactId);

	int markAllRead();

	CommLogDataObject getCommLogItem(int position);

	int getListSize();

	int updateContactNameById(String name, long contactId);

	int updateContactIdByPhoneNumberAndName(String phoneNumber, String name, long contactId);

	void refreshCallList();

	/**
	 * The filter type set here is what getCallLogFilterType returns; the observer has a matching
	 * onChangeCallLogFilterType callback.
	 */
	void setCallLogFilterType(LocalCommLogController.ECallLogFilterType type);

	LocalCommLogController.ECallLogFilterType getCallLogFilterType();

	void createNewLog(ICommLog currentLog);

	int updateNumberType(String number, int type);

	int getMissedCallCount();

	void setPositionForScreen(int position);

	int getPositionForScreen();

	CommLogDataObject getCommLogDataObject();

	void setCommLogDataObject(CommLogDataObject commLog);

	/**
	 * Each check method returns a list, and the update method right after it takes a list of that
	 * same type with an entry and returns an int.
	 */
	ArrayList<ContactIDPhoneNumberPair> checkGenericOnly(CommLogDataObject cLog);

	int updateGenericList(ArrayList<ContactIDPhoneNumberPair> list, CommLogDataObject cLog);

	List<GenbandContactDataObject> checkGenbandOnly(CommLogDataObject cLog);

	int updateGenband(List<GenbandContactDataObject> list, CommLogDataObject cLog);

	/**
	 * Both number getters take the same entry; by their names they differ only in whether the
	 * domain part is kept.
	 */
	String getNumberWithDomain(CommLogDataObject model);

	String getNumberWithoutDomain(CommLogDataObject model);

	ArrayList<XmppBuddy> checkXMPPBuddiesOnly(CommLogDataObject cLog);

	int updateXMPPBuddies(ArrayList<XmppBuddy> list, CommLogDataObject cLog);

	CommLogDataObject getLastMissedCall();
}
