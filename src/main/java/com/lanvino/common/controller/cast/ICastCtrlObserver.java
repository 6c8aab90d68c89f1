/*
 * Declares the cast controller's observer, adding no callbacks beyond IRealCtrlObserver's.
 */
package com.lanvino.common.controller.cast;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface ICastCtrlObserver extends IRealCtrlObserver {
}
