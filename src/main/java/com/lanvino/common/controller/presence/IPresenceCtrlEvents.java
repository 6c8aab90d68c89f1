package com.lanvino.common.controller.presence;

/**
 * The presence controller relays the presence of remote parties; it takes no requests.
 */
public interface IPresenceCtrlEvents {
}
