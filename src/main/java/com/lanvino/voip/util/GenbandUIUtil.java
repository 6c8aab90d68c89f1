package com.lanvino.voip.util;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.List;

public class GenbandUIUtil {
	
	/**
	 * Method which decides if presence indicator needs to be shown next to the contact.
	 * 	Options and their effect:
	 *  - Genband disabled, null presence, or presence for non genband contact: show it, let the caller decide
	 *  - Genband personal address book contact: show it only for a buddy with known presence
	 *
	 * @param presence of contact which represents the indicator being shown on the ui
	 * @return true if presence indicator needs to be shown, false otherwise
	 */
	public static boolean showPresenceStatus(Presence presence)
	{
		// A null presence gives true and leaves the decision to the caller.
		if(presence == null)
		{
			return true;
		}
		// A missing controller is treated like Genband being disabled, so the indicator is shown.
		ISettingsUiCtrlActions settingsController = getSettingsController();
		IGenbandContactUICtrlEvents genbandController = getGenbandContactController();
		//if settings controller is not created or if genband is disabled, do nothing
		if(settingsController == null || genbandController == null || !settingsController.genbandEnabled())
		{
			return true;
		}
		List<GenbandContactDataObject> genbandContacts = genbandController.getContactByAddress(presence.getAddress(), presence.getAccountId());
		//no contacts for this presence, do nothing
		if(genbandContacts == null || genbandContacts.isEmpty())
		{
			return true;
		}
		// When several contacts share the address and account, only the first is checked.
		GenbandContactDataObject contact = genbandContacts.get(0);
		//no genband contact, do nothing
		if(contact == null || contact.getType() != GenbandContactDataObject.ContactType.ePab)
		{
			return true;
		}

		// A personal address book contact shows the indicator only if it is a buddy and its
		// presence is known.
		return contact.isBuddy() && contact.getPresence() != null;
	}
	
	/**
	 * Returns null until the service and its UI controller exist; callers treat null as "show".
	 */
	private static ISettingsUiCtrlActions getSettingsController() {
		if (BriaVoipService.Instance() != null)
		{
			IUIController uicontroller = BriaVoipService.Instance().GetUIController();
			if(uicontroller != null && uicontroller.getSettingsUICBase() != null)
			{
				return uicontroller.getSettingsUICBase().getUICtrlEvents();
			}
		}
		
		return null;
	}
	
	private static IGenbandContactUICtrlEvents getGenbandContactController() {
		if (BriaVoipService.Instance() != null)
		{
			IUIController uicontroller = BriaVoipService.Instance().GetUIController();
			if(uicontroller != null && uicontroller.getGenbandContactUICBase() != null)
			{
				return uicontroller.getGenbandContactUICBase().getUICtrlEvents();
			}
		}
		
		return null;
	}

}
