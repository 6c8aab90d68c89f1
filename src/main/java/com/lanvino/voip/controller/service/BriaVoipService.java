/*
 * Hosts the app's Controller and UIController in an Android service for the life of the process.
 * onCreate builds both only when Utils.isValidInstallation() passes, wires observers, receivers
 * and crash reporting, and publishes the static instance last. Other code such as GcmIntentService
 * reaches the controllers through Instance(). onStartCommand puts the service in the foreground
 * once, then routes the intent by its action to calls, shutdown, billing, volume or activity
 * launches. onDestroy releases Bluetooth, receivers, the UI controller and the Controller in that
 * order, then ends the process.
 */
package com.lanvino.voip.controller.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.billing.BillingCtrl;
import com.lanvino.common.controller.billing.IBillingImpl;
import com.lanvino.common.controller.billing.google.GoogleBillingImpl;
import com.lanvino.common.controller.bluetooth.IBluetoothCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.CpcExceptionHandler;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.voip.controller.observer.ContactObserver;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.SplashScreenActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.UIController;
import com.solmetro.gd.R;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;

public class BriaVoipService extends BriaService<IUIController> implements IControllerObserver 
{
    /**
     * Set only at the very end of a successful onCreate and cleared in onDestroy, so it is null
     * before creation, after a creation that threw, and after destruction; callers must null-check
     * Instance().
     */
    private static BriaVoipService smInstance = null;
    
	private Controller mController;
	private UIController mUiController;
	/**
	 * Overwritten in onCreate; when false no controllers are built, so mController and
	 * mUiController stay null for the service's life.
	 */
	private boolean mIsValidInstallation = true;
	
	private Context mContext;
	private IBluetoothCtrlActions mBluetoothCtrl;
	private BluetoothBroadcastReceiver mBluetoothBroadcastReceiver;
	/**
	 * Created with the instance; onCreate registers it once the controllers exist, and onDestroy
	 * unregisters it.
	 */
	private final ServiceCommandReceiver mCommandReceiver = new ServiceCommandReceiver();
	
	/**
	 * Set to the placeholder "not registered" drawable ID when the service goes foreground.
	 */
	private static int ID;
    /**
     * Static guard so startForeground runs at most once per process, even though onStartCommand
     * runs for every start request; onDestroy resets it.
     */
    private static boolean mbStartForeGround = false;
	
	public static BriaVoipService Instance() {
		return smInstance;
	}

	@Override
	public void onCreate() {
	    Log.d("BriaVoipService", "onCreate(), this="+this);
	    super.onCreate();
	    try {
	        // The shared helpers get this service as their context before the installation check
	        // and controller construction below use them.
	        Threading.Initialize(this);
	        UtilsController.init(this, true);
	        LocalString.setContext(this);
	        
	        mIsValidInstallation = Utils.isValidInstallation();
	        if(mIsValidInstallation){
		        Log.i("BriaVoipService", "creating Controller");
		        mController = new Controller(this);
		        Log.i("BriaVoipService", "Controller created");
                CallManager.setController(mController);
		        // This service becomes an observer of the Controller; its only callback here,
		        // onRCShuttingDown, does nothing.
		        mController.getObservable().attachObserver(this);
		        
		        // setting up the bug reporting
                boolean enableHockeyApp = ((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getBool(ESetting.FeatureHockeyApp);
                if(enableHockeyApp){
                    final String appId = ((ISettingsCtrlActions)mController.getSettingsCtrl().getEvents()).getStr(ESetting.HockeyAppPublicId);
                    CrashManager.initialize(getApplicationContext(), appId, new CrashManagerListener() {
                        @Override
                        public String getDescription() {
                            return Utils.getHockeyAppCrashDescription();
                        }
                    });
                }

	            CpcExceptionHandler.register();
		        
		        mContext = this;
		        mBluetoothCtrl = (IBluetoothCtrlActions)mController.getBluetoothCtrl().getEvents();
		        
		        Log.i("BriaVoipService", "creating UiController");
		        mUiController = new UIController(mController);
		        Log.i("BriaVoipService", "UiController created");
		        // Built after the UIController because it needs both controllers; init registers
		        // it against mContext, and onDestroy reads its mRegistered flag before
		        // unregistering.
		        mBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver(mController, mUiController);
		        mBluetoothBroadcastReceiver.init(mContext);
		        mBluetoothCtrl.init(mContext);
		        mUiController.attachRToCobserver(mController.getLifeTimeObservable().getObservable());
                
                // With notifyForDescendants true, changes to individual contact rows under the
                // Contacts URI also reach ContactObserver.
                getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, new ContactObserver(mUiController));
                registerReceiver(mCommandReceiver, ServiceCommandReceiver.filter());
                 
                Log.i("BriaVoipService", "Make sure Bria is in priv call list");
                try {
                    PackageManager pm = mContext.getPackageManager();
                    //Component name is our app's package ID & phone app activity alias
                    ComponentName cn = new ComponentName(Utils.getPackageName(), "com.lanvino.voip.ui.MainActAlias");
                    // Resets the MainActAlias activity alias to its manifest default;
                    // DONT_KILL_APP keeps this process running, and any failure is only logged so
                    // creation goes on.
                    pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                }catch(Exception ex){
                    Log.i("BriaVoipService","pm failed (10) - " + ex);
                }
	        }
	        else{
	            Log.e("BriaVoipService", "Fatal error, not creating controllers");
	        }
	    } catch (Throwable e) {
	        // RuntimeException and Error are rethrown unchanged, and checked throwables are
	        // wrapped; either way the publish below is skipped and smInstance stays null.
	        if (e instanceof RuntimeException) {
	            Log.e("BriaVoipService", "Unable to create Controller/UiController #1", e);
	            throw (RuntimeException)e;
			}
			if (e instanceof Error) {
				Log.e("BriaVoipService", "Unable to create Controller/UiController #2", e);
				throw (Error)e;
			}
			throw new RuntimeException(e);
		}

		// Publish this instance through the static member.
		smInstance = this;
		Log.i("BriaVoipService", "Service created");
	}

	@Override
	public void onDestroy() 
	{   
	    Log.d("BriaVoipService", "onDestroy()");
	    
	    // Null when the installation check failed and no controllers were created.
	    if (mBluetoothCtrl != null) {
	        Log.d("BriaVoipService", "releaseBluetooth 7");
	        mBluetoothCtrl.releaseBluetooth(true);
        }
	    
	    // Unregisters only if the receiver reports itself registered, and swallows any exception
	    // so the rest of teardown still runs.
	    try{if (mBluetoothBroadcastReceiver.mRegistered)         {mContext.unregisterReceiver(mBluetoothBroadcastReceiver); }} catch (Exception  e){};
	    mBluetoothBroadcastReceiver.mRegistered = false;
	    unregisterReceiver(mCommandReceiver);

	    mUiController.close();
		mUiController.shutdown();
		smInstance = null;
		NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes every notification this app posted, including the ongoing account notification.
		mNotificationManager.cancelAll();
		try
		{
			// A failing stop is logged, not rethrown, so foreground removal and the process exit
			// below still happen.
			mController.stop();
		} catch (Throwable t) {
			t.printStackTrace();
			Log.e("BriaVoipService", "Unable to stop controller " + t.getMessage());
		}
		mController = null;
		Log.d("BriaVoipService", "Service destroyed");
		
		stopForeground(true);
		mbStartForeGround = false;
		
		super.onDestroy();
		//hard-kill the process
		System.exit(0);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    super.onStartCommand(intent, flags, startId);
		// Used only for logging.
		String sStartingIntentSource = null;
		if (intent != null) {
			sStartingIntentSource = intent.getStringExtra("EXTRA_INTENT_SOURCE");   
	    }
		
		Log.d("BriaVoipService", "onStartCommand(), this="+this);
		Log.d("BriaVoipService", "intent="+intent+" flags="+flags+" intentSource="+sStartingIntentSource);
		
		// This shouldn't really be necessary, but if the service wasn't properly created...
		if (smInstance == null) {
			Log.e("BriaVoipService", "Service start called without being created");
		} else {
			if (mController == null) {
				Log.e("BriaVoipService", "Service was created, but Controller is null");
			}
		}
		
		// Needs both controllers, so after a failed installation check the service never goes
		// foreground.
		if (!mbStartForeGround && mController != null && mUiController != null) {

			/** Notification **/
	        // The ongoing notification keeps the service in the foreground.

	        // Here is a stub notification.
	        
	        Notification notification = mUiController.getStatusBarUICBase().getUICtrlEvents().getAccountNotification();
	        // With no account notification yet, builds a placeholder: "not registered" icon,
	        // tTitleLogout as title, a tap opens MainActivity with the PHONE_TAB action, flags
	        // make it ongoing and non-clearable, and it is stored back so later starts reuse it.
	        if (notification == null)        
	        {
	        	CharSequence tickerText = null;
	        	long when = System.currentTimeMillis();
	        	notification = new Notification( R.drawable.ic_stat_notify_notregistered, tickerText, when );
	
	        	Intent intent2 = new Intent(mController.getContext(), MainActivity.class);
	        	intent2.putExtra("EXTRA_INTENT_SOURCE", "BriaVoipService#1 intSrcThis="+this);
	        	intent2.setAction("com.lanvino.voip.action.PHONE_TAB");
	        	PendingIntent contentIntent = PendingIntent.getActivity(mController.getContext(), 0, intent2, 0);
	        	
	        	String ContentText=LocalString.getExtStr(R.string.tTitleLogout);	        	
	        	notification.setLatestEventInfo(mController.getContext(), ContentText, null, contentIntent);
	        	notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
	            mUiController.getStatusBarUICBase().getUICtrlEvents().setAccountNotification(notification);
	        }
	
	        startForeground(R.id.notificaitonId, notification);  
	        ID = R.drawable.ic_stat_notify_notregistered;
	        mbStartForeGround = true;
		}
		
		// Only the first action that matches is handled; a null intent or action skips all
		// branches.
		if (intent != null && intent.getAction() != null && intent.getAction().equals("com.lanvino.voip.action.CALL_INTERCEPT")) {    
		    Log.d("BriaVoipService", "call intercepted");
		
		    Bundle data = intent.getExtras();
		    if(null == data) {
		        // With no extras the call intercept is dropped without opening the UI; the return
		        // value matches the one at the end.
		        return Utils.isGoodDynamicsBuild()?START_NOT_STICKY:START_STICKY;
		    }
		    // Opens the splash screen in a new task, then after 2000 ms on the main thread hands
		    // the "number" extra to callIntercepted, skipping it when absent.
		    Intent mainIntent = new Intent(Utils.getContext(), SplashScreenActivity.class);
		    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    mainIntent.putExtra("EXTRA_INTENT_SOURCE", "BriaVoipService#2 intSrcThis="+this);
		    mainIntent.putExtra("ExtrasBroadcastKey", true);
		    startActivity(mainIntent);
		    
		    /*give app some time to start*/
		    final String destAddress = (String)data.get("number");
		    Threading.executeOnMainThreadDelayed(new Runnable() {
		        public void run() {
		            if (destAddress!=null ) {
		                mController.callIntercepted(destAddress);
		            }
		        }
		    }, 2000);
		}
		else if (null != intent && null != intent.getAction() && intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
		    ((IAccountsCtrlActions)(mController.getAccountsCtrl().getEvents())).unregisterAllAccounts();
		}
		else if (null != intent && null != intent.getAction() && (intent.getAction().equals("com.lanvino.common.controller.inappbilling.CONFIRM_NOTIFICATION") 
		                                            || intent.getAction().equals("com.lanvino.common.controller.inappbilling.GET_PURCHASE_INFORMATION")
		                                            || intent.getAction().equals("com.android.vending.billing.PURCHASE_STATE_CHANGED")
		                                            || intent.getAction().equals("com.android.vending.billing.RESPONSE_CODE"))) {
		    // Billing intents are forwarded with their startId only when the billing
		    // implementation is GoogleBillingImpl; otherwise they are ignored.
		    BillingCtrl billingCtrl = (BillingCtrl) mController.getBillingCtrl();
		    IBillingImpl billingImpl = billingCtrl.getBillingImpl();
		    if (billingImpl instanceof GoogleBillingImpl) {
		        ((GoogleBillingImpl)billingImpl).handleBillingReceiverCommand(intent, startId);
		    }
		}
		else if (null != intent && null != intent.getAction() && intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
		    // Missing extras reach handleVolumeChange as -1 for stream and index.
		    int iStream = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1);   
            int index = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1);
            mController.handleVolumeChange(iStream, index);
		}
		else if (null != intent && null != intent.getAction() && intent.getAction().equals("android.media.RINGER_MODE_CHANGED")) {
		    Log.d("BriaVoipService", "ringer mode changed");
		}
		else if (null != intent && null != intent.getAction() && intent.getAction().equals(getPackageName() + ".action.CALL")){
		    // Re-targets the package's own CALL action at MainActivity with the same data URI;
		    // copied extras may replace ExtrasBroadcastKey, while EXTRA_INTENT_SOURCE, added
		    // afterwards, always replaces any incoming value.
		    Intent tmpIntent = new Intent(mController.getContext() ,MainActivity.class);
            tmpIntent.putExtra("ExtrasBroadcastKey", true);
            tmpIntent.setAction(getPackageName() + ".action.CALL");
            tmpIntent.setData(intent.getData());
            Bundle extrasBundle = intent.getExtras();
            if (extrasBundle != null) {
                tmpIntent.putExtras(extrasBundle);
            }
            // NEW_TASK is needed to start an activity from a service context.
            tmpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);             
            tmpIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            
            tmpIntent.putExtra("EXTRA_INTENT_SOURCE", "BriaVoipService#3 intSrcThis="+this);
            startActivity(tmpIntent);
		}
		// START_NOT_STICKY when Utils.isGoodDynamicsBuild() is true, else START_STICKY, so Android
		// restarts the service with a null intent after it is killed.
		return Utils.isGoodDynamicsBuild()?START_NOT_STICKY:START_STICKY;
	}

	/**
	 * Null when the installation check failed or after onDestroy.
	 */
	public IController GetController() {
		return mController;
	}
	
	@Override
	public IUIController GetUIController() {
		return mUiController;
	}

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
    }

    public boolean isValidInstallation() {
        return mIsValidInstallation;
    }

    /**
     * stopSelf asks Android to stop the service; once it stops, onDestroy tears down and exits the
     * process.
     */
    public void killService() {
        Log.i("BriaVoipService","Exiting");
        stopSelf();
    }
}
