package com.lanvino.voip.uicontroller.contact.bw;

import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Events of the BroadWorks contact UI controller: the filtered directory list.
 */
public interface IBWContactUICtrlEvents extends IUICtrlEvents {
	public enum EBWContactUIState implements IUIStateEnum {
		eDefault
	}

	BWContactDataObject getContactItem(int number);

	int getListSize();

	void setSearchString(String aString);
}
