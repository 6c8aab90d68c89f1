package com.lanvino.common.uicf;

/**
 * Marker of the observers of a UI controller.
 */
public interface IUICtrlObserver {
}
