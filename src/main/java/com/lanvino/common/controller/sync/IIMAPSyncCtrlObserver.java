/*
 * Declares no methods; observers get only what IRealCtrlObserver declares.
 */
package com.lanvino.common.controller.sync;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IIMAPSyncCtrlObserver extends IRealCtrlObserver
{
}
