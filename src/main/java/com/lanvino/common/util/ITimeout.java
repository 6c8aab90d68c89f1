package com.lanvino.common.util;

/**
 * Told by TimeoutHandler when the timer of an item runs out.
 */
public interface ITimeout {
	void onTimeout(Object data);
}
