/*
 * GUI group key that exposes its member keys and nested subgroups.
 */
package com.lanvino.common.controller.settings.branding;

public interface IGuiGroupKey extends IGuiKey {
	IGuiKey[] getKeys();
	IGuiGroupKey[] getSubgroups();
}
