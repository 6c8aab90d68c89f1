package com.lanvino.common.uicf;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the UI controllers in the order they were added and the saved screen states, which
 * outlive the activities because the root lives in the service.
 */
public abstract class UIControllerBase implements IUIControllerBase, IRealCtrlObserver {
	private final ArrayList<SpecUICtrl<?, ?, ?>> mSpecUICtrls = new ArrayList<SpecUICtrl<?, ?, ?>>();
	private final HashMap<ScreenKey, ScreenState> mScreenStates = new HashMap<ScreenKey, ScreenState>();

	/**
	 * A controller's dependencies (mDependentUics) must have been added before it.
	 */
	public void addSpecificController(SpecUICtrl<?, ?, ?> uiCtrl) {
		if (uiCtrl.mDependentUics != null) {
			for (Class<?> dependency : uiCtrl.mDependentUics) {
				if (getSpecUICtrl(dependency) == null)
					Log.e("UIControllerBase", uiCtrl.getClass().getSimpleName() + " depends on missing " + dependency.getSimpleName());
			}
		}
		mSpecUICtrls.add(uiCtrl);
	}

	public SpecUICtrl<?, ?, ?> getSpecUICtrl(Class<?> uiCtrlClass) {
		for (SpecUICtrl<?, ?, ?> uiCtrl : mSpecUICtrls) {
			if (uiCtrlClass.isInstance(uiCtrl))
				return uiCtrl;
		}
		return null;
	}

	/**
	 * Shuts the UI controllers down in reverse order of adding.
	 */
	public void shutDownAll() {
		for (int i = mSpecUICtrls.size() - 1; i >= 0; i--)
			mSpecUICtrls.get(i).onUiCtrlShutDown();
		mSpecUICtrls.clear();
	}

	/**
	 * Forwards the real controller's shutdown to every UI controller.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void attachRToCobserver(IObservable observable) {
		observable.attachObserver(this);
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
		for (SpecUICtrl<?, ?, ?> uiCtrl : new ArrayList<SpecUICtrl<?, ?, ?>>(mSpecUICtrls))
			uiCtrl.onRCShuttingDown(ctrl);
	}

	@Override
	public void saveScreenState(ScreenKey key, ScreenState state) {
		mScreenStates.put(key, state);
	}

	@Override
	public ScreenState restoreScreenState(ScreenKey key) {
		ScreenState state = mScreenStates.get(key);
		return (state != null) ? state : new ScreenState();
	}
}
