/*
 * Declares no methods; observers get only what IRealCtrlObserver declares.
 */
package com.lanvino.common.controller.video;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IVideoCtrlObserver extends IRealCtrlObserver {
}
