package com.lanvino.common.uicf;

/**
 * Marker of the state enums of the UI controllers.
 */
public interface IUIStateEnum {
}
