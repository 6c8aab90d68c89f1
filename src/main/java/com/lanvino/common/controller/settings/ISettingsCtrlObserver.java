package com.lanvino.common.controller.settings;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the settings controller; the sub-interfaces say which events it wants.
 */
public interface ISettingsCtrlObserver extends IRealCtrlObserver {
}
