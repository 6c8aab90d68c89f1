package com.lanvino.common.controller;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the controller hub's lifetime.
 */
public interface IControllerObserver extends IRealCtrlObserver {
}
