package com.lanvino.common.uicf;

import android.content.Context;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;

/**
 * Root of the UI controllers, as the service hands it to the activities.
 */
public interface IUIControllerBase {
	Context getContext();
	void saveScreenState(ScreenKey key, ScreenState state);
	ScreenState restoreScreenState(ScreenKey key);
}
