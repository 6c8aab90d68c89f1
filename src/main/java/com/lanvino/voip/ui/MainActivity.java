/*
 * The main screen of a VoIP client. It takes its controllers from the running BriaVoipService and,
 * once set up, observes phone, buddy, settings, status-bar and (for a while) account events. It
 * routes each incoming intent (calls, notifications, widget shortcuts, search, provisioning links)
 * to screens shown through a ScreenManager. Lifecycle callbacks report the activity state, and
 * whether this instance is current, to the UI controller. Phone state changes swap the details
 * screen between idle, ringing, in-call and conference views and remember which screen to return
 * to. It also runs push registration, the trial-expiry and EULA gates, the proximity darkening
 * overlay, and status messages shown as toasts or dialogs.
 */
package com.lanvino.voip.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.commlog.local.LocalCommLogController.ECallLogFilterType;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.phone.BriaCallUriBundle;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.SipStackManager;
import com.lanvino.common.suainterface.SoundManager;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.CpcExceptionHandler;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.http.CookieUtils;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.contact.BWContactListScreen;
import com.lanvino.voip.ui.contact.BuddyListScreen;
import com.lanvino.voip.ui.contact.ContactBaseScreen;
import com.lanvino.voip.ui.contact.ContactScreen;
import com.lanvino.voip.ui.contact.GBAllContactListScreen;
import com.lanvino.voip.ui.contact.GBDirectoryContactListScreen;
import com.lanvino.voip.ui.contact.GBFriendsContactListScreen;
import com.lanvino.voip.ui.contact.LdapContactListScreen;
import com.lanvino.voip.ui.navigation.ENavigation;
import com.lanvino.voip.ui.navigation.NavigationScreen;
import com.lanvino.voip.ui.phone.CallEndHandler;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.billing.BillingUiNotificationObserver;
import com.lanvino.voip.uicontroller.billing.IBillingUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents.EContactFilterType;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.facebook.IFacebookUiCtrlEvents;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.provisioning.IProvisioningUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgCategory;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage.EStatusMsgType;
import com.lanvino.voip.uicontroller.tab.SimpleNotification;
import com.lanvino.voip.util.BriaSendLog;
import com.facebook.Session;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.UpdateManager;

/**
 * Registers itself as a settings, status-bar, phone and buddy observer in initialize() and
 * detaches from these in onDestroy(). It attaches as an accounts observer only while a call intent
 * waits for the primary account to register.
 */
public class MainActivity extends FragmentActivity implements View.OnTouchListener, IAccountsUiCtrlObserver, IBuddyUICtrlObserver, ILicenseUiCtrlObserver, IPhoneUIObserver, ISettingsUiObserver, IStBarUICtrlObserver, GDStateListener {
	/**
	 * Shared source of jitter for the GCM retry backoff, so the first wait falls between 2000 and
	 * 2999 ms.
	 */
	private static final Random random = new Random();
	
	/**
	 * Holds at most one status, URL-handler or notification dialog; a new one replaces the old
	 * after dismissal. AlertDialogBringToFront re-raises it on every resume.
	 */
	private Dialog									mAlertDialog;
	/**
	 * Non-null from creation until a button clears it or dismissGrabCallPrompt runs;
	 * displayGrabCallPrompt will not build a second prompt while this is set.
	 */
	private Dialog									mGrabCallPromptDialog;
	private IUIController							mUiController;
	private ScreenManager							mScreenManager;
	private ViewGroup								mMainLayout;
	private IUIBaseType.StatusBar					mStatusBarUICBase;

	private IController								mController;
	private ISettingsUiCtrlActions					mSettingsUICtrl;
	private IAccountsUiCtrlActions 					mAccountsUICtrl;
	private IProvisioningUiCtrlActions				mProvisioningUICtrl;
	private IImageUICtrlActions						mImageUiCtrl;
	private IFacebookUiCtrlEvents					mFacebookUiCtrl;
	private String 									mIntentAction;
	private BillingUiNotificationObserver 			mBillingUiNotificationObserver;
	
	/**
	 * The screen to go back to when the phone becomes idle, set from outside through
	 * setBaseScreenInCall and cleared when an incoming or ringing state begins.
	 */
	private BaseScreen								mBaseScreenInCall;
	/**
	 * The details screen that was showing when a call started, kept only if it was outside the
	 * Phone screen group; setScreenInIdleState restores it.
	 */
	private BaseScreen								mBaseScreenBeforeCall;
	
	/**
	 * Starts true; doNotCallMainActDestroyed clears it so onDestroy skips telling the tab
	 * controller that the main activity is gone.
	 */
	private boolean									mbCallMainActDestroyed = true;
	
	private static final String						LOG_TAG = "MainActivity";
	
	private BriaSendLog 							mBSL;
	private Dialog                              	mPushDialog;
	/**
	 * Set only by killActivityAndService; onDestroy then also kills the background service. The
	 * push-exit dialog finishes without setting it, so the service survives.
	 */
	private boolean									mKillServiceOnDestroy = false;
	
	private GoogleCloudMessaging 					gcm;
	private String 									regId;
    /**
     * Application context set in onCreate before any GCM helper runs; those helpers need it to
     * look up the package version.
     */
    private Context 								context;

	/**
	 * Lets this window appear over the lock screen and dismiss a non-secure keyguard. Used for
	 * incoming calls and undone by lockScreen when the phone goes idle.
	 */
	private void unlockScreen() {
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
	
	private void lockScreen() {
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
	
	/**
	 * Returns true only when Play Services reports SUCCESS. For user-recoverable codes it shows
	 * the library's error dialog (request code 9000); otherwise it just logs. Either way it
	 * returns false, and the caller then skips GCM registration.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	        	GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	        			9000).show();
	        } else {
	            Log.i(LOG_TAG, "This device is not supported.");
	        }
	        return false;
	    }
	    return true;
	}

	/**
	 * Asks the push controller for the stored registration ID tied to the app's current
	 * versionCode; onCreate treats an empty result as "not registered". Failing to find its own
	 * package is turned into an unchecked exception.
	 */
	private String getGcmRegistrationId() {
	    final PackageInfo pkgInfo;
	    try {
			pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	    return mUiController.getPushUICBase().getUICtrlEvents().getGcmRegistrationId(pkgInfo.versionCode);
	}

	/**
	 * Stores the ID in the field regId together with the current versionCode. Call it only after
	 * regId holds the new value.
	 */
	private void saveGcmRegistrationId() {
		final PackageInfo pkgInfo;
	    try {
			pkgInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	    mUiController.getPushUICBase().getUICtrlEvents()
	    	.saveGcmRegistrationId(regId, pkgInfo.versionCode);
	}

	/**
	 * Registers with GCM on a background thread in up to five tries and logs the final message on
	 * the main thread. It stops at once if the project ID setting is empty, and stops on the first
	 * non-empty registration ID, which it saves. Each IOException sleeps and then doubles the
	 * wait. With a start of 2500 ms the waits before tries two to five are 2500, 5000, 10000 and
	 * 20000 ms, and there is no sleep after the fifth failure.
	 */
	private void registerGcmInBackground() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			static final int MAX_ATTEMPTS = 5;
			static final int BACKOFF_MILLI_SECONDS = 2000;

			@Override
		    protected String doInBackground(Void... params) {
		        String msg = "";
		        // The jittered start is picked once per task. Only the doubling changes it between
		        // tries.
		        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
		            Log.d(LOG_TAG, "Attempt #" + i + " to register to GCM");
		            try {
		                if (gcm == null) {
		                    gcm = GoogleCloudMessaging.getInstance(context);
		                }
	                    // The sender ID is read again on every try, so a setting changed during
	                    // the retries takes effect on the next try.
	                    String pushMessageSender = mSettingsUICtrl.getStr(ESetting.PushGcmProjectId);
	                    if ( TextUtils.isEmpty(pushMessageSender) ) {
	                    	Log.e(LOG_TAG, "PushGcmProjectId is empty!");
	                    	break;
	                    }
	                    regId = gcm.register(pushMessageSender);
		                msg = "Device registered to GCM, registration ID=" + regId;
		                // An empty ID neither saves nor sleeps, so the loop goes straight to the
		                // next try.
		                if ( !regId.isEmpty() ) {
		                    saveGcmRegistrationId();
		                    break;
		                }
		            } catch (IOException e) {
		                Log.e(LOG_TAG, "Failed to register to GCM on attempt " + i, e);
		                msg = "Error :" + e.getMessage();
		                // No point waiting after the last allowed try; msg keeps the last error
		                // text for onPostExecute.
		                if (i == MAX_ATTEMPTS) {
		                    break;
		                }
		                try {
		                    Thread.sleep(backoff);
		                } catch (InterruptedException e1) {
		                    // Restores the interrupt flag instead of swallowing it; the loop still
		                    // goes on to the next try.
		                    Thread.currentThread().interrupt();
		                }
		                backoff *= 2;
		            }
		        }
		        return msg;
		    }

		    @Override
		    protected void onPostExecute(String msg) {
		        Log.d(LOG_TAG, msg);
		    }
		};
		// The three nulls fill the varargs parameter, which doInBackground ignores.
		task.execute(null, null, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before setContentView, which comes later in this
		// method.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Utilities and localized strings are set up first because the logging and setting reads
		// below rely on them.
		UtilsController.init(getApplicationContext(), false);
		LocalString.setContext(getApplicationContext());
		if(Utils.isGoodDynamicsBuild()) {
			GDAndroid.getInstance().activityInit(this);
		}
		Intent intent = getIntent();
		String intentSource = intent.getStringExtra("EXTRA_INTENT_SOURCE");
		Log.d(LOG_TAG, "MainActivity::onCreate(), " + "intent=" + intent
				+ " intentSource=" + intentSource
				+ " intentFlags=" + Integer.toHexString(getIntent().getFlags())
				+ " ; intentAction==" + intent.getAction());

		BriaVoipService service = BriaVoipService.Instance();
		// Without the service there are no controllers to bind to, so the launch intent is
		// forwarded to the splash activity and this instance finishes. When finish() is called
		// inside onCreate, the platform goes straight to onDestroy, which is why onDestroy checks
		// mUiController for null.
		if (service == null) {
			Log.e(LOG_TAG, "MainActivity::onCreate() called when BriaVoipService is not initialized, calling MainActivity::finish() #0");
			Intent newIntent = propagateIntentToSplashActivity(intent);
			Log.d(LOG_TAG, "intent to be propagated=" + newIntent);
			startActivity(newIntent);
			finish();
			return;
		}
		// The cookie managers are created before any controller work that might make HTTP or
		// WebView requests.
		CookieSyncManager.createInstance(getApplicationContext());
		CookieUtils.createCookieManager(getApplicationContext());

		mUiController = service.GetUIController();
		mController = service.GetController();
		mSettingsUICtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
		mAccountsUICtrl = mUiController.getAccountsUICBase().getUICtrlEvents();
		mProvisioningUICtrl = mUiController.getProvisioningUICBase().getUICtrlEvents();
		mImageUiCtrl = mUiController.getImageUICBase().getUICtrlEvents();
		mFacebookUiCtrl = mUiController.getFacebookUICBase().getUICtrlEvents();
		// The state becomes Created, but the activity reference stays null until onStart or
		// onResume publishes this instance as the current main activity.
		mUiController.setMainActivityState(EActivityState.Created);
		mUiController.setMainActivity(null);
		// Must come before getGcmRegistrationId, which reads this field.
		context = getApplicationContext();
	    // Check device for Play Services APK. If check succeeds, proceed with
	    //  GCM registration.
		if (mSettingsUICtrl.getBool(ESetting.FeaturePush) && 
			checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regId = getGcmRegistrationId();
			// A blank stored ID (nothing saved, or saved for another versionCode) starts
			// background registration; otherwise the saved one is reused.
			if (regId.isEmpty()) {
				registerGcmInBackground();
	        }
			else {
				Log.d(LOG_TAG, "GCM registration ID: " + regId);
			}
		}
		// true forces a contact refresh on first creation even when the system contact order
		// matches the stored one.
		initDeviceContactOrder(true);
		// The layout is chosen by whether the feature setting puts tabs at the bottom.
		int contentView = mSettingsUICtrl.getBool(ESetting.FeatureTabsOnBottom) ? 
				R.layout.main_activity_new : R.layout.main_activity_new_tabs_top;
		mMainLayout = (ViewGroup) View.inflate(this, contentView, null);
		setContentView(mMainLayout);
		// The ScreenManager needs the content view in place, so it is built after setContentView
		// and before initialize(), which already shows screens.
		mScreenManager = new ScreenManager(this);
		mScreenManager.onActivityCreated();
		mDarkeningView = findViewById(R.id.vDarkeningOverlayView);
		// Being clickable lets the overlay take touches while visible, so nothing underneath
		// responds during proximity darkening.
		mDarkeningView.setClickable(true);
		initialize(mUiController);
		// Checked after initialize() so the data-leakage policy overrides the social sharing
		// setting on every creation.
		if(Utils.isGoodDynamicsBuild() && MdmUtils.isDataLeakagePolicyEnforced()) {
			mSettingsUICtrl.set(ESetting.FeatureSocialMediaShare, false);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(LOG_TAG, "onStart()");
		mUiController.setMainActivityState(EActivityState.Started);
		// From here until onPause this instance is the one the UI controller hands out as the main
		// activity.
		mUiController.setMainActivity(this);
		mScreenManager.onActivityStarted();
		// The provisioning dialog manager exists here because initialize() creates it before any
		// early return.
		mProvisioningDialogMgr.onMainActStart();
			
		// _onIntent records only INTENT_ACTION_INCOMING_CALL. It is used once here to show the
		// window over the lock screen, then cleared so a later restart does not unlock again.
		if(null != mIntentAction && !mIntentAction.isEmpty()) {
			Log.d(LOG_TAG, "mIntentAction: " + mIntentAction);
			
			if("INTENT_ACTION_INCOMING_CALL".equals(mIntentAction)) {
				unlockScreen();
			}
			
			mIntentAction = null;
		}

		// The clipboard is restricted while the activity is started and released again in onStop.
		MdmUtils.restrictClipboard();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d(LOG_TAG, "onResume()");
		mUiController.setMainActivityState(EActivityState.Running);
		mUiController.setMainActivity(this);
		// false refreshes contacts only if the system contact order changed while the app was
		// away.
		initDeviceContactOrder(false);
		
		// May show the prompt to move a running native call to VoIP; it returns early unless every
		// condition holds.
		displayGrabCallPrompt();
		AlertDialogBringToFront();
		mUiController.apkGoesToForeground();
		getUIController().getPhoneUICBase().getUICtrlEvents().regeventLogout();
		
		// When HockeyApp is enabled and crash traces are stored, the listener returning true makes
		// the crash manager upload them without asking.
		if ( mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp) ) {
			WeakReference<Context> weakReference = new WeakReference<Context>(getApplicationContext());
			if (null != weakReference) {
				if ( CrashManager.hasStackTraces(weakReference) > 0) {
						CrashManager.execute(this, new CrashManagerListener() {
	
						@Override
						public boolean shouldAutoUploadCrashes() {
							Log.d(LOG_TAG, "shouldAutoUploadCrashes() called");
							return true;
						}	
					} );
				}	
			}
		}
		
		// The login options dialog appears only when both settings allow it and the EULA is
		// accepted or the license is a trial. An existing dialog instance is shown again instead
		// of building a new one; onPause dismisses it, so it comes back on every resume while the
		// settings stay on.
		if (
			mSettingsUICtrl.getBool(ESetting.FeatureProvisioningLoginOptions)
			&& mSettingsUICtrl.getBool(ESetting.ShowProvisioningLoginOptionsDialog)
			&& (mSettingsUICtrl.getBool(ESetting.EulaAccepted)
					|| LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial
				)
			&& (mProvisioningDialogMgr != null)
			) {
			
			// When full provisioning is off, a provisioning login is started before the options
			// dialog appears.
			if(!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning))
				mProvisioningDialogMgr.doProvisioningLogin();
			if (mProvisioningDialogMgr.getProvisioningLoginOptionsDialog() == null)
				mProvisioningDialogMgr.showProvisioningLoginOptionsDialog();
			else
				mProvisioningDialogMgr.getProvisioningLoginOptionsDialog().show();				
		}
		// A notification the controller held back while the activity was not visible is shown now,
		// with id 0.
		SimpleNotification notReq = mUiController.getNotificationsToShow();
		if (notReq != null) {
			mUiController.showNotification(0, notReq);
		}
		if( mSettingsUICtrl.getBool(ESetting.FeaturePush) ){
			checkPlayServices();
		}
		
		// After 300 ms, if the details screen is an IM conversation, the last IM session is marked
		// as read. Any exception, such as no details screen yet, is only logged.
		Threading.executeOnMainThreadDelayed(new Runnable(){
			@Override
			public void run() {
				try {
					BaseScreen activeContainer = mScreenManager.getScreen(EScreenContainer.DetailsScreen);
					if (activeContainer.getScreen() == EScreen.ImConversationScreen){
						ImSession currSession = mUiController.getImUICBase().getUICtrlEvents().getLastIMSession();	
						mUiController.getImUICBase().getUICtrlEvents().markImSessionAsRead( currSession );
					}							
		 		} catch (Exception e) {
		 			Log.e(LOG_TAG, "onResume error - mark im session as read error");
				}
			}}, 300);
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		Log.d(LOG_TAG, "onRestart()");
		mUiController.setMainActivityState(EActivityState.Restarted);
		mUiController.setMainActivity(this);
	}

	@Override
	protected void onPause() {
		Log.d(LOG_TAG, "onPause()");
		// Reported with false here and with true in onDestroy.
		mUiController.apkGoesToBackground(false);
		mUiController.setMainActivityState(EActivityState.Paused);
		mUiController.setMainActivity(null);
		
		// mBSL exists only after a crash-log upload or a send-log status message created one.
		if(mBSL != null){
			mBSL.activityPaused();
		}
		
		super.onPause();
	
		if(mSettingsUICtrl != null) { 
			boolean hockeyAppEnabled = mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp);
			boolean isTrial = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;
			// Mirrors the registration in initialize(), which also requires the app not to be an
			// Eclipse build.
			if (hockeyAppEnabled && isTrial ) 
				UpdateManager.unregister();
		}
		// The login options dialog is dismissed on every pause; onResume shows it again if its
		// settings still call for it.
		if(null != mProvisioningDialogMgr) {
			if(null != mProvisioningDialogMgr.getProvisioningLoginOptionsDialog())
				mProvisioningDialogMgr.getProvisioningLoginOptionsDialog().dismiss();
		}
	}

	@Override
	protected void onStop() {
		Log.d(LOG_TAG, "onStop()");
		mUiController.setMainActivityState(EActivityState.Stopped);
		mUiController.setMainActivity(null);
		mScreenManager.onActivityStopped();
		// The SMS sync controller is told about the stop only when that controller exists.
		if( getUIController() != null && getUIController().getSmsSyncUICBase() != null ){
		    getUIController().getSmsSyncUICBase().getUICtrlEvents().onMainActStopped();
		}
		
		// If the account-template skip flag was raised, the pushed details screen is popped and
		// the flag reset, so the next start does not show it.
		if(getUIController().getMoreTabUICBase().getUICtrlEvents().getSkipAccTemplateScreen()){
			getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			getUIController().getMoreTabUICBase().getUICtrlEvents().setSkipAccTemplateScreen(false);
		}	
		
		if(mBSL != null){
			mBSL.activityStopped();
		}
		MdmUtils.unrestrictClipboard();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy()");
		
		// Null only when onCreate forwarded to the splash activity and finished before binding;
		// then nothing was set up and only super runs.
		if (mUiController != null){

			mUiController.apkGoesToBackground(true);
			mUiController.setMainActivityState(EActivityState.Destroyed);
			mUiController.setMainActivity(null);
			
			// Observers are detached so the long-lived controllers stop calling into this
			// destroyed activity.
			mUiController.getPhoneUICBase().getObservable().detachObserver(this);
			mUiController.getBuddyUICBase().getObservable().detachObserver(this);
			mSettingsUICtrl.detachObserver(this);
				
			if(BillingUtils.isBillingAvailable()){
				mUiController.getBillingUICBase().getObservable().detachObserver( mBillingUiNotificationObserver );
				mBillingUiNotificationObserver.destroy();
			}
			if (null != mStatusBarUICBase) {
				mStatusBarUICBase.getObservable().detachObserver(this);
			}
			mScreenManager.onActivityDestroyed();
			if (null != mProvisioningDialogMgr) {
				mProvisioningDialogMgr.destroy();
			}
			
			// Skipped when doNotCallMainActDestroyed() cleared the flag beforehand.
			if(mbCallMainActDestroyed) {
				mUiController.getTabUICBase().getUICtrlEvents().mainActDestroyed();
			}
			
			// Only the exit paths that call killActivityAndService set this; the service is looked
			// up again because it may already be gone.
			if (mKillServiceOnDestroy) {
				Log.d(LOG_TAG, "onDestroy() - killing service!");
				if( null != BriaVoipService.Instance()) {
					BriaVoipService.Instance().killService();
				}
			}
		}

		super.onDestroy();
	}

	/**
	 * Remembered so onKeyDown can close this menu on a held MENU key on older platforms.
	 */
	private Menu					lastOptionsMenu	= null;

	/**
	 * Rebuilds the menu on every preparation: an optional sign-out item, the exit item, then
	 * whatever the current screens add through the ScreenManager.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		lastOptionsMenu = menu;

		menu.clear();

		if( mUiController.getSettingsUICBase().getUICtrlEvents().
			getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu) ) {
			MenuItem logOutItem = menu.add(
					Menu.NONE,
					R.id.miSignOut,
					Menu.NONE,
					LocalString.getStr(R.string.tLogoutButton));
			logOutItem.setIcon(R.drawable.ic_menu_signout);		
		}
		menu.add(Menu.NONE, R.id.miExit, Menu.CATEGORY_SECONDARY, LocalString.getStr(R.string.tExitMenuItem)).setIcon(
			R.drawable.menu_close_clear_cancel);

		mScreenManager.onPrepareOptionsMenu(menu);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Exit, sign-out and re-initialize are handled here and return false. Any other item goes to
	 * the ScreenManager, whose answer is returned.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.miReInitialize) {
			Log.i(LOG_TAG, "ReInitializing");
			mAccountsUICtrl.reInit();
			return false;
		} else if (item.getItemId() == R.id.miExit) {
			Log.i(LOG_TAG, "Exiting");
			// If push is on, a push server URL is set and at least one SIP account has push
			// enabled, the user is asked first; quitting from that dialog keeps the service
			// running for push. Otherwise the activity and service both end.
			if(mSettingsUICtrl.getBool(ESetting.FeaturePush)
					&& !TextUtils.isEmpty(mSettingsUICtrl.getStr(ESetting.PushServerUrl))
				 && mAccountsUICtrl.getEnabledPushAccounts(EAccountType.Sip).size() > 0) {
				showPushDialog();
			}
			else {
				killActivityAndService();
			}
			return false;
		} else if (item.getItemId() == R.id.miSignOut) {
			Log.i(LOG_TAG, "Signing out");
			ISettingsUiCtrlActions settingsCtrl = getUIController().getSettingsUICBase().getUICtrlEvents();

			// A one-time provisioning setup turns full provisioning back on at sign-out, so the
			// next start asks for provisioning login again.
			if (settingsCtrl.getBool(ESetting.FeatureProvisioningOnce)){
				settingsCtrl.set(ESetting.FeatureProvisioning, true);
			}
			if (settingsCtrl.getBool(ESetting.FeatureProvisioning)) {
				
				if( settingsCtrl.getBool(ESetting.FeatureClearPasswordOnProvLogout) ){
					// The password is blanked inside a settings transaction, which applies the
					// change on commitUpdates().
					SettingsCtrl.SettingsUpdateTransaction p = settingsCtrl.startUpdateTransaction();
					p.set(ESetting.ProvisioningPassword, "");//clear password on setting ctrl
					p.commitUpdates();
				}
				getUIController().getProvisioningUICBase().getUICtrlEvents().logOut();
			}
			return false;
		}

		return mScreenManager.onOptionsItemSelected(item);
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		super.onOptionsMenuClosed(menu);
	}

	public IUIController getUIController() {
		return mUiController;
	}

	public ViewGroup getMainLayout() {
		return mMainLayout;
	}

	public ScreenManager getScreenManager() {
		return mScreenManager;
	}

	/**
	 * Created at the start of initialize() before any early return, so later lifecycle methods can
	 * use it; onDestroy still checks it for null.
	 */
	private ProvisioningDialogMgr	mProvisioningDialogMgr;

	/**
	 * Sets up observers, licensing screens, the EULA and provisioning flow, billing and update
	 * checks, then handles the launching intent. If a trial license has expired, it shows a
	 * blocking dialog whose OK ends the app and returns before any observer is attached.
	 */
	private void initialize(IUIController ui) {
		Log.i(LOG_TAG, "entering MainAct::initialize(), this = " + this);
		
		mProvisioningDialogMgr = new ProvisioningDialogMgr(this);
		boolean skipInit = false;

		// Only trial builds are checked, and two named brands are exempt. An exception while
		// checking is logged and setup continues as if the trial were valid.
		if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial
			&& !Utils.getBrandName().equalsIgnoreCase("USArmy")
			&& !Utils.getBrandName().equalsIgnoreCase("Cricket")) {
			try {
				if (LicenseUtil.isTrialExpired(mSettingsUICtrl.getStr(ESetting.TrialDays))) {
					skipInit = true;
					String title = LocalString.getStr(R.string.tMainActivityLicenceExpired);
					String msg = LocalString.getStr(R.string.tMainActivityTrialExpired);
					new AlertDialog.Builder(this)
						.setTitle(title)
						.setMessage(String.format(msg, Utils.getVendorName()))
						.setCancelable(false)
						.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								Log.i(LOG_TAG, "Exiting");
								killActivityAndService();
							}
						})
						.setIcon(R.drawable.icon)
						.show();
				}
			}
			catch (Exception e) {
				Log.e(LOG_TAG, "Exception", e);
			}
		}

		if( skipInit ){
			Log.d(LOG_TAG, "MainAct::initialize() f-on is left because license is expired");
			return;
		}

		// Only these three setting groups reach onSettingsChanged.
		mSettingsUICtrl.attachObserver(this, ESettingGroup.MessagingSettings, ESettingGroup.ColorSettings, ESettingGroup.OtherSettings);
		mStatusBarUICBase = getUIController().getStatusBarUICBase();
		mStatusBarUICBase.getObservable().attachObserver(this);
		getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		getUIController().getBuddyUICBase().getObservable().attachObserver(this);

		boolean isProvisioningSupported = mSettingsUICtrl.getBool(ESetting.FeatureProvisioning);
		// With provisioning on, the base license is not checked at all and the app counts as
		// licensed.
		boolean isLicensed = isProvisioningSupported ? true : getUIController().getLicenseUICBase().getUICtrlEvents().isLicensed(ELicenseType.eBaseLicense);

		if (isLicensed
			|| isProvisioningSupported) {
			
			// Without provisioning and with no accounts configured, the user is sent to the
			// accounts screen to add one.
			if(!isProvisioningSupported && mAccountsUICtrl.getAccountsSize() == 0){
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AccountsMoreScreen2);
			}
			

			// The crash report is sent through BriaSendLog only when HockeyApp is off, since
			// HockeyApp uploads its own traces in onResume.
			if (!mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp) && CpcExceptionHandler.checkIfCrashedAndResetStatus()) {
				mUiController.getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_Application_Crash);
				
				IUIController uiController = getUIController();
				IStBarUICtrlEvents stBarUICEvents = mStatusBarUICBase.getUICtrlEvents();
				mBSL = new BriaSendLog(this, uiController, stBarUICEvents, true);
				mBSL.uploadFile();
			}
		} 
		else {
			
			// Unlicensed: the More screen is shown, then the license screen is pushed on top for
			// the one base license type that uses it.
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.MainMoreScreen);

			if(LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eCounterpath){
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.LicenseMoreScreen);
			}	
		}

		// When EulaShowAfterLogin is false, the EULA dialog runs first and provisioning login
		// follows acceptance. When it is true, provisioning login starts directly.
		boolean isEulaConfirmed = mSettingsUICtrl.getBool(ESetting.EulaShowAfterLogin); 
		// if not confirmed , show dialog and after approval, provisioningLogin
		if (!isEulaConfirmed)
			showEulaDialog(true);
		else
			_doProvisLogin();

		// The billing observer is created, attached and asked to show its notification only when
		// billing is available; onDestroy detaches it under the same check.
		if (BillingUtils.isBillingAvailable()) {
			IBillingUiCtrlActions billingUICEvents = getUIController().getBillingUICBase().getUICtrlEvents();
			mBillingUiNotificationObserver = new BillingUiNotificationObserver(billingUICEvents, this);
			getUIController().getBillingUICBase().getObservable().attachObserver( mBillingUiNotificationObserver );
			mBillingUiNotificationObserver.showNotification(); 
		}
		// The launching intent is handled last, after observers and the provisioning manager
		// exist.
		_onIntent(getIntent());
		
		boolean hockeyAppEnabled = mSettingsUICtrl.getBool(ESetting.FeatureHockeyApp);
		String hockeyAppPublicId = mSettingsUICtrl.getStr(ESetting.HockeyAppPublicId);
		boolean isTrial = LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial;
		boolean isEclipse = Utils.isEclipse();
		// In-app update checks are registered only for trial, non-Eclipse builds with HockeyApp
		// enabled; onPause unregisters under a looser check.
		if (hockeyAppEnabled && isTrial && !isEclipse)
			UpdateManager.register(this, hockeyAppPublicId);
		
		Log.i(LOG_TAG, "exiting MainAct::initialize(), this = " + this);
	}

	/**
	 * Builds the intent to relaunch through the splash activity. Call, dial and view intents keep
	 * their action and data, with CALL_PRIVILEGED turned into CALL and a source tag added. The
	 * five widget actions keep only the action. Anything else becomes a bare launch of the splash
	 * screen.
	 */
	private Intent propagateIntentToSplashActivity(Intent intent) {
		String action = intent.getAction();
		Log.i(LOG_TAG, "propagateIntentToSplashActivity called; intent=" + intent);
		final Intent newIntent = new Intent(this, SplashScreenActivity.class);
		if (Intent.ACTION_CALL.equals(action)
		|| Intent.ACTION_CALL_PRIVILEGED.equals(action)
		|| Intent.ACTION_DIAL.equals(action)
		|| Intent.ACTION_VIEW.equals(action)) {
			newIntent.setAction(action);
			newIntent.setData(intent.getData());
			if (Intent.ACTION_CALL_PRIVILEGED.equals(action))
			newIntent.setAction(Intent.ACTION_CALL);

			String srcInfo = "MainActivity#1 "+"intSrcThis="+this;
			newIntent.putExtra("EXTRA_INTENT_SOURCE", srcInfo);
		}
		else if( "ACTION_WIDGET_SMP_PHONE".equals(action)  ||
				"ACTION_WIDGET_SMP_CONTACTS".equals(action) ||
				"ACTION_WIDGET_SMP_CALL_LOG".equals(action) ||
				"ACTION_WIDGET_SMP_IM".equals(action) ||
				"ACTION_WIDGET_SMP_SETTINGS".equals(action)
				){
			newIntent.setAction(action);
		}
		Log.i(LOG_TAG, "leaving propagateIntentToSplashActivity method intent=" + newIntent);
		return newIntent;
	}

	/**
	 * Written on the caller's thread, so onKeyDown sees the new state before the posted view
	 * change runs.
	 */
	private boolean					mIsScreenDarkened;
	private View					mDarkeningView;

	public void darkenWholeScreen(boolean isDisabled) {
		Log.i(LOG_TAG, isDisabled ? "Proximity - screen disabling" : "Proximity - screen enabling");
		mIsScreenDarkened = isDisabled;
		// The overlay covers the screen and takes its touches; the proximity timer calls this
		// off the main thread, hence the post.
		mDarkeningView.post(new Runnable() {
			@Override
			public void run() {
				mDarkeningView.setVisibility(mIsScreenDarkened ? View.VISIBLE : View.GONE);
			}
		});
	}

	public boolean isWholeScreenDarkened() {
		return mIsScreenDarkened;
	}

	/**
	 * Does nothing when the ScreenManager or navigation screen does not exist yet. The cast
	 * assumes the navigation container always holds a NavigationScreen.
	 */
	public void setSelectedTab(ENavigation navTab) {
		if (mScreenManager != null) {
			BaseScreen navScreen = mScreenManager.getScreen(EScreenContainer.NavigationScreen);
			if (navScreen != null) {
				((NavigationScreen) navScreen).setSelectedTab(navTab);
			}
		}
	}

	/**
	 * A call intent waiting for the primary account to register. It is guarded by mActionCallLock
	 * because onAccountStatusChanged and the timeout task both read and clear it.
	 */
	private Intent	mActionCall = null;
	private final Object mActionCallLock = new Object();

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(LOG_TAG, "MainActivity::onNewIntent() called; intent=" + intent);
		super.onNewIntent(intent);

		// A running instance receives later intents here instead of through onCreate, and they go
		// through the same dispatcher.
		_onIntent(intent);
	}

	/**
	 * Starts a call from a call-type intent. With callNative true, or when the number is an
	 * emergency number, the number goes to the native dialer and this activity finishes. Otherwise
	 * it calls over VoIP on a registered primary account, queues the intent until registration, or
	 * opens the idle phone screen. An intent without a usable number is logged and dropped.
	 */
	private void proceedToCall(Intent intent, boolean callNative) {
		Log.i(LOG_TAG, "MainAct::proceedToCall(): Got a native directed call");
		setSelectedTab(ENavigation.Phone);
		
		BriaCallUriBundle briaCallUriBundle;
		try{
			briaCallUriBundle = new BriaCallUriBundle(intent);
			// An empty clean number is raised as an exception so that it and parse failures share
			// the same log-and-return path.
			if (TextUtils.isEmpty( briaCallUriBundle.getCleanNumber() ))
				throw new Exception("Number missing!");
		} catch (Exception e) {
			Log.w(LOG_TAG, "Error creating BriaCallUriBundle | ", e);
			return;
		}
		String action = intent.getAction();
		String num = briaCallUriBundle.getCleanNumber();
		String acct = briaCallUriBundle.getAccount();
		String display= briaCallUriBundle.getDisplayName();
		boolean dial = briaCallUriBundle.getDial();
		Log.i(LOG_TAG, "proceedToCall() : Number is " + num);
		List<String> emergencyNumbersList = null;
		boolean isEmergencyNumber = false;
		if (mSettingsUICtrl != null) {
			emergencyNumbersList = mSettingsUICtrl.getList(ESetting.EmergencyNumbers, String.class);
			
		}
		// With settings available, a number counts as an emergency number only when filtering is
		// enabled and it is in the configured list. Without settings, the list stays null and only
		// Validator decides.
		if (mSettingsUICtrl != null) {
			isEmergencyNumber = (mSettingsUICtrl.getBool(ESetting.EmergencyNumbersFiltering)
											&& Validator.isEmergencyNumber( emergencyNumbersList, num )
											);
		
			
		}
		else {
			isEmergencyNumber = Validator.isEmergencyNumber( emergencyNumbersList, num );
		}
		if (!isEmergencyNumber && !callNative) {

			Account primAccount = mAccountsUICtrl.getPrimaryAccount();
			if (dial && primAccount != null
				&& primAccount.getAccountStatus().isRegistered()) {
				// Without an account in the URI, "" is passed so the phone controller picks the
				// account. A failed call is reported as a phone-category status message built from
				// the controller's last error.
				if (acct == null) {
					if (!getUIController().getPhoneUICBase().getUICtrlEvents().call(num, "", display)) {
						BriaError error = getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
						StatusMessage msg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
						getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
					}

				}
				else {
					if (!getUIController().getPhoneUICBase().getUICtrlEvents().call(num, acct, display)) {
						BriaError error = getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
						StatusMessage msg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
						getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
					}
				}

			}
			else if (dial && primAccount != null
					&& !primAccount.getAccountStatus().isRegistered()) {
				Log.w(LOG_TAG, "proceedToCall,  " + action + ", primAccount is not registered. It is in state " + primAccount.getAccountStatus());
				
				synchronized (mActionCallLock) {
					// Drop the pending call if the account does not register in time
					if (mClearCallIntentHandler != null) {
						mHandler.removeCallbacks(mClearCallIntentHandler);
					}
					mClearCallIntentHandler = new ClearCallIntentHandler();
					mHandler.postDelayed(mClearCallIntentHandler, 5000);

					//Subscribe to get the event that the account has been registered
					mActionCall = intent;
					Log.d(LOG_TAG, "Subscribing to listen the account status change");
					// onAccountStatusChanged places the call on registration and detaches this
					// observer. The timeout does not detach it.
					getUIController().getAccountsUICBase().getObservable().attachObserver(this);
				}
			}
			else {
				// Reached when the intent does not ask to dial, or when there is no primary
				// account: the idle phone screen opens with a ScreenKey that carries the number.
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenKey(EScreen.IdlePhoneScreen.getScreenID(), num), false);
				setSelectedTab(ENavigation.Phone);
			}

		}
		else {
			Log.i(LOG_TAG, "It is an emergency number: " + num);
			try {
				// The alias component is disabled before handing off, and the phone controller
				// starts a timer. A failure here is only logged, and the native dialer is still
				// used.
				getPackageManager().setComponentEnabledSetting(new ComponentName( Utils.getPackageName(),"com.lanvino.voip.ui.MainActAlias"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 1);
				getUIController().getPhoneUICBase().getUICtrlEvents().startTimerForPriDialer();
			} catch (Exception e) {
				Log.i(LOG_TAG, "pm failed (11) - " + e);
			}

			PhoneController.directCallToNativeDialer(this, num);

			Log.i(LOG_TAG, "calling MainActivity::finish() #1");
			finish();
		}
	}

	/**
	 * Asks whether to place the call over VoIP (Yes) or with the native dialer (No). A dialog
	 * already held in mAlertDialog is dismissed first so only one is tracked.
	 */
	private void showUrlHandlerOptionsDialog(final Intent intent) {
		if (null != mAlertDialog) {
			getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
			mAlertDialog = null;
		}

		String title = LocalString.getBrandedString(getString(R.string.tShowUrlHandlerOptionsTitle));
		String msg = LocalString.getBrandedString(getString(R.string.tShowUrlHandlerOptionsBody));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title)
			.setMessage(msg)
			.setCancelable(false)
			.setNegativeButton(getString(R.string.tNo), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					proceedToCall(intent, true);
					mAlertDialog = null;
				}
			})
			.setPositiveButton(getString(R.string.tYes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					proceedToCall(intent, false);
					mAlertDialog = null;
				}
			});


		mAlertDialog = builder.create();
		getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
	}

	/**
	 * Dispatches an intent by its action; the first matching branch wins. A VIEW intent whose
	 * scheme passes Validator's scheme check is therefore treated as a call before the
	 * provisioning-link branch is tried. Without a ScreenManager there is nothing to show, so the
	 * activity finishes.
	 */
	private void _onIntent(Intent intent) {
		Log.i(LOG_TAG, "MainActivity::_onIntent(): intent==" + intent
				+ " ; intentAction==" + intent.getAction()
				+ "; intentFlags=" + Integer.toHexString(intent.getFlags()));
		if (mScreenManager == null) {
			Log.e(LOG_TAG, "mScreenManager is null, calling MainActivity::finish() #2");
			finish();
			return;
		}

		String strAction = intent.getAction();

		// The package-specific call action, for example "<package>.action.CALL".
		String ACTION_CALL = getApplicationContext().getPackageName() + ".action.CALL";

		if (Intent.ACTION_SEARCH.equals(strAction)) {
			// handle a search query
			String query = intent.getStringExtra(SearchManager.QUERY);
			searchContacts(query.trim());
		}
		else if( "com.lanvino.voip.action.PHONE_TAB".equals(strAction) ){
			setSelectedTab(ENavigation.Phone);
		}
		else if ("NOTIFICATION_VOIP_MISSED_CALL".equals(strAction)) {
			setSelectedTab(ENavigation.CallLog);
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.CommLogMainScreen);
			mUiController.getLogUICBase().getUICtrlEvents().setCallLogFilterType(ECallLogFilterType.eMissed);
		}
		else if( "NOTIFICATION_UNREAD_IM".equals(strAction)){
			// An IM notification only switches to the IM tab when the focus-tab setting is on; an
			// SMS notification always opens the session list.
			if (mSettingsUICtrl.getBool(ESetting.ImFocusTab) ){
				getUIController().getImUICBase().getUICtrlEvents().setSessionType( ImSession.ESessionType.eIM );
				setSelectedTab(ENavigation.Im);
			}
		}
		else if( "NOTIFICATION_UNREAD_SMS".equals(strAction) ){
			getUIController().getImUICBase().getUICtrlEvents().setSessionType( ImSession.ESessionType.eSMS );
			getScreenManager().showScreen( EScreenContainer.DetailsScreen, EScreen.ImSessionScreen );
			setSelectedTab(ENavigation.Im);
		}
		else if ("NOTIFICATION_VOIP_VOICE_MAIL".equals(strAction)) {
			Account primAccount = mAccountsUICtrl.getPrimaryAccount();
			// Voicemail is dialed only when a primary account exists, using its nickname.
			if (primAccount != null) {
				getUIController().getPhoneUICBase().getUICtrlEvents().callVoiceMail(primAccount.getNickname());
		}
		}
		else if (Intent.ACTION_CALL_BUTTON.equals(strAction)) {
			setSelectedTab(ENavigation.Phone);
		}
		else if ( (!TextUtils.isEmpty(intent.getScheme()) && Intent.ACTION_CALL.equals(strAction)) 
				|| ACTION_CALL.equals(strAction)
				|| Intent.ACTION_CALL_PRIVILEGED.equals(strAction)
				|| "com.lanvino.voip.action.CALL_NATIVE_PROMPT".equals(strAction)
				|| Intent.ACTION_DIAL.equals(strAction)
				|| Validator.isValidCounterPathScheme(strAction, intent)
				) {
			setSelectedTab(ENavigation.Phone);

			// The VoIP-or-native prompt appears only on devices with telephony, when the setting
			// is on and provisioning is off or already logged in. Otherwise the call proceeds over
			// VoIP.
			if (mSettingsUICtrl.getBool(ESetting.ShowUrlHandlerOptions) && Utils.hasTelephony()
				&& ( !mSettingsUICtrl.getBool(ESetting.FeatureProvisioning) || 
				     EProvisioningLoginState.LoggedIn == mProvisioningUICtrl.getLoginState() )) {
				showUrlHandlerOptionsDialog(intent);

			} else {
				proceedToCall(intent, false);
			}

		}
		else if ("NOTIFICATION_NEW_BUDDY_REQUEST".equals(strAction)) {
			setSelectedTab(ENavigation.Contacts);
		}
		else if ("NOTIFICATION_UNREGISTERED_ACCOUNT".equals(strAction)) {
			if (mSettingsUICtrl.getGuiVisibilities().get(mSettingsUICtrl.getGuiKeyMap().getGuiKey(R.string.Accounts_GuiKey))
					!= EGuiVisibility.Hidden){
				setSelectedTab(ENavigation.More);
			}
		}
		else if (strAction != null && strAction.equals("android.intent.action.VIEW")) {
			String scheme = intent.getScheme();
			// A link with the configured scheme carries provisioning login details. The username
			// and password come from its query string, and the server URL from settings.
			if( LocalString.getStr(R.string.UrlSchemeToIntercept).equals(scheme) ) {
				Log.i(LOG_TAG, "intercepted scheme [" + LocalString.getStr(R.string.UrlSchemeToIntercept)+"]");
				// do login to provisioning server
				if (mUiController != null) {
					if (null != mProvisioningDialogMgr) {
						final String prov_url = mSettingsUICtrl.getStr(ESetting.ProvisioningServerUrl);
						Uri uri = intent.getData();
						final String usrName = uri.getQueryParameter("username");
						final String pswd = uri.getQueryParameter("password");
						
						if (usrName != null) {
							// The delay setting is in seconds: 3 becomes 3000 ms, with a progress
							// dialog shown until the delayed login runs. A value of 0 or less logs
							// in at once.
							int onboardingDelay = mSettingsUICtrl.getInt(ESetting.OnboardingDelaySeconds);
							if (onboardingDelay > 0) {
								// delayed provisioning login
								mProvisioningDialogMgr.showProgressDialogForOnboarding(); 
								mHandler.postDelayed(new Runnable() { 
									public void run() {
										mProvisioningDialogMgr.dismissProgressDialogForOnboarding();
										mProvisioningUICtrl.logIn(usrName, pswd, prov_url, true);
										mProvisioningDialogMgr.doProvisioningLogin();
									}
								}, (onboardingDelay * 1000 	));
							} else {
								mProvisioningUICtrl.logIn(usrName, pswd, prov_url, true);
								mProvisioningDialogMgr.doProvisioningLogin();
								
							}
						} else {
							// Without a username in the link, only the normal provisioning login
							// flow is started.
							mProvisioningDialogMgr.doProvisioningLogin();
						}
						// The EULA can be counted as accepted when onboarding through such a link.
						if (mSettingsUICtrl.getBool(ESetting.EulaAcceptedDuringOnboarding)) {
							mSettingsUICtrl.set(ESetting.EulaAccepted, true);
						}
					} else {
						Log.e(LOG_TAG, "unexpected case: mProvisioningDialogMgr==null");
					}
				} else {
					Log.e(LOG_TAG, "unexpected case: mUiController is not initialized when '" + LocalString.getStr(R.string.UrlSchemeToIntercept) + "' scheme detected");
				}
			}
		}
		else if ("ACTION_WIDGET_SMP_PHONE".equals(strAction)) {
			setSelectedTab(ENavigation.Phone);
		}
		else if ("ACTION_WIDGET_SMP_CONTACTS".equals(strAction)) {
			setSelectedTab(ENavigation.Contacts);
		}
		else if ("ACTION_WIDGET_SMP_CALL_LOG".equals(strAction)) {
			setSelectedTab(ENavigation.CallLog);
		}
		else if ("ACTION_WIDGET_SMP_IM".equals(strAction)) {
			setSelectedTab(ENavigation.Im);
		}
		else if ("ACTION_WIDGET_SMP_SETTINGS".equals(strAction)) {
			setSelectedTab(ENavigation.More);
		}
		else if ("INTENT_ACTION_INCOMING_CALL".equals(strAction)) {
			// Saved for onStart, which then shows the window over the lock screen.
			mIntentAction = strAction;
			
			// Skipped when relaunched from recent tasks. Otherwise the phone controller is told to
			// destroy this activity if the call is missed, and an incoming-call screen that is
			// already showing is shown again.
			if((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {				
				getUIController().getPhoneUICBase().getUICtrlEvents().setDestroyMainActIfUserMissesCall(true);
				boolean bIncomingCallScreenIsShown = getScreenManager().isScreenShowing(EScreenContainer.DetailsScreen,
						EScreen.IncomingCallPhoneScreen);
				Log.i(LOG_TAG, "handling INTENT_ACTION_INCOMING_CALL. bIncomingCallScreenIsShown=" + bIncomingCallScreenIsShown);
				if (bIncomingCallScreenIsShown) {
					getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IncomingCallPhoneScreen, false);
				}
			}
		}
		else if ("INTENT_ACTION_SHOW_ACCOUNTS".equals(strAction)) {
			setSelectedTab(ENavigation.More);
		}
	}

	/**
	 * Passes the query to the search of the current contact-type details screen. If the current
	 * screen is not one of those, the query becomes the contacts filter text and the all-contacts
	 * screen opens.
	 */
	public void searchContacts(String query){
		BaseScreen currScreen = getScreenManager().getScreen(EScreenContainer.DetailsScreen);

		if (currScreen.getScreen() == EScreen.eBWContactListScreen) {
			((BWContactListScreen) currScreen).initSearch(query);
		}
		else if (currScreen.getScreen() == EScreen.eGBDirectoryContactListScreen) {
			((GBDirectoryContactListScreen) currScreen).initSearch(query);
		}
		else if (currScreen.getScreen() == EScreen.eGBFriendsContactListScreen) {
			((GBFriendsContactListScreen) currScreen).initSearch(query);
		}
		else if (currScreen.getScreen() == EScreen.eLdapContactListScreen) {
			((LdapContactListScreen) currScreen).initSearch(query);
		}
		else if (currScreen.getScreen() == EScreen.GBAllContacts){
			((GBAllContactListScreen) currScreen).searchContacts(query);
		}
		else if( currScreen.getScreen() == EScreen.BuddyListScreen ){
			((BuddyListScreen) currScreen).searchContactsGlobal(query);
		}else if( currScreen.getScreen() == EScreen.AllContacts ){
			((ContactScreen) currScreen).searchContactsGlobal(query);
		}		
		else {
			getUIController().getContactsUICBase().getUICtrlEvents().setFilterText(query);
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AllContacts);
		}
	}
	
	/**
	 * Runs the provisioning login when provisioning is on, or when one-time provisioning is set
	 * and no accounts exist yet. If already logged in, the emergency pop-up is turned off first.
	 */
	private void _doProvisLogin() {
		if (mSettingsUICtrl.getBool(ESetting.FeatureProvisioning)
				|| (mSettingsUICtrl.getBool(ESetting.FeatureProvisioningOnce) && mAccountsUICtrl.getAccounts().size() == 0)) {
			if (getUIController().getProvisioningUICBase().getUICtrlEvents().getLoginState() == EProvisioningLoginState.LoggedIn)
				mProvisioningDialogMgr.setIsShowEmergencyPopUp(false);
			mProvisioningDialogMgr.doProvisioningLogin();
		}
	}

	/**
	 * Hiding and showing again brings the tracked dialog back above anything opened while the
	 * activity was away.
	 */
	private void AlertDialogBringToFront() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mUiController.getDialogUICBase().getUICtrlEvents().hide(mAlertDialog);
			mUiController.getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
		}
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		LogUtils.logMemoryInfo();
		Log.d(LOG_TAG, "Low memory - clearing overhead");
		// Clears the Facebook controller's memory when the system reports low memory.
		mFacebookUiCtrl.clearMemory();
	}

	/**
	 * Handles only a switch to Registered by an account with a non-empty nickname. A pending call
	 * intent is placed on that account. The number is the sanitized scheme-specific part of the
	 * intent's URI; from "tel:555-1234" the part passed to the sanitizer is "555-1234". This
	 * observer is then detached whether or not a call was pending.
	 */
	@Override
	public void onAccountStatusChanged(Account account, EAccountStatus status, int statusCode, String statusText) {
		if (!TextUtils.isEmpty(account.getNickname())
			&& status == EAccountStatus.Registered) {

			synchronized (mActionCallLock) {
				if (mActionCall != null) {
					Log.i(LOG_TAG, "onAccountStatusChanged, initiating call from old intent!");
					setSelectedTab( ENavigation.Phone );
					Uri action = this.mActionCall.getData();
					String disp = this.mActionCall.getStringExtra("display");

					String num = Validator.getSanitizedPhoneNumber( action.getSchemeSpecificPart() );
					this.mActionCall = null;
					if (!getUIController().getPhoneUICBase().getUICtrlEvents().call(num, account.getNickname(), disp)) {
						BriaError error = getUIController().getPhoneUICBase().getUICtrlEvents().getLastError();
						StatusMessage msg = new StatusMessage(error, StatusMessage.EStatusMsgCategory.PHONE_CATEGORY);
						getUIController().getStatusBarUICBase().getUICtrlEvents().sendNewMsg(msg);
					}
				}
				getUIController().getAccountsUICBase().getObservable().detachObserver(this);
			}
		}

	}

	@Override
	public void onPrimaryAccountChanged(Account account) {

	}

	@Override
	public void onAccountChangedDeletedOrAdded(Account account) {

	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vm) {
	}

	@Override
	public void onRequestedLicenseVerified2(ELicenseType licenseType, boolean isValid, String message, ELicenseVerificationError error) {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Puts a fixed key and value into the saved state before the superclass writes its own, so
		// the bundle always holds at least this entry.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Offers to move a native call to VoIP on the primary account. The prompt needs the feature
	 * enabled (an account setting when genbandEnabled() is true, otherwise a global one), the
	 * prompt setting on, no prompt already built, an account able to call, an idle VoIP phone and
	 * a native call in progress. The network operator code must also equal the configured one.
	 */
	public void displayGrabCallPrompt() {
		final Account account = mAccountsUICtrl.getPrimaryAccount();
		if ( account == null) {
			Log.e(LOG_TAG, "No valid primary account!");
			return;
		}

		boolean isCigEnabled = mSettingsUICtrl.genbandEnabled()
			? account.getBool(EAccSetting.GenbandAccGrabCallEnabled)
			: mSettingsUICtrl.getBool(ESetting.GrabCallEnabled);
		if (!isCigEnabled
			|| !mSettingsUICtrl.getBool(ESetting.GrabCallPrompt)
			|| mGrabCallPromptDialog != null
			|| !mAccountsUICtrl.accountCanMakeCall(account)
			|| getUIController().getPhoneUICBase().getState() != EPhoneUIState.eIdle
			|| !getUIController().getPhoneUICBase().getUICtrlEvents().isNativeCallInProgress()
			) {
			return;
		}

		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm.getNetworkOperator();
		String targetOperator = mSettingsUICtrl.getStr(ESetting.NetworkOperatorNumericName);
		// An empty operator code on either side counts as no match, so the prompt is not shown.
		if (TextUtils.isEmpty(operator)
			|| TextUtils.isEmpty(targetOperator)
			|| !operator.equals(targetOperator)) {
			return;
		}

		String promptText = LocalString.getStr(R.string.tGrabNativeCallPrompt);
		promptText = LocalString.getBrandedString(promptText);
		mGrabCallPromptDialog = new AlertDialog.Builder(this)
			.setMessage(promptText)
			.setCancelable(false)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				// The field, not the dialog argument, is dismissed and cleared so a later resume
				// can offer the prompt again.
				public void onClick(DialogInterface dialog, int whichButton) {
					if (null != mGrabCallPromptDialog) {
						mGrabCallPromptDialog.dismiss();
					}
					mGrabCallPromptDialog = null;
					getUIController().getPhoneUICBase().getUICtrlEvents().pushToVoIP(account.getNickname());
				}
			})
			.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					mGrabCallPromptDialog = null;
				}
			})
			.create();

		mGrabCallPromptDialog.show();
	}

	/**
	 * Dismisses only a prompt that is showing. A prompt that was built but has not been shown
	 * stays tracked.
	 */
	public void dismissGrabCallPrompt() {
		if (isGrabCallPromptDisplayed()) {
			mGrabCallPromptDialog.dismiss();
			mGrabCallPromptDialog = null;
		}
	}

	public boolean isGrabCallPromptDisplayed() {
		return (mGrabCallPromptDialog != null && mGrabCallPromptDialog.isShowing());
	}


	public void closeSearchBox() {
		((SearchManager)getSystemService(Context.SEARCH_SERVICE)).stopSearch();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	/**
	 * Hides the soft keyboard using the main layout's window token; called when a call comes in.
	 */
	public void forceHideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mMainLayout.getApplicationWindowToken(), 0);
	}
	
	/**
	 * Shows the post-login notice only while the activity is not finishing and the pop-up setting
	 * is on. When device-type checking is enabled and the device is not a smartphone, the tablet
	 * text is used. If the show-once setting is on, OK turns the pop-up setting off.
	 */
	public void showEmergencyPopUp() {
		
		if (!isFinishing() && mSettingsUICtrl.getBool(ESetting.ShowDlgPopUp)) {

			String emergencyMsgStr = getResources().getString(R.string.tDialogMsgAfterLoggedIn);
			
			if(mSettingsUICtrl.getBool(ESetting.CheckDeviceType) && !Utils.isSmartPhoneDevice()) {
				emergencyMsgStr = getResources().getString(R.string.tDialogMsgAfterLoggedInTablet);
			}

			AlertDialog.Builder adb = new AlertDialog.Builder(this);

			String tittleStr = getResources().getString(R.string.tDialogTitleAfterLoggedIn);
			if (!TextUtils.isEmpty(tittleStr))
				adb.setTitle(tittleStr);

			adb.setMessage(emergencyMsgStr)
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.tOk), 
					new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mSettingsUICtrl.getBool(ESetting.ShowDlgOnceAfterProvLoggedin)) {
							mSettingsUICtrl.set(ESetting.ShowDlgPopUp, false);
						}
						mProvisioningDialogMgr.setIsShowEmergencyPopUp(false);
						dialog.cancel();
					}
				}).show();
		}

	}

	/**
	 * Shows the EULA from the raw "eula" resource when it is neither skipped nor accepted.
	 * Accepting stores the acceptance, optionally runs provisioning login, and may then show the
	 * login options dialog; declining ends the app. Trial licenses and the don't-show or
	 * already-accepted settings skip the dialog and only run provisioning login if asked. An empty
	 * resource counts as accepted. Any exception, such as a missing resource, is logged, and then
	 * neither the dialog nor the login happens.
	 */
	public void showEulaDialog(final boolean doProvisioningLogin) {
		Log.d(LOG_TAG, "called MainAct::showEulaDialog()");
		if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eTrial
			|| mSettingsUICtrl.getBool(ESetting.EulaDontShow)
			|| mSettingsUICtrl.getBool(ESetting.EulaAccepted)
			) {
			if (doProvisioningLogin)
				_doProvisLogin();

			return;
		}

		try {
			String title = LocalString.getStr(R.string.tEulaHeader);
			StringBuilder buf = new StringBuilder();
			InputStream json = getResources().openRawResource(getResources().getIdentifier("eula", "raw", getPackageName()));
			BufferedReader in = new BufferedReader(new InputStreamReader(json), 16384);
			String str;
			// Lines are joined with "\n" added after each one, so a two-line file "a","b" becomes
			// "a\nb\n".
			while ((str = in.readLine()) != null) {
				buf.append(str);
				buf.append("\n");
			}
			in.close();
			json.close();

			if (buf.length() > 0) {

				// Checked after reading so no dialog is built for an activity that is going away.
				if (isFinishing()) return;
				LayoutInflater inflater = LayoutInflater.from(this);
				View sv = inflater.inflate(R.layout.eula, null);
				WebView eulaWebView = (WebView) sv.findViewById(R.id.webViewEulaText);

				if(mSettingsUICtrl.getBool(ESetting.EulaInWebView)) {
					// Swallowing long clicks keeps the WebView's context menu from opening on the
					// EULA text.
					eulaWebView.setOnLongClickListener(new View.OnLongClickListener()
					{					
						@Override
						public boolean onLongClick(View v)
						{				
							return true;
						}
					}); // disable ctx menu for eula web view
					eulaWebView.loadData(buf.toString(), "text/html;charset=utf-8", "UTF-8");
					sv.findViewById(R.id.svEulaScroll).setVisibility(View.GONE); 					
	            }
				else {
					eulaWebView.setVisibility(View.GONE);
					FrameLayout parent = new FrameLayout(this);
					parent.addView(sv);
					TextView eulaTextView = (TextView) sv.findViewById(R.id.tvEulaText);
					eulaTextView.setTextColor(eulaTextView.getTextColors().getDefaultColor());
					eulaTextView.setAutoLinkMask(Linkify.WEB_URLS);
					parent.removeView(sv);
					eulaTextView.setText(buf.toString());
					// When the setting is on, the HTML-rendered text replaces the plain text set
					// just before.
					if(mSettingsUICtrl.getBool(ESetting.HtmlEula)) {
						eulaTextView.setText(Html.fromHtml(buf.toString()));
					}
				}
				AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setView(sv)
				.setCancelable(false)
				.setPositiveButton(LocalString.getStr(R.string.tAccept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						mSettingsUICtrl.set(ESetting.EulaAccepted, true);
						if (doProvisioningLogin)
							_doProvisLogin();
						
						if (
							mSettingsUICtrl.getBool(ESetting.FeatureProvisioningLoginOptions)
							&& mSettingsUICtrl.getBool(ESetting.ShowProvisioningLoginOptionsDialog)
							&& (mProvisioningDialogMgr != null)
							) {
							
							if(!mSettingsUICtrl.getBool(ESetting.FeatureProvisioning))
								mProvisioningDialogMgr.doProvisioningLogin();
							mProvisioningDialogMgr.showProvisioningLoginOptionsDialog();
						}
					}
				})
				.setNegativeButton(LocalString.getStr(R.string.tDecline), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Log.i(LOG_TAG, "Exiting");
						killActivityAndService();
					}
				})
				.setIcon(R.drawable.icon)
				.setInverseBackgroundForced(true)
				.show();
				// The layout can only be set once show() has created the dialog window. It makes
				// the WebView version fill the screen.
				if(mSettingsUICtrl.getBool(ESetting.EulaInWebView)) {
					alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				}
			}
			else {
				// Nothing to show, so the EULA counts as accepted and provisioning login runs
				// whatever doProvisioningLogin says.
				mSettingsUICtrl.set(ESetting.EulaAccepted, true);
				_doProvisLogin();
			}
		}
		catch (Exception e) {
			Log.e(LOG_TAG, "Exception", e);
		}

	}

	/**
	 * Copies the system contact display and sort orders into settings and applies the stored
	 * values. Contacts refresh when forced or when either value differs from what was stored. For
	 * example, stored 1/1 and system 1/2 triggers a refresh. If the system values cannot be read,
	 * the stored values stay, the order buttons are enabled, and the logged values are the
	 * defaults of 1.
	 */
	private void initDeviceContactOrder(boolean forceUpdate){
		boolean isOrderChanged = false;
		int displayOrder = 1;
		int sortOrder = 1;
		try
		{		
			 displayOrder = android.provider.Settings.System.getInt(getContentResolver(),
			     "android.contacts.DISPLAY_ORDER");
		    sortOrder = android.provider.Settings.System.getInt(getContentResolver(),
		     "android.contacts.SORT_ORDER");
	
			int currentDisplayOrder = mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder);
			int currentSortOrder = mSettingsUICtrl.getInt(ESetting.ContactSortOrder);

			isOrderChanged = (
					displayOrder == currentDisplayOrder
					&& sortOrder == currentSortOrder
				) ? false : true;


			mSettingsUICtrl.set(ESetting.ContactDisplayOrder, displayOrder);
			mSettingsUICtrl.set(ESetting.ContactSortOrder, sortOrder);
		}
		catch(Exception e)
		{	
			Log.d(LOG_TAG, "Failed to get contact order setting - " + e);
			mSettingsUICtrl.set(ESetting.EnableContactOrderButtons, true);
		}
		
		Log.d(LOG_TAG, "Contact display order is " + displayOrder);
		Log.d(LOG_TAG, "Contact sort order is " + sortOrder);
		// Always applies the stored settings, which after a failed read are the earlier values
		// rather than the logged defaults.
		Utils.initContactOrder(mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder), mSettingsUICtrl.getInt(ESetting.ContactSortOrder));
		
		if(forceUpdate || isOrderChanged)
				mUiController.getContactsUICBase().getUICtrlEvents().updateContactsInBackground();
	}
	
	/**
	 * Created when the activity is constructed, so it posts to the main thread's looper.
	 */
	private Handler						mHandler				= new Handler();

	private ClearCallIntentHandler		mClearCallIntentHandler	= null;

	/**
	 * Timeout for a call waiting on registration. If the intent is still pending after 5000 ms, it
	 * is dropped and the idle phone screen opens with the sanitized number instead. It does
	 * nothing when the call was already placed or the intent has no data.
	 */
	class ClearCallIntentHandler implements Runnable {
		public void run() {
			synchronized (mActionCallLock) {
				if (mActionCall == null
					|| mActionCall.getData() == null) {
					return;
				}

				Uri action = mActionCall.getData();

				String num = Validator.getSanitizedPhoneNumber( action.getSchemeSpecificPart() );
				mActionCall = null;

				getScreenManager().showScreen(EScreenContainer.DetailsScreen, new ScreenKey(EScreen.IdlePhoneScreen.getScreenID(), num), false);
				setSelectedTab(ENavigation.Phone);
			}
		}
	}

	/**
	 * Incoming or ringing clears the context menu, search and keyboard, forgets any in-call return
	 * screen, records the current details screen if it is outside the Phone group, and shows the
	 * window over the lock screen. Idle undoes the lock-screen flags. A call end goes to
	 * CallEndHandler; every other state picks its phone screen.
	 */
	@Override
	public void onPhoneStatusChanged(EPhoneUIState state, Object[] extras) {
		if(state == EPhoneUIState.eIncomingVoipCall || state == EPhoneUIState.eRinging){
			closeContextMenu();
			closeSearchBox();	
			forceHideKeyboard();
			mBaseScreenInCall = null;
			
			if (getScreenManager() != null &&
				getScreenManager().getScreen(EScreenContainer.DetailsScreen) != null &&
				getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreenGroup() != EScreenGroup.Phone) {
				
				mBaseScreenBeforeCall = getScreenManager().getScreen(EScreenContainer.DetailsScreen);
			}
			
			unlockScreen();
		}
		
		if(state == EPhoneUIState.eIdle){
			lockScreen();
		}
		
		if(state == EPhoneUIState.eCallEnded) {
			CallEndHandler.sHandleCallEnd(this);
		}
		else {
			showPhoneScreens(state);
		}
	}

	/**
	 * Maps a phone state to the details screen to show. false is passed where the call screens
	 * should replace rather than stack. States without a case leave the screen as it is.
	 */
	public void showPhoneScreens(EPhoneUIState state) {
		Log.i(LOG_TAG, "showPhoneScreens state: " + state.name());
		
		switch (state) {
		case eIdle: {
			setScreenInIdleState();

			break;
		}

		case eQuickStart: {
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eQuickStart);
			break;
		}
		case eQuickStartInCall: {
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eQuickStartInCall);
			break;
		}
		case eRinging: {
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.OutgoingCallPhoneScreen, false);
			break;
		}
		case eIncomingVoipCall: {
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IncomingCallPhoneScreen, false);
			break;
		}
		case eInCall: {
			//see if we have two ongoing calls
			showInCallScreen();

			break;
		}
		case eInCallVideo: {
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InCallVideoPhoneScreen, false);
			break;
		}
		// The add-call screen is pushed only when it is not already the current details screen, so
		// repeated events do not stack it.
		case eInCallAdd: {
			BaseScreen c =  getScreenManager().getScreen(EScreenContainer.DetailsScreen);
			
			if(c == null){
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AddCallPhoneScreen);
			}
			else if (c != null && c.getScreen() != EScreen.AddCallPhoneScreen) {
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.AddCallPhoneScreen);
			}
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * On idle, the return target is, in order: a screen set through setBaseScreenInCall (shown
	 * only if not already showing), then the screen recorded before the call, then the idle phone
	 * screen. The Phone group back stack is cleared afterwards.
	 */
	private void setScreenInIdleState() {
		if (mBaseScreenInCall != null) {
			if (!getScreenManager().isScreenShowing(EScreenContainer.DetailsScreen, mBaseScreenInCall.getScreen())) {
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, mBaseScreenInCall.getScreen(), false);
			}

			mBaseScreenInCall = null;
			mBaseScreenBeforeCall = null;
		}
		else if (mBaseScreenBeforeCall != null) {
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, mBaseScreenBeforeCall.getScreen(), false);
			mBaseScreenBeforeCall = null;
		}
		else {
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen, false);
		}

		getScreenManager().getScreenBackStack(EScreenGroup.Phone).clear();
	}

	/**
	 * Picks the call screen from the controller's call list: no calls shows the idle screen, one
	 * call shows InCall. With two or more, only the first two are checked: if neither is in a
	 * conference, InCallAndHold is shown, otherwise InConference.
	 */
	private void showInCallScreen() {
		IPhoneUIEvents phoneCtrl = getUIController().getPhoneUICBase().getUICtrlEvents();
		ArrayList<CallData> list = phoneCtrl.getCallListCopy();
		if (list.size() < 1){
			Log.e(LOG_TAG, "IncallPhoneScreen::showScreen() - number of calls is: " + list.size());
			getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.IdlePhoneScreen, false);
		}
		else {
			CallData call1 = list.get(0);

			if (list.size() < 2) {
				getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InCall, false);
			}
			else {
				CallData call2 = list.get(1);

				if( !call1.getInConference() && !call2.getInConference() ){
					getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InCallAndHold, false);
				}
				else
					getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.InConference, false);

			}
		}
	}

	/**
	 * On a finger lift while all contacts are shown, the search box is cleared. Returning false
	 * lets the view go on handling the touch.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d(LOG_TAG, "onTouch - " + event.getAction());
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			Log.d(LOG_TAG, "onTouch - UP");
			BaseScreen currScreen = getScreenManager().getScreen(EScreenContainer.DetailsScreen);
			if (currScreen.getScreen() == EScreen.AllContacts) {
				EditText searchBox = ((ContactBaseScreen)currScreen).getSearchEdit();
				if (searchBox != null) {
					searchBox.setText("");
				}
			}
			break;
		}

		return false;
	}

	/**
	 * Status-type messages become centered long toasts. For other types the tracked dialog is
	 * dismissed first. A null message only clears, and the send-log-cancelled text shows nothing.
	 * Login messages never open a dialog. Send-log messages either start a new BriaSendLog dialog
	 * or report success through the existing one. Everything else builds a fresh dialog that is
	 * shown after 300 ms.
	 */
	@Override
	public void onNewStatusMessage(StatusMessage statusMessage) {
		Log.d("onNewStatusMessage() ActState " + getUIController().getMainActivityState());

		if (statusMessage.Type == EStatusMsgType.MSG_TYPE_STATUS) {
			final CustomToast toast = CustomToast.makeCustText(this, statusMessage.Message, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		else {
			if (mAlertDialog != null) {
				Log.d(LOG_TAG, "mAlertDialog dismiss!");
				try {
					// Dismiss errors are ignored. If one happens, mAlertDialog stays set and the
					// replace branch below dismisses it again.
					getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
					mAlertDialog = null;
				}
				catch (Exception e) {
				}
			}
			Log.d(LOG_TAG, "onNewStatusMessage() - called - " + statusMessage.Message);
			if (statusMessage.Message == null) {
				Log.d(LOG_TAG, "onNewStatusMessage() - clear alert");

				if (mAlertDialog != null) {
					try {
						getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
						mAlertDialog = null;
					}
					catch (Exception e) {
					}
				}

			}
			else if (statusMessage.Message.compareTo(LocalString.getStr(R.string.msgSendingLogCancelled)) != 0) {
				if (mAlertDialog == null) {
					if (statusMessage.Category == EStatusMsgCategory.LOGIN_CATEGORY) {
						return;
					}
					else if (statusMessage.Category == EStatusMsgCategory.SEND_LOG_CATEGORY){
						// While the controller still holds a BriaSendLog, it is cleared and a new
						// one bound to this activity shows the notification. Otherwise the stored
						// mBSL reports success.
						if(getUIController().getStatusBarUICBase().getUICtrlEvents().getBriaSendLog() != null && !isFinishing() ){
							getUIController().getStatusBarUICBase().getUICtrlEvents().setBriaSendLog(null);
							BriaSendLog bsl = new BriaSendLog(this, getUIController(), getUIController().getStatusBarUICBase().getUICtrlEvents(), true);
							bsl.setActivityContext(this);
							bsl.createNotificationDialog(statusMessage.Title, statusMessage.Message);
							mBSL = bsl;
							return;
						}else{
							if(mBSL != null){
								mBSL.showLogSuccess();
							}
							return;
						}
					}
					else {
						mAlertDialog = createNotificationDialog(statusMessage.Title, statusMessage.Message);
					}
				}
				else {
					getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mAlertDialog);
					mAlertDialog = null;
					mAlertDialog = createNotificationDialog(statusMessage.Title, statusMessage.Message);
				}
				Log.d(LOG_TAG, "onNewStatusMessage - before show()");
				
				// The delay lets the dismissal finish before the new dialog is shown. Because the
				// dialog is read when the task runs, a later message in those 300 ms replaces what
				// gets shown.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							// the activity may already be finishing when this runs
							if (!isFinishing()) {
								getUIController().getDialogUICBase().getUICtrlEvents().show(mAlertDialog);
							}
						}
						catch (final Exception e) {
							Log.e(LOG_TAG, "Failed to show AlertDialog!", e);
						}
					}
				}, 300);
				
				Log.d(LOG_TAG, "onNewStatusMessage - after show()");
			}
		}

	}

	/**
	 * Asked on exit when push accounts exist. Exit prepares push shutdown and finishes without
	 * killing the service. Cancel just closes the dialog.
	 */
	private void showPushDialog() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.tUsePushNotifications)
	       .setMessage(R.string.tUsePushOnExit)
	       .setCancelable(false)
	       .setPositiveButton(LocalString.getStr(R.string.tExitMenuItem), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   mUiController.getPushUICBase().getUICtrlEvents().prepareAppShutdown();
	               MainActivity.this.finish();
	           }
	       })
	       .setNegativeButton(LocalString.getStr(R.string.tCancel), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               
	           }
	       });
	    mPushDialog = builder.create();
		getUIController().getDialogUICBase().getUICtrlEvents().show(mPushDialog);

	}

	/**
	 * Called only for the setting groups attached in initialize(). A change to either contact
	 * order setting re-applies the order and refreshes contacts, and phonetic sorting only needs
	 * the refresh.
	 */
	@Override
	public void onSettingsChanged(Set<ESetting> changedSettings) {
		Log.d(LOG_TAG, "Settings Changed ");
		if (changedSettings.contains(ESetting.ContactSortOrder)
			|| changedSettings.contains(ESetting.ContactDisplayOrder)) {

			Utils.initContactOrder(mSettingsUICtrl.getInt(ESetting.ContactDisplayOrder), mSettingsUICtrl.getInt(ESetting.ContactSortOrder));
			mUiController.getContactsUICBase().getUICtrlEvents().updateContactsInBackground();
		}
		if (changedSettings.contains(ESetting.UsePhoneticSorting)) {
			mUiController.getContactsUICBase().getUICtrlEvents().updateContactsInBackground();
		}
		
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false keeps the search key from opening the system search UI.
		return false;
	}
	
	/**
	 * While the screen is darkened, every key is consumed. Only the first press of volume up or
	 * down (repeat count 0) changes the playback stream by one step, so held keys do nothing.
	 * Otherwise the search key and held MENU are consumed. Any other key goes to the
	 * ScreenManager, and an unhandled BACK pops the details screen before falling back to the
	 * default activity handling.
	 */
	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsumed = false;
		if (this.isWholeScreenDarkened()) {
			Log.d(LOG_TAG, "Screen disabled because of Proximity Sensor");
			if (event.getRepeatCount() == 0) {
				int streamDirection = 0;
				switch (keyCode) {
					case KeyEvent.KEYCODE_VOLUME_UP:
						streamDirection = +1;
						break;
					case KeyEvent.KEYCODE_VOLUME_DOWN:
						streamDirection = -1;
						break;
					default:
						return true;
				}
				
				Log.d(LOG_TAG, "Handling the volume key event when the screen is disabled");
				Context context = getApplicationContext();
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				SoundManager sm = SipStackManager.getInstance().getSoundMgr();
				// Without a SoundManager, the voice call stream is adjusted.
				int streamType = sm != null ? sm.getPlaybackStream()
											: AudioManager.STREAM_VOICE_CALL;
				am.adjustStreamVolume(streamType, streamDirection, 0);
			}
			return true;
		}
	
		
		// On newer platforms MENU makes onPrepareOptionsMenu rebuild the action menu. On older
		// ones a held MENU closes the last menu opened.
		if (KeyEvent.KEYCODE_MENU == keyCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			invalidateOptionsMenu();
		}
		else if (KeyEvent.KEYCODE_MENU == keyCode
			&& event.getRepeatCount() > 0
			&& lastOptionsMenu != null ) {
			if (lastOptionsMenu != null) {
				lastOptionsMenu.close();
			}
		}
		if(KeyEvent.KEYCODE_SEARCH == keyCode || (KeyEvent.KEYCODE_MENU == keyCode && event.getRepeatCount() >= 1)) {	
			isConsumed = true;
		}
		if (!isConsumed) {
			boolean result = getScreenManager().onKeyDown(keyCode, event);

			if (keyCode == KeyEvent.KEYCODE_BACK
				&& !result) {
				// Before popping, the search box of the LDAP contact list is emptied so it does
				// not keep the old query.
				BaseScreen currScreen = getScreenManager().getScreen(EScreenContainer.DetailsScreen);
				if ((currScreen != null) && (currScreen.getScreen() == EScreen.eLdapContactListScreen)) {
					EditText searchBox = ((ContactBaseScreen)currScreen).getSearchEdit();
					if (searchBox != null) {
						searchBox.setText("");
					}
				}
				// If a details screen was popped, BACK is consumed. If nothing was popped, the
				// default handling gets the key.
				if (getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) != null) {
					return true;
				}
			}
			if( result ){
				return true;
			}else {
				isConsumed = super.onKeyDown(keyCode, event);
			}
		}

		return isConsumed;
	}

	/**
	 * The billing controller gets the first chance at every result. The remaining request codes go
	 * to the image controller or the active Facebook session, and others are only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(BillingUtils.isBillingAvailable()
				&& getUIController().getBillingUICBase().getUICtrlEvents().handleActivityResult(requestCode, resultCode, data)) {
			return;
		}
		switch (requestCode) {
			// image requests
			case 210:
			case 211:
			case 212:
				mImageUiCtrl.respondToIntent(this, requestCode, resultCode, data);
				break;
			//Facebook
			case 64206:
				if (Session.getActiveSession() != null) {
					Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
					Log.d(LOG_TAG, "Facebook session result: " + requestCode + " received!");
				}
				break;
			default:
				Log.e(LOG_TAG, "Incorrect request code: " + requestCode + " received!");
				break;
		}
	}

	public CustomAlertDialogBuilder createNotificationDialog(String title, String msg) {
		return createNotificationDialog(title, msg, false);
	}

	/**
	 * Returns an unshown, non-cancelable builder with the app icon; the caller decides when to
	 * show it.
	 */
	public CustomAlertDialogBuilder createNotificationDialog(String title, String msg, boolean noStyle) {

		CustomAlertDialogBuilder alertDialog = new CustomAlertDialogBuilder(this, noStyle);
		alertDialog.setMessage(msg);
		alertDialog.setTitle(title);
		alertDialog.setCancelable(false);
		alertDialog.setIcon(R.drawable.icon);
		return alertDialog;
	}
	
	/**
	 * True only when genbandEnabled() is true, the primary account is registered with call
	 * grabbing enabled, and both the caller and the configured grab URI are non-empty and exactly
	 * equal (case-sensitive).
	 */
	public boolean isCallGrabber(String from) {
		boolean isCallGrabber = false;
		if (mSettingsUICtrl != null
			&& mSettingsUICtrl.genbandEnabled()) {
			Account primaryAccount = mAccountsUICtrl.getPrimaryAccount();
			if (primaryAccount != null
				&& primaryAccount.getAccountStatus().equals(EAccountStatus.Registered)
				) {
						
				if (primaryAccount.getBool(EAccSetting.GenbandAccEnableCallGrabber)) {
					String grabCallUri = primaryAccount.getStr(EAccSetting.GenbandAccGrabCallSipUri);
					if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(grabCallUri)) {
						isCallGrabber = grabCallUri.equals(from);
					}
				}
				else {
					Log.d(LOG_TAG, "CallGrabber is not enabled for the account: " + primaryAccount.getAccountName());
				}
			}
			else {
				Log.d(LOG_TAG, "Genband account is not registered!");
			}
		}
		
		return isCallGrabber;
	}

	public void setBaseScreenInCall(BaseScreen baseScreenInCall) {
		mBaseScreenInCall = baseScreenInCall;
	}

	public BaseScreen getBaseScreenBeforeCall() {
		return mBaseScreenBeforeCall;
	}
	
	public void setBaseScreenBeforeCall(BaseScreen mBaseScreenBeforeCall) {
		this.mBaseScreenBeforeCall = mBaseScreenBeforeCall;
	}

	/**
	 * Lets another component take over the destroy notification; onDestroy then skips
	 * mainActDestroyed().
	 */
	public void doNotCallMainActDestroyed() {
		Log.d(LOG_TAG, "#3# -> MainActivity::doNotCallMainActDestroyed()");
		mbCallMainActDestroyed = false;
	}

	@Override
	public void OnCallDataUpdated(CallData call) {}
	@Override
	public void OnCallVideoStateChanged(CallData call) {}
	@Override
	public void onNewCommLog(final ICommLog commLog) {}
	@Override
	public void onPktLossInfo(int percent) {}
	@Override
	public void onGoodQualityProven() {}
	/**
	 * Offers three choices when a call had no audio. Yes tries the controller's audio fix only
	 * when no call is active and shows a toast if no fix is left to try; during a call it only
	 * shows an info dialog. Never tells the controller not to fix audio again for this network
	 * type. Not now does nothing.
	 */
	@Override
	public void onNoAudioFix(final CallData data, final EConnType networkType) {
		final Context context = getApplicationContext();
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(LocalString.getStr(R.string.tCallNoAudioTitle))
			.setMessage(LocalString.getStr(R.string.tCallNoAudioMsg))
			.setCancelable(false)
			.setPositiveButton(LocalString.getStr(R.string.tCallNoAudioYes), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (getUIController().getPhoneUICBase().getUICtrlEvents().getCallCount() == 0) {
						if( !getUIController().getPhoneUICBase().getUICtrlEvents().tryToFixAudio(data, networkType ) ) {												
							String msg = LocalString.getStr(R.string.tCallNoAudioTriedAllMsg);
							Log.d(LOG_TAG, msg);
							CustomToast nfmsg = CustomToast.makeCustText(context, msg, Toast.LENGTH_LONG);
							nfmsg.show();
						}
					}
					else{
						Log.d(LOG_TAG, "Phone Call in Progress, Audio fix will not be attempted");
						AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
						adb.setTitle(LocalString.getStr(R.string.tInCall))
						.setMessage(LocalString.getStr(R.string.tCallNoAudioInCall))
						.setCancelable(false)
						.setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								return;
								}
						});

						AlertDialog alert = adb.create();
						alert.show();
					}
				}
			})
			.setNegativeButton(LocalString.getStr(R.string.tCallNoAudioNever), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					getUIController().getPhoneUICBase().getUICtrlEvents().doNotFixAudio(networkType);
				}
				})
			.setNeutralButton(LocalString.getStr(R.string.tCallNoAudioNotNow), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {}
				});

			AlertDialog alert = adb.create();
			alert.show();
	}
	@Override
	public void onSetPhoneNumber(String number) {}
	@Override
	public void onSetAddCallPhoneNumber(String number) {}
	@Override
	public void onPoorNetworkQuality(boolean showDialog) {}
	@Override
	public void onDataConnectionStatusChanged(EConnType networkType) {}
	@Override
	public void onWiredHeadsetStateChanged(boolean isPlugged) {}
	@Override
	public void onMicrophoneMuteStateChanged() {}
	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState state) {}
	@Override
	public void onNativeCallTerminated() {}
	@Override
	public void onPhoneUIShutdown() {}
	@Override
	public void onBuddyListUpdated() {}
	@Override
	public void onBuddyFilterChanged(EBuddyFilterType filter) {}

	@Override
	public void onBuddyRequestNumberChanged(int currentNum, int oldNum) {
	}

	/**
	 * Callbacks from the GD state listener are passed to MdmUtils with this class's simple name.
	 */
	@Override
	public void onAuthorized() {
		MdmUtils.onAuthorized(getClass().getSimpleName());
	}

	@Override
	public void onLocked() {
		Log.d(LOG_TAG, "GD: MainActivity.onLocked() called.");
		MdmUtils.setLocked(true);
	}

	/**
	 * Applies the data-leakage policy from a configuration update. Social sharing is turned off
	 * while the policy is on, the clipboard is restricted or released to match, and the user is
	 * told. The activity is then restarted with its current intent so screens pick up the setting.
	 */
	@Override
	public void onUpdateConfig(Map<String, Object> config) {
		Log.d(LOG_TAG, "GD: MainActivity.onUpdateConfig() called. Parameter: " + config);
		
		boolean isPolicyEnforced = MdmUtils.isDataLeakagePolicyEnforced();
		//Update setting.
		if (mSettingsUICtrl != null) {
			mSettingsUICtrl.set(ESetting.FeatureSocialMediaShare, !isPolicyEnforced);
		}
		
		// Restrict clipboard operation if "data leakage" policy is enforced. 
		if(isPolicyEnforced) {
			MdmUtils.restrictClipboard();
		}
		else {
			MdmUtils.unrestrictClipboard();
		}
		
		//Notify user about "data leakage" policy status.
		String message = getResources().getString(R.string.tDataLeakageMessage) + " "
				+ (isPolicyEnforced ?  getResources().getString(R.string.tDataLeakageEnforced) 
									: getResources().getString(R.string.tDataLeakageNotEnforced));
		CustomToast toast = CustomToast.makeCustText(this, message, Toast.LENGTH_SHORT);
		toast.show();
		
		// Restart activity to apply the setting change.
		Intent intent = this.getIntent();
		finish();
		startActivity(intent);
	}

	@Override
	public void onUpdatePolicy(Map<String, Object> policy) {
		Log.d(LOG_TAG, "GD: MainActivity.onUpdatePolicy() called. Parameter: " + policy);
	}

	@Override
	public void onUpdateServices() {
		Log.d(LOG_TAG, "GD: MainActivity.onUpdateServices() called.");
	}

	@Override
	public void onWiped() {
		// The service instance is read directly and assumed to be running here.
		IPushCtrlActions pushController = BriaVoipService.Instance().GetController().getPushCtrl().getEvents();
		MdmUtils.onWiped(getClass().getSimpleName(), pushController);
	}

	/**
	 * Sets the flag that onDestroy reads before finishing, so ending this activity also stops the
	 * background service.
	 */
	public void killActivityAndService() {
		mKillServiceOnDestroy = true;
		Log.e(LOG_TAG, "calling MainActivity::finish() #3");
		finish();
	}

	@Override
	public void onContactFilterChanged(EContactFilterType filter) {
	}	
}
