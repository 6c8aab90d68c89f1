/*
 * Gives the web pages a UI controller with no state of its own. It serves as its own events
 * interface and ignores both shutdown notices. When a page is removed, it finds the custom web
 * view in the screen's layout and stops its loading.
 */
package com.lanvino.voip.uicontroller.webview;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.ui.webview.WebView;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.customWebview.CustomWebViewScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;
import com.solmetro.gd.R;

/**
 * UI controller of the embedded web pages: stops a page that the user leaves.
 */
public class WebViewUICtrl extends SpecUICtrl<IWebViewUICtrlObserver, IWebViewUICtrlEvents, IWebViewUICtrlEvents.EWebViewUIState>
		implements IUIBaseType.WebViewUI, IWebViewUICtrlEvents {

	/**
	 * Neither the UI controller nor the real controller is stored, since no method here uses them.
	 */
	public WebViewUICtrl(UIController uiController, IRealCtrlBase<IControllerObserver, IController> ctrl) {
		super();
	}

	@Override
	public IWebViewUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrl) {
	}

	@Override
	public void removeWebView(MainActivity activity, CustomWebViewScreen screen) {
		// findViewById returns null when the layout has no view with this id, so stopLoading runs
		// only when the view is found.
		WebView webView = (WebView) screen.getScreenLayout().findViewById(R.id.custom_web_view);
		if (webView != null)
			webView.stopLoading();
	}
}
