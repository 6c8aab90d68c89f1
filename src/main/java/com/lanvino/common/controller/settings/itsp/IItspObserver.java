/*
 * Callback that an ITSP refresh calls when it ends, with its outcome.
 */
package com.lanvino.common.controller.settings.itsp;

public interface IItspObserver {
	void onItspResult(EItspResult result);
}
