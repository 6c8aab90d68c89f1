package com.lanvino.voip.uicontroller.webview;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.customWebview.CustomWebViewScreen;

/**
 * Events of the web view UI controller.
 */
public interface IWebViewUICtrlEvents extends IUICtrlEvents {
	public enum EWebViewUIState implements IUIStateEnum {
	}

	/** The embedded page is left: its loading stops. */
	void removeWebView(MainActivity activity, CustomWebViewScreen screen);
}
