package com.lanvino.voip.uicontroller;

/**
 * Life-cycle state of the main activity as it reports it to the UI controller.
 */
public enum EActivityState {
	Created, Started, Running, Restarted, Paused, Stopped, Destroyed
}
