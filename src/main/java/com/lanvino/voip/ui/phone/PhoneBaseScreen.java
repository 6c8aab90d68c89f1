/*
 * Base screen for the phone UI that ties together the dial-box text field, the proximity sensor
 * and the phone, account and video UI controllers. The constructor caches each controller's event
 * interface. onCreate registers the screen as an observer on each controller's observable, and
 * onDestroy detaches the same ones, so the two must stay paired. Proximity handling runs from
 * activateProximitySensor, through sensor events and a delayed timeout, to
 * deactivateProximitySensor. A near reading darkens the screen at once under a proximity wake
 * lock, while a far reading restores it only after it has lasted half a second. Most observer
 * callbacks are empty hooks; a few react to account status, native call end, the idle phone state
 * and rejected video.
 */
package com.lanvino.voip.ui.phone;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallData.EVideoEvent;
import com.lanvino.common.suainterface.CallData.VideoData;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.timer.ITimerTask;
import com.lanvino.common.util.timer.TimeoutTask;
import com.lanvino.voip.ui.ApplicationRater;
import com.lanvino.voip.ui.CustomToast;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents.EPhoneUIState;
import com.lanvino.voip.uicontroller.phone.IPhoneUIObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlEvents.EVideoUIState;
import com.lanvino.voip.uicontroller.video.IVideoUICtrlObserver;
import com.lanvino.voip.util.DeveloperUtils;
import com.solmetro.gd.R;

import java.util.Timer;

/**
 * Abstract, so concrete phone screens extend it and inherit the sensor listener and every observer
 * callback, overriding the empty ones where they need behaviour.
 */
public abstract class PhoneBaseScreen extends BaseScreen implements SensorEventListener, ITimerTask, IAccountsUiCtrlObserver, IPhoneUIObserver,  IVideoUICtrlObserver
{
	private static final String LOG_TAG = "PhoneScreen";

	/**
	 * Milliseconds a far reading must last before a darkened screen is restored; used both as the
	 * Timer delay and as the elapsed-time check in onTimeout.
	 */
	private final static int smDisplayDelay = 500;
	
	/**
	 * Created only after the sensor listener registers successfully, and cancelled and cleared in
	 * deactivateProximitySensor.
	 */
	private Timer mProximityTimer; 
	/**
	 * Pending screen-restore task; while it is non-null, further far readings do not schedule
	 * another one.
	 */
	private TimeoutTask mProximityTask;
	/**
	 * Wall-clock time in ms when the pending task was scheduled; 0 means none, and onTimeout
	 * resets it after acting.
	 */
	private long mTimerSet = 0;
	
	/**
	 * Last distance reported by the proximity sensor, in centimetres as Android defines for this
	 * sensor type.
	 */
	private float mCurrentDistance;


	private SensorManager mSensorManager;
	private Sensor mProximitySens;
	private final PowerManager mPowerManager;
	/**
	 * Created lazily on the first near reading and reused afterwards; held while the screen is
	 * darkened.
	 */
	private WakeLock mWakeLock;
	
	protected EditText mEditText;
	protected ImageView mEditTextClearButton;
	
	/**
	 * Static, so one value is shared by every instance of every subclass and outlives any single
	 * screen.
	 */
	private static boolean mProximitySensorLock = false;                                                                                                                             

	/**
	 * Runs on every dial-box edit: it toggles the clear button, picks a text size from the length,
	 * and passes the text to DeveloperUtils.
	 */
	protected TextWatcher mPhoneNumberTextWatcher = new TextWatcher() {

		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Edits arriving after the activity is gone are ignored; mEditText and
			// mEditTextClearButton must already be set by the subclass before this watcher is
			// attached.
			if(getMainActivity() != null) {
				if(s.toString().length() > 0) {
					mEditTextClearButton.setVisibility(View.VISIBLE);
				} else {
					mEditTextClearButton.setVisibility(View.GONE);
				}

				//Shrink the text size as the entered number gets longer
				int mNumberLength = s.toString().trim().length();
				int textSizePhoneBox = (getMainActivity().getResources().getInteger(R.integer.textSizePhoneBox));
				int textSizePhoneBoxAutoSized = (getMainActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmaller));
				int textSizePhoneBoxAutoSizedSmalest = (getMainActivity().getResources().getInteger(R.integer.textSizePhoneBoxSmallest));
				
				if(8 <= mNumberLength && mNumberLength < 14) {
					mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizePhoneBoxAutoSized);
				} else if(14 <= mNumberLength) {
					mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizePhoneBoxAutoSizedSmalest);
				} else {
					mEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizePhoneBox);
				}
				
				// When react returns true, its lastMessage is shown and the box is cleared;
				// clearing fires this watcher again with empty text, which hides the clear button
				// and restores the default size.
				if(DeveloperUtils.react(mEditText.getText().toString(), getMainActivity())) {
					CustomToast.makeCustText(getMainActivity(), DeveloperUtils.lastMessage, Toast.LENGTH_SHORT).show();
					
					mEditText.setText("");
				}
			}
		}
	};
	
	private IPhoneUIEvents mPhoneUICtrl;
	public IPhoneUIEvents getPhoneUICtrl() { return mPhoneUICtrl; }
	
	private IStBarUICtrlEvents mStatusBarUICtrl;
	public IStBarUICtrlEvents getStatusBarUICtrl() { return mStatusBarUICtrl; }
	
	/**
	 * Stays null when the UI controller has no video base; see the constructor.
	 */
	private IVideoUICtrlEvents mVideoUICtrl;
	public IVideoUICtrlEvents 		getVideoUICtrl() 		{ return mVideoUICtrl; }

	private IAccountsUiCtrlActions mAccountsUiCtrl;
	protected IAccountsUiCtrlActions getAccountsController(){ return mAccountsUiCtrl; }

	
	public PhoneBaseScreen(MainActivity aActivity)
	{
		super(aActivity);
		
		// Controllers are looked up once here and reused for the screen's lifetime.
		mPhoneUICtrl = getMainActivity().getUIController().getPhoneUICBase().getUICtrlEvents();
		mStatusBarUICtrl= getMainActivity().getUIController().getStatusBarUICBase().getUICtrlEvents();
		mAccountsUiCtrl = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
		
		if (getMainActivity().getUIController().getVideoUICBase() != null) {
			mVideoUICtrl= getMainActivity().getUIController().getVideoUICBase().getUICtrlEvents();
		}
		mPowerManager = (PowerManager) getMainActivity().getSystemService(Context.POWER_SERVICE);
	}
	

	@Override
	protected void onCreate()
	{
		super.onCreate();
		// The video observer is attached only when a video base exists; onDestroy applies the same
		// check so attach and detach match.
		getMainActivity().getUIController().getPhoneUICBase().getObservable().attachObserver(this);
		getMainActivity().getUIController().getAccountsUICBase().getObservable().attachObserver(this);
		if (getMainActivity().getUIController().getVideoUICBase() != null) {
			getMainActivity().getUIController().getVideoUICBase().getObservable().attachObserver(this);
		}
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
	}

	
	@Override
	protected void onDestroy()
	{
		// Detaches exactly the observers attached in onCreate, so no controller keeps notifying a
		// destroyed screen.
		getMainActivity().getUIController().getPhoneUICBase().getObservable().detachObserver(this);
		getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
		if (getMainActivity().getUIController().getVideoUICBase() != null) {
			getMainActivity().getUIController().getVideoUICBase().getObservable().detachObserver(this);
		}
		
		super.onDestroy();
	}
	
	
	/*
	 * Proximity Sensor
	 */
	public void activateProximitySensor()
	{
		// On an emulator nothing is registered and the sensor fields keep their current values.
		if ( !Utils.isEmulator() )
		{
			Log.i(LOG_TAG, "activateProximitySensor()");
			if(Utils.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY))
			{
				// Acquire a reference to the system Sensor Manager
				mSensorManager = (SensorManager) getMainActivity().getSystemService(Context.SENSOR_SERVICE);
	
				// Acquire a reference to the Proximity sensor.
				mProximitySens = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
				if (mProximitySens != null) 
				{
					// If registration fails, both references are cleared so
					// deactivateProximitySensor and onSensorChanged treat the sensor as absent.
					if ( mSensorManager.registerListener(this, mProximitySens, SensorManager.SENSOR_DELAY_UI) )
					{
						Log.d(LOG_TAG, "Proximity Sensor found and registered");
						// The timer exists only while a listener is registered; onSensorChanged
						// schedules on it without a null check.
						mProximityTimer = new Timer();
						// Switch the window to fullscreen
						Window window = getMainActivity().getWindow();
	    				// Fullscreen is entered only when the sensor is really active;
	    				// deactivateProximitySensor swaps these two flags back.
	    				window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	    				window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					} else {
						Log.w(LOG_TAG, "Can't get Proximity Sensor!");
						mProximitySens = null;
						mSensorManager = null;
					}
				} else {
					Log.w(LOG_TAG, "Can't get Proximity Sensor!");
					mProximitySens = null;
					mSensorManager = null;
				}
			} else {
				Log.i(LOG_TAG, "Device doesn't have Proximity Sensor");
				mProximitySens = null;
				mSensorManager = null;
			}
		}
		else
		{
			Log.d(LOG_TAG, "Emulator doesn't have proximity sensor");
		}
	}

	
	public void deactivateProximitySensor()
	{
		Log.i(LOG_TAG, "deactivateProximitySensor()");

		Log.i(LOG_TAG, "deactivateProximitySensor()");
		// mProximitySens is non-null only after a successful registration, so unregistering is
		// skipped otherwise.
		if (mProximitySens != null){
			mSensorManager.unregisterListener(this, mProximitySens);
			mProximitySens  = null;
			mSensorManager = null;
			Log.d(LOG_TAG, "Proximity Sensor unregistered");
		}
		
		// The wake lock is released only when no calls remain and it is actually held; in every
		// other case this just logs.
		if ( (getPhoneUICtrl().getCallCount() != 0) || (mWakeLock == null) || (!mWakeLock.isHeld()) )
		{
			Log.i("Last call ended: no incall (CPU only) wake lock were held");
		} else {
			mWakeLock.release();
			Log.i("Last call ended: releasing incall (CPU only) wake lock");
		}
		
		// The screen is undarkened unconditionally, even if no near reading ever arrived.
		getMainActivity().darkenWholeScreen(false);

		// Cancelling the Timer drops any pending task; all three fields are cleared so the next
		// activation builds a fresh Timer.
		if ( mProximityTimer != null )
		{
			mProximityTimer.cancel();
			mProximityTimer = null;
			mProximityTask = null;
		}
		
		// Leave fullscreen mode
		Window window = getMainActivity().getWindow();
		// Reverses the flags set in activateProximitySensor.
		window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}

	
	/*
	 * Returns true when sys sensor thinks phone is close
	 */
	public boolean isPhoneClose()
	{
		// Near means below 1, or at most 5 and below the sensor's maximum range. With a max range
		// of 5: a reading of 0 is near, 3 is near, 5 is far, and 8 is far.
		if ((mCurrentDistance < 1.0) || (mCurrentDistance <= 5 && mCurrentDistance < mProximitySens.getMaximumRange())) { 
		  // On these two device models a reading of exactly 5 counts as far, even when it is below
		  // the maximum range.
		  if ((Utils.getDeviceModel().contains("LG-P769") || Utils.getDeviceModel().contains("SM-G800F")) && mCurrentDistance == 5) {
		    return false;
		  } else {
			  return true;
		  }
		} else {
			return false;
		}
	}


	@Override
	public void onTimeout()
	{
		Log.d(LOG_TAG, "onTimeout()");
		long c = System.currentTimeMillis();
		
		// Acts only if a task is pending, a start time is recorded and at least 500 ms have
		// passed. Example: scheduled at t=1000 and run at t=1500 gives 500 ≥ 500, so it proceeds;
		// run at t=1499, it does nothing.
		if ( mProximityTask != null && mTimerSet > 0 && c - mTimerSet >= smDisplayDelay)
		{
			Log.i(LOG_TAG, "Timer for Proximity done");
			// Re-enable the screen once the sensor has stayed far for the display delay.
			if (mProximityTimer != null)
			{    			
				// The task and timestamp are cleared only while the timer exists; after
				// deactivation both stay as they are.
				mProximityTask.cancel();
				mProximityTask = null;
				mTimerSet = 0;
			}
			// Re-checks the latest reading, because the phone may have come near again during the
			// delay; then the screen stays dark.
			if ( !isPhoneClose() && getMainActivity().isWholeScreenDarkened() )
			{
				Log.d(LOG_TAG, "Proximity - screen enabled");
				// The wake lock is released before the screen is undarkened, and only if it is
				// actually held.
				if ( mWakeLock == null || !mWakeLock.isHeld() )
				{
					Log.i("Last call ended: no incall (CPU only) wake lock were held"); 
				} else {
					mWakeLock.release();
					Log.i("Last call ended: releasing incall (CPU only) wake lock");
				}
				getMainActivity().darkenWholeScreen(false);
			} else {
				Log.i(LOG_TAG, "Proximity is Close again");
			}
		}
	}


	@Override
	public void onSensorChanged(SensorEvent event)
	{
		Log.d(LOG_TAG, "onSensorChanged started");
		// Events arriving after deactivation or a failed registration are logged and dropped.
		if (mProximitySens == null){
			Log.e(LOG_TAG, "Received sensor event when not registered");
		} else {
			// For a proximity sensor, values[0] is the distance.
			mCurrentDistance = event.values[0];
			Log.i(LOG_TAG, "Sensor Value: " + mCurrentDistance);
			Log.i(LOG_TAG, "sensor maxRange: "+ mProximitySens.getMaximumRange());

			if (getMainActivity() == null){
				Log.e(LOG_TAG, "getMainActivity is null during call of onSensorChanged!");
				return;
			}

			if ( !isPhoneClose() )
			{
				if (getMainActivity().isWholeScreenDarkened())
				{
					// Only the first far reading schedules the restore, so the 500 ms count from
					// that reading and later far readings in the window are ignored.
					if ( mProximityTask == null )
					{
						mTimerSet = System.currentTimeMillis();
						Log.i(LOG_TAG, "Timer for Proximity started");
						mProximityTask = new TimeoutTask(this);
						mProximityTimer.schedule(mProximityTask, smDisplayDelay);
					} else {
						Log.i(LOG_TAG, "Second call to enable screen, ignore");
					}
				} else {
					Log.i(LOG_TAG, "Timer for Proximity not started");
				}
			}
			else
			{   // Object is close: hold the proximity wake lock and darken the whole screen.
				// PROXIMITY_SCREEN_OFF_WAKE_LOCK lets the system turn the display off while
				// something is near the sensor.
				if (mWakeLock == null) {
					mWakeLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "incall");
				}
				if ( !mWakeLock.isHeld() )
				{
					Log.i("New call active : acquiring incall (CPU only) wake lock");
					mWakeLock.acquire();
				} else {
					Log.i("New call active while incall (CPU only) wake lock already active");
				}
				// Darkening is requested on every near reading, even if the screen is already
				// dark.
				getMainActivity().darkenWholeScreen(true);

				// Cancel any pending screen-enable timeout.
				if (mProximityTask != null)
				{   			
					// Cancelling the pending restore means a brief far reading cannot undarken the
					// screen. mTimerSet keeps its old value, but the next schedule overwrites it.
					mProximityTask.cancel();
					mProximityTask = null;
				}

				Log.d(LOG_TAG, "Proximity - screen disabled");
			}

			Log.d(LOG_TAG, "onSensorChanged done");
    	}
	}
	

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

	
	/**
	 * Reads the static flag shared by all instances; setProximitySensorLock below writes it.
	 */
	protected boolean getProximitySensorLock() {
		return mProximitySensorLock;
	}
	
	protected void setProximitySensorLock(boolean aLock) {
		mProximitySensorLock = aLock;
	}
	
	
    /**
     * Empty hook that subclasses can override to react to a data connection type.
     */
    public void refreshForDataConnection(EConnType aConnType) {}

    protected boolean onOptionsItemSelected(MenuItem item)
    {
    	return super.onOptionsItemSelected(item);
    }

    protected boolean onPrepareOptionsMenu(Menu menu)
    {
    	return super.onPrepareOptionsMenu(menu);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public void onPktLossInfo(int aPctLoss) {}

	@Override
	public void onGoodQualityProven() {
		// A proven good-quality call opens the rating dialog, passing true as its last argument.
		ApplicationRater.showRateDialog(getMainActivity(), getMainActivity().getUIController(), true);
	}

	@Override
	public void onPrimaryAccountChanged(Account aAccount) {}

	@Override
	public void onAccountChangedDeletedOrAdded(Account aAccount) {}
	
	@Override
	public void onAccountVMNumberChanged(VoiceMail aVmail) {}

	@Override
	public void onAccountStatusChanged(final Account aAccount, final EAccountStatus aNewStatus, int aLastSipCode, String aLastSipCodeText)
	{
		// The grab-call prompt is shown for every status change, whatever the account or new
		// status.
		getMainActivity().displayGrabCallPrompt();
	}

	@Override
	public void onSetPhoneNumber(String aNumber) {}

	@Override
	public void onSetAddCallPhoneNumber(String aNumber) {}

	@Override
	public void onWiredHeadsetStateChanged(boolean aPlugged) {}
	
	@Override
	public void onMicrophoneMuteStateChanged() {}

	@Override
	public void onPoorNetworkQuality(boolean aExtraPoor) {}
	
	@Override
	public void onNoAudioFix(CallData aCallData, EConnType aCurrDataConnType) {}
	
	@Override
	public void onNewCommLog(ICommLog aCommLogEntry) {}
	
	@Override
	public void onPhoneUIShutdown() {}
	
	@Override
    public void onDataConnectionStatusChanged(EConnType aCurrDataConnType)  { }
	
	@Override
	public void onNativeCallTerminated() {
		// Hides the prompt that onAccountStatusChanged shows.
		getMainActivity().dismissGrabCallPrompt();
	}

	@Override
	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState aStatus) {}

	public void onVideoStateChanged(EVideoUIState aState, VideoData aVideoData) {}

	@Override
	public void onPhoneStatusChanged(EPhoneUIState status, Object[] data) {
		// When the phone goes idle, the saved DTMF keypad flag for this screen is reset, so the
		// keypad is not shown as open on restore.
		if (EPhoneUIState.eIdle == status) {
			ScreenKey key = new ScreenKey(EScreen.PhoneBaseScreen.getScreenID());
			ScreenState state = getMainActivity().getUIController().restoreScreenState(key);
			// If no state has been stored yet, a new one is created so the flag can still be
			// saved.
			if(state == null) {
				state = new ScreenState();
			}
			state.setData("DTMFKeypadShowing", false);
			getMainActivity().getUIController().saveScreenState(key, state);
		}
	}
	
	public void OnCallDataUpdated(final CallData aCallData) {}
	
	public void OnCallVideoStateChanged(final CallData aCallData) {
		// Acts only when both are true: the last video event is VideoStopped and the video was
		// rejected.
		if (aCallData.getVideoData().getLastEvent() == EVideoEvent.VideoStopped && aCallData.getVideoData().getRejected()) {
			// Relies on mVideoUICtrl, which the constructor assigns only when a video base exists.
			mVideoUICtrl.removeVideo(aCallData.getCallId());
			// Clears the capture auto-start flag on this call's video data, then tells the user
			// that video is not available.
			aCallData.getVideoData().setCaptureAutoStart(false);
			CustomToast.makeCustText(getMainActivity(),
				getMainActivity().getResources().getString(R.string.tVideoNotAvailable), 
				Toast.LENGTH_LONG).show();
		}
	}			
}
