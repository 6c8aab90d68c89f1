package com.lanvino.common.suainterface;

/**
 * The calls of the SIP stack.
 */
public interface ICallManager {
	boolean hangupAllCalls();
}
