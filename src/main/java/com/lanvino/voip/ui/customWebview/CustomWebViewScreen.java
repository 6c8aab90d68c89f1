/*
 * Shows a web page inside one of the app's screens and mirrors its loading on a progress bar. The
 * page is either the current call-management item's page or a URL and title passed in by the
 * caller. Both constructors fetch the UI controllers and bind the layout's web view to the service
 * controller. They then register this screen as its listener, set an embeddedbrowser cookie and
 * start the load. Web view callbacks drive the progress bar; when a page finishes, its URL and
 * title go to the call-management controller and, when the E911 feature is on, to the E911
 * controller. onStart reloads if the item's URL has changed, and Back unregisters the web view and
 * returns to the More screen.
 */
package com.lanvino.voip.ui.customWebview;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.ui.webview.IWebViewListener;
import com.lanvino.common.ui.webview.WebView;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.common.util.http.HttpAuthUtil;
import com.lanvino.common.util.http.HttpRequestParams;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.callmanagement.ICallManagementUICtrlActions;
import com.lanvino.voip.uicontroller.e911.IE911AddressManagementUICtrlActions;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.webview.IWebViewUICtrlEvents;
import com.solmetro.gd.R;

public class CustomWebViewScreen extends BaseScreen implements IWebViewListener {
    private static final String LOG_TAG = "CustomWebViewDetailsScreen";
    private MainActivity mMainActivity;
    private ISettingsUiCtrlActions mSettingsUiCtrl;
    private IProvisioningUiCtrlActions mProvisioningUiCtrl;
    /**
     * Set only when the E911 address feature setting is on at construction; otherwise it stays
     * null and onPageFinished skips it.
     */
    private IE911AddressManagementUICtrlActions mE911UICtrl;
    private ICallManagementUICtrlActions mCallManagementUICtrl;
    private IWebViewUICtrlEvents mWebViewUICtrl;

    private String mUrl = "";
    /**
     * True only for the item-based constructor, so a screen opened with an explicit URL is never
     * switched to the item's URL in onStart.
     */
    private boolean mUrlFromItem = false;

    private WebView mWebView;
    private ProgressBar mProgress;

    public CustomWebViewScreen(MainActivity activity) {
        super(activity);
        mMainActivity = activity;

        mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mProvisioningUiCtrl = mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();
        if (mSettingsUiCtrl.getBool(ESetting.FeatureRogersE911Address)) {
            mE911UICtrl = mMainActivity.getUIController().getE911AddressManagementUICBase().getUICtrlEvents();
        }
        mCallManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
        mWebViewUICtrl = mMainActivity.getUIController().getWebViewUICBase().getUICtrlEvents();

        // The item's URL is read once here; onStart compares it again each time the screen starts.
        mUrl = mCallManagementUICtrl.getCallManagementItem().getUrl();
        mUrlFromItem = true;

        mWebView = (WebView) this.getScreenLayout().findViewById(R.id.custom_web_view);
        mWebView.setController(BriaVoipService.Instance().GetController());

        // The item's name is looked up as a string resource name in the app package; getIdentifier
        // returns 0 when no such resource exists, so the title falls back to Unknown.
        int resourceId = mMainActivity.getResources().getIdentifier(
                mCallManagementUICtrl.getCallManagementItem().getName(),
                "string",
                mMainActivity.getPackageName());

        String title = "Unknown";
        if(resourceId != 0) {
            title = mMainActivity.getString(resourceId);
        }

        mWebView.setPageTitle(title);
        mWebView.setWebViewListener(this);
        // Set before refreshUrl so the cookie is already stored for this URL when the first
        // request goes out.
        CookieUtils.setCookie(mUrl, "embeddedbrowser=1");

        mProgress = (ProgressBar) this.getScreenLayout().findViewById(R.id.custom_webview_progressBar);

        // The load starts only after the listener and mProgress are set, so early progress
        // callbacks find the bar in place.
        mWebView.refreshUrl(mUrl);
    }

    /**
     * Variant for a caller-supplied URL and title; mUrlFromItem stays false, so onStart never
     * replaces this URL with the item's.
     */
    public CustomWebViewScreen(MainActivity activity, String url, String title) {
        super(activity);
        mMainActivity = activity;

        mSettingsUiCtrl = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
        mProvisioningUiCtrl = mMainActivity.getUIController().getProvisioningUICBase().getUICtrlEvents();
        if (mSettingsUiCtrl.getBool(ESetting.FeatureRogersE911Address)) {
            mE911UICtrl = mMainActivity.getUIController().getE911AddressManagementUICBase().getUICtrlEvents();
        }
        mCallManagementUICtrl = mMainActivity.getUIController().getCallManagementUICBase().getUICtrlEvents();
        mWebViewUICtrl = mMainActivity.getUIController().getWebViewUICBase().getUICtrlEvents();

        mUrl = url;

        mWebView = (WebView) this.getScreenLayout().findViewById(R.id.custom_web_view);
        mWebView.setController(BriaVoipService.Instance().GetController());

        mWebView.setPageTitle(title);
        mWebView.setWebViewListener(this);
        CookieUtils.setCookie(mUrl, "embeddedbrowser=1");

        mProgress = (ProgressBar) this.getScreenLayout().findViewById(R.id.custom_webview_progressBar);

        mWebView.refreshUrl(mUrl);
    }


    /**
     * Reloads whatever mUrl holds now; onStart calls it after updating mUrl.
     */
    public void refresh() {
        mWebView.refreshUrl(mUrl);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvino.voip.ui.base.BaseScreen#onStart()
     */
    @Override
    public void onStart() {
        // the screen is kept: another page chosen since it was last shown is loaded now
        CallManagementItem item = mCallManagementUICtrl.getCallManagementItem();
        if (mUrlFromItem && item != null && !mUrl.equals(item.getUrl())) {
            mUrl = item.getUrl();
            refresh();
        }
        // Resize mode lets the page shrink above the soft keyboard while this screen shows; onStop
        // sets a different mode when it leaves.
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.lanvino.voip.ui.base.BaseScreen#onStop()
     */
    @Override
    public void onStop() {
        getMainActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.lanvino.voip.ui.base.BaseScreen#onKeyDown(int,
     * android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        // BACK button
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Remove the WebView reference from the UI Controller
            mWebViewUICtrl.removeWebView(mMainActivity, this);
            // Returning true consumes Back after switching screens; every other key returns false
            // and is left to default handling.
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen, false);
            result = true;
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvino.common.ui.webview.IWebViewListener#onPageLoadProgress(int)
     */
    @Override
    public void onPageLoadProgress(int progress) {
        
        // Example: 45 shows the bar at 45, while 100 hides it; the value is stored in both cases.
        if (progress == 100) {
            mProgress.setVisibility(View.GONE);
        } else {
            mProgress.setVisibility(View.VISIBLE);
        }
        mProgress.setProgress(progress);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvino.common.ui.webview.IWebViewListener#onPageStarted(java.lang.String)
     */
    @Override
    public void onPageStarted(String url) {
        // Each new page resets the bar to 0 so progress left from the previous page is not shown.
        mProgress.setVisibility(View.VISIBLE);
        mProgress.setProgress(0);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvino.common.ui.webview.IWebViewListener#onPageFinished(java.lang.String, java.lang.String)
     */
    @Override
    public void onPageFinished(String url, String title) {
        mProgress.setVisibility(View.GONE);
        mProgress.setProgress(100);

        // The E911 controller is told only if it was created at construction, that is, if the
        // feature setting was on then.
        mCallManagementUICtrl.webViewFinishedLoading(url, title);

        if(mE911UICtrl != null) {
            mE911UICtrl.webViewFinishedLoading(url, title);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvino.common.ui.webview.IWebViewListener#onPageError()
     */
    @Override
    public boolean onPageError() {
        // An error ends the load in the UI like a finish, but no controller is notified and false
        // is returned to the web view.
        mProgress.setVisibility(View.GONE);
        mProgress.setProgress(100);

        return false;
    }

    @Override
    public void onRedirect(String url) {
        // No op 
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvino.voip.ui.base.BaseScreen#getLayoutResourceId()
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.custom_webview_details_screen;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvino.voip.ui.base.BaseScreen#getScreen()
     */
    @Override
    public EScreen getScreen() {
        return EScreen.CustomWebViewScreen;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanvino.voip.ui.base.BaseScreen#getScreenGroup()
     */
    @Override
    public EScreenGroup getScreenGroup() {
        return EScreenGroup.Settings;
    }

    @Override
    protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState) {

    }

    @Override
    protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState) {

    }


    /*
     * (non-Javadoc)
     * @see com.lanvino.common.ui.webview.IWebViewListener#handleHTTPAuth(java.lang.String)
     */
    @Override
    public HttpRequestParams handleHTTPAuth(String url) {
        HttpRequestParams httpRequestParams = null;
        // Auth parameters are built only when provisioning is logged in and the stored password is
        // non-empty; otherwise, or when building throws, null is returned.
        if (EProvisioningLoginState.LoggedIn == mProvisioningUiCtrl.getLoginState()) {
            // The POST target is the base URL setting joined to the path setting with no separator
            // added; for example, base A and path /p give A/p.
            String postAuthUrl = mSettingsUiCtrl.getStr(ESetting.CustomPostAuthBaseURL)
                    + mSettingsUiCtrl.getStr(ESetting.CustomPostAuthPathToPOST);
            String userName = mSettingsUiCtrl.getStr(ESetting.ProvisioningUsername);
            String password = mSettingsUiCtrl.getStr(ESetting.ProvisioningPassword);

            if (!TextUtils.isEmpty(password)) {
                try {
                    httpRequestParams = HttpAuthUtil.getRogersWebViewAuthParams(url, postAuthUrl, userName, password);
                } catch (Exception e) {
                    // The exception is logged and swallowed, so the caller gets null just as when
                    // no credentials exist.
                    Log.w(LOG_TAG, "Could not generate auth parameters for Rogers", e);
                }
            }
        }
        return httpRequestParams;
    }


    /*
     * (non-Javadoc)
     *
     * @see
     * com.lanvino.common.ui.webview.IWebViewListener#shouldOverrideUrlLoading(java
     * .lang.String)
     */
    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        return false;
    }

}
