/*
 * Pushes the IM button state to the home-screen widget as a broadcast. The constructor reads the
 * settings events, attaches itself as a settings observer and sends the start broadcast.
 * onSettingsChanged sends another broadcast when one of three IM settings changes, and
 * onUiCtrlShutDown detaches the observer. Every broadcast carries a flag worked out again from the
 * current settings.
 */
package com.lanvino.voip.uicontroller.widget;

import android.content.Intent;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.UIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.widget.SmartphoneAppWidgetProvider;

import java.util.Set;

/**
 * Keeps the home-screen widget in step with the settings: tells it that the service started and,
 * whenever the IM settings change, whether the IM button is shown.
 */
public class WidgetUICtrl extends SpecUICtrl<IUICtrlObserver, IUICtrlEvents, IUIStateEnum> implements ISettingsUiObserver, IUICtrlEvents {
	private UIController mUIController;
	private ISettingsUiCtrlActions mSettings;

	public WidgetUICtrl(UIController uiController, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		super();
		mUIController = uiController;
		// mSettings must be set before the sendToWidget call in the constructor, because that call
		// reads it.
		mSettings = mUIController.getSettingsUICBase().getUICtrlEvents();
		mUIController.getSettingsUICBase().getObservable().attachObserver(this);
		sendToWidget("ACTION_WIDGET_SMP_UPDATE_AT_START");
	}

	@Override
	public IUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Undoes the attach in the constructor; without it, settings changes would keep reaching
		// this controller after shutdown.
		mUIController.getSettingsUICBase().getObservable().detachObserver(this);
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
	}

	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		// Only the settings that sendToWidget reads cause a broadcast, and all other changes are
		// ignored.
		if (changedSettings.contains(ESetting.FeatureImps) || changedSettings.contains(ESetting.ImPresence)
				|| changedSettings.contains(ESetting.Sms))
			sendToWidget("ACTION_WIDGET_SMP_SETTINGS_CHANGED");
	}

	private void sendToWidget(String action) {
		// FeatureImps must be on, plus at least one of the other two. With FeatureImps true,
		// ImPresence false and Sms true the flag is true; with FeatureImps false it is false
		// whatever the others hold.
		boolean imps = mSettings.getBool(ESetting.FeatureImps)
				&& (mSettings.getBool(ESetting.ImPresence) || mSettings.getBool(ESetting.Sms));
		// The explicit intent targets SmartphoneAppWidgetProvider. The action tells it whether
		// this is the start update or a settings change.
		Intent intent = new Intent(mUIController.getContext(), SmartphoneAppWidgetProvider.class);
		intent.setAction(action);
		intent.putExtra("IMPSFeature", imps);
		mUIController.getContext().sendBroadcast(intent);
	}
}
