/*
 * Looks up GUI keys by name, preference name or resource id.
 */
package com.lanvino.common.controller.settings.branding;

public interface IGuiKeyMap {
	IGuiKey getGuiKeyByName(String name);
	IGuiKey getGuiKeyByPrefName(String prefName);
	IGuiKey getGuiKey(int resId);
}
