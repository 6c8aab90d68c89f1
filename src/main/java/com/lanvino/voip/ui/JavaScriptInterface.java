/*
 * Offers string and boolean methods for cookie storage, onboarding key-value data, page names,
 * toasts, connectivity and localized strings. Cookie, onboarding and page-name calls are delegated
 * to the provisioning events object reached through the voip service singleton. Toasts,
 * connectivity and localized strings are handled locally with the stored context. The two-argument
 * constructor restores a cookie string immediately when it is non-null. Every delegating call
 * needs the service instance and its controller to exist when it runs.
 */
package com.lanvino.voip.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.widget.Toast;

import com.lanvino.common.util.Utils;
import com.lanvino.voip.controller.service.BriaVoipService;

public class JavaScriptInterface {
	private Context context;

	public JavaScriptInterface(Context c, String data){
		context=c;
		if (data!=null){
			// Restoring here puts cookies back before any other method of this object can be
			// called. The boolean result is discarded.
			revertCookies(data);
		}
	}
	
	public JavaScriptInterface(Context c){ context=c; }
	

	/**
	 * @return All cookies
	 **/
	public String getSavedCookies(String arg){
		return BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().getSavedCookies();	
	}
	
	/**
	 * Save all cookies
	 **/
	public void saveAllCookies(String savedCookiesFilename){
		BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().saveAllCookies(savedCookiesFilename,context);
	}
	
	/**
	 * Put restored cookies back
	 **/
	public boolean revertCookies(String all_cookies){
		return BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().revertCookies(all_cookies,context);
	}
	
	/**
	 * Remove all cookies
	 **/
	public void removeAllCookies(){
		BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().removeAllCookies();
	}
	
	
	/**
	 * Save Parameter
	 **/
	public void saveParameter(String key, String value){
		// Key and value are trimmed before storage, so both must be non-null. getParameter trims
		// its key the same way, so lookups match.
		BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().saveCcsOnboardingData(key.trim(), 
				value.trim());
	}
	/**
	 * Read Parameter
	 */
	public String getParameter(String key){
		return BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().getCcsOnboardingData(key.trim());
	}
	
	/**
	 * Show message as a toast
	 */
	public void sendMessage(String message){
		if (message!=null){
			// Null messages are ignored; others are trimmed and shown briefly.
			CustomToast.makeCustText(context, message.trim(),Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Get onboarding URL
	 */
	public String getCcsOnboardingURL(){
		return BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().getCcsOnboardingURL();
	}
	
	/**
	 * Check if internet is available
	 */
	public boolean isInternetConnected(){
	    ConnectivityManager conMgr =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // This is null when there is no active network, which reports false just as a network that
	    // is not connected does.
	    NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
	    if ( netInfo != null && netInfo.isConnected() ) return true;
	    return false;
	}
	
	/**
	 * Get local connecting page name
	 */
	public String getLocalConnectingPageName(){
		return BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().getLocalConnectingPageName();
	}
	
	/**
	 * Get local failed to connect page name
	 */
	public String getLocalFailedToConnectPageName(){
		return BriaVoipService.Instance().GetController().getProvisioningCtrl().getEvents().getLocalFailedToConnectPageName();
	}
	/**
	 * Returns the localized resource string as plain text, or "" on failure.
	 */
	public String getLocalizedString(String resourceID) {
		String msg = "";
		try {
			// fromHtml turns any markup in the resource text into plain text. A RuntimeException
			// from the lookup or the conversion leaves the empty string.
			msg = Html.fromHtml(Utils.getResourceString(resourceID)).toString();
		} catch(RuntimeException e) {
		}
		return msg;
	}


}
