/*
 * Declares reading and writing a user's BroadWorks services. There is a getter and a setter for
 * each of: BroadWorks Anywhere, three call forwarding kinds, do not disturb, remote office and
 * simultaneous ring. Anywhere locations can also be created, or deleted by id. Every setter, both
 * location calls and callEnterpriseNumber declare BroadWorksException. The getters and
 * reloadAllBroadWorksData declare none, so callers handle failure only on writes.
 */
package com.lanvino.voip.uicontroller.settings.bw;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;

/**
 * Actions of the BroadWorks service management UI controller: the user's BroadWorks services.
 */
public interface IBWServiceMgtUICtrlActions extends IUICtrlEvents {
	/**
	 * There is only one state, eDefault, so the screen state never varies.
	 */
	public enum EBWServiceMgtUIState implements IUIStateEnum {
		eDefault
	}

	void reloadAllBroadWorksData();

	BroadWorksAnywhere getBroadWorksAnywhere();

	void setBroadWorksAnywhere(BroadWorksAnywhere aBroadWorksAnywhere) throws BroadWorksException;

	/**
	 * Deletion takes only the location's id string, while creation takes a whole
	 * BroadWorksAnywhereLocation.
	 */
	void deleteBWBroadWorksAnywhereLocation(String aBroadWorksAnywhereLocationId) throws BroadWorksException;

	void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation aBroadWorksAnywhereLocation) throws BroadWorksException;

	CallForwardingAlways getCallForwardingAlways();

	void setCallForwardingAlways(CallForwardingAlways aCallForwardingAlways) throws BroadWorksException;

	CallForwardingBusy getCallForwardingBusy();

	void setCallForwardingBusy(CallForwardingBusy aCallForwardingBusy) throws BroadWorksException;

	CallForwardingNoAnswer getCallForwardingNoAnswer();

	void setCallForwardingNoAnswer(CallForwardingNoAnswer aCallForwardingNoAnswer) throws BroadWorksException;

	DoNotDisturb getDoNotDisturb();

	void setDoNotDisturb(DoNotDisturb aDoNotDisturb) throws BroadWorksException;

	RemoteOffice getRemoteOffice();

	void setRemoteOffice(RemoteOffice aRemoteOffice) throws BroadWorksException;

	SimultaneousRingPersonal getSimultaneousRingPersonal();

	void setSimultaneousRingPersonal(SimultaneousRingPersonal aSimultaneousRingPersonal) throws BroadWorksException;

	void callEnterpriseNumber(String aEnterpriseNumber) throws BroadWorksException;
}
