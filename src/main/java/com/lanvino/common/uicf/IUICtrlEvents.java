package com.lanvino.common.uicf;

/**
 * Marker of the events (actions) a UI controller offers to screens.
 */
public interface IUICtrlEvents {
}
