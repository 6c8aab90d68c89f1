/*
 * Declares the Bluetooth controller's observer, adding no callbacks beyond IRealCtrlObserver's.
 */
package com.lanvino.common.controller.bluetooth;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IBluetoothCtrlObserver extends IRealCtrlObserver {
}
