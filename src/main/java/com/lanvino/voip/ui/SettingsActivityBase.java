/*
 * Abstract settings screen built on PreferenceActivity, whose subclasses supply the preference XML
 * and read and write each setting through the abstract getters and setters. A top-level instance
 * starts and binds BriaVoipService. Once connected, onConnected registers observers, applies a
 * visibility map that disables or removes preferences, and loads current values into the
 * preference tree. onStop writes the values back. The tree is walked recursively, both for values
 * and to recolor rows, and a key-to-parent map built in onCreate lets hidden preferences be
 * removed from their group. Urgent status messages are shown in a single dialog, and config
 * callbacks can restart the activity.
 */
package com.lanvino.voip.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.BriaService;
import com.lanvino.common.util.BriaTabActivity;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlEvents;
import com.lanvino.voip.uicontroller.statusbar.IStBarUICtrlObserver;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.uicontroller.tab.ITabUICtrlObserver;
import com.lanvino.voip.util.BriaSendLog;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Subclasses must fill the preference screen in loadPreferencesFromResource and map each
 * preference key plus its IGuiKey tag to a stored value. The base class drives every walk over the
 * tree.
 */
public abstract class SettingsActivityBase extends PreferenceActivity 
implements Preference.OnPreferenceClickListener, ISettingsUiObserver, IStBarUICtrlObserver, ITabUICtrlObserver, GDStateListener
{
	/**
	 * String resource id of a preference key. It is static so it outlives a restart of this
	 * activity. When non-zero at onConnected, that preference gets one emulated click and the
	 * field is reset to 0.
	 */
	protected static int smPrefKeyIdToEmulateClickAfterRestart = 0;

	/**
	 * Static flag for all instances: set by each onCreate and cleared by each onDestroy, so it
	 * reflects whichever instance ran last.
	 */
	private static boolean mSettingsActAlive = false;
	
	/**
	 * Maps each preference key to the key of its direct parent group, for example {audio→root,
	 * echo→audio} for a root screen holding category audio holding checkbox echo. hidePreference
	 * uses it to find the group to remove from.
	 */
	private HashMap<String, String> mPrefGroupMap = null;
	
    /**
     * Set only in onServiceConnected, so it stays null in child instances and until binding
     * completes.
     */
    protected IUIController mUiController;
    /**
     * Assigned in onConnected, so the updateValueOf methods and visibility updates must not run
     * before then.
     */
    protected ISettingsUiCtrlActions mSettingsUiCtrl;
    /**
     * Stays null after onCreate until setBriaSendLog is called or the first send-log status
     * message arrives.
     */
    private BriaSendLog mBSL;
    private AlertDialog mDialog;
    /**
     * True from show() until the OK button is pressed. onResume uses it to re-raise a dialog that
     * is still pending.
     */
    private boolean mDialogShowing;

    private boolean mIsActive;
    
    /**
     * A child hosted in a BriaTabActivity never binds the service, so it borrows the parent's
     * controller. Otherwise the bound controller is returned, which is null (only logged) before
     * connection.
     */
    public final IUIController getUIController(){
    	final IUIController ctrl;
    	if (isChild()){
    		ctrl = (IUIController) ((BriaTabActivity) getParent()).getUIController();
    	}
    	else{
    		ctrl = mUiController;
    	}
    	
        if (ctrl == null)
        	Log.e("getController()", "controller is not initialized !");
        
        return ctrl;
	}
    
    @SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        
        // LocalString must have a context before loadPreferencesFromResource or
        // setClickablePreferences resolves keys with getStr.
        UtilsController.init(getApplicationContext(), false);
        LocalString.setContext(getApplicationContext());
        
        Log.d("SettingsActivityBase", "SettingsActivityBase::onCreate() called");

        mSettingsActAlive = true;
        
        // Android requires window features to be requested before content is set, so this precedes
        // super.onCreate and the preference loading.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // API level 10 and below get an explicit theme, set before super.onCreate so the views are
        // built with it.
        if (Utils.getApiLevel() <= 10)
        	setTheme(R.style.PreferencesTheme);
        
        super.onCreate(savedInstanceState);
        
        if(Utils.isGoodDynamicsBuild()) {
        	GDAndroid.getInstance().activityInit(this);
        }
        
        // Only a top-level instance starts the service and binds to it. startService keeps the
        // service running apart from this binding. If binding fails, only a log is written, so
        // onConnected never runs and no values are loaded.
        if( isChild() == false ){
	        Intent it = new Intent(this, BriaVoipService.class);
	        it.putExtra("EXTRA_INTENT_SOURCE", "SettingsActivityBase intSrcThis="+this); 
	        startService(it);
	        
	        if (!bindService(new Intent(this, BriaVoipService.class), mServiceConn, BIND_AUTO_CREATE))
	        	Log.e("LOG_APP", "Failed to bind to service");
        }
        
        //portrait unless a hardware keyboard is open (always portrait on Motorola Droid Pro)
        setRequestedOrientation((Utils.isMotorolaDroidPro() || 
        		(getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO)) ?
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // The order matters: the tree must exist before createPreferenceGroupMap walks it and
        // before recolorScreen sets layouts on it.
        loadPreferencesFromResource();
        
        mPrefGroupMap = createPreferenceGroupMap();
        
        recolorScreen();        

        mBSL = null;
    }
    
    /**
     * Casts the binder to BriaService.ServiceBinder, so it expects the binder of that service.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder binder) {
            BriaService.ServiceBinder sb = (BriaService.ServiceBinder) binder;
            
            final BriaService service = sb.getService();
            // onConnected reads the field rather than its argument, so the field must be assigned
            // first.
            mUiController = (IUIController) service.GetUIController();
            onConnected(mUiController);
        }

        public void onServiceDisconnected(ComponentName className) {
        	onDisconnected();
        }
    };

    /**
     * The order is required: mSettingsUiCtrl is needed by the key lookups in updateVisibilities,
     * and visibilities run before updateValues so that removed preferences are never loaded.
     * Observers are registered for four setting groups and for status bar and tab events.
     */
    protected void onConnected(IUIController ctrl) {    	
        mSettingsUiCtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
        updateVisibilities(getPreferenceVisibilities());
        mUiController.getStatusBarUICBase().getObservable().attachObserver(this);
        ESettingGroup[] eSetGrps = new ESettingGroup[4];
        eSetGrps[0] = ESettingGroup.MediaSettings;
        eSetGrps[1] = ESettingGroup.TravStrategySettings;
        eSetGrps[2] = ESettingGroup.OtherSettings;  
        eSetGrps[3] = ESettingGroup.SipSettings;
        mSettingsUiCtrl.attachObserver(this, eSetGrps);
        
        mUiController.getTabUICBase().getObservable().attachObserver(this);
        
        updateValues();
                
        // The id is reset before the click so a later reconnect does not click again.
        if (smPrefKeyIdToEmulateClickAfterRestart != 0){
        	Preference pref = findPreference(LocalString.getStr(smPrefKeyIdToEmulateClickAfterRestart));
        	smPrefKeyIdToEmulateClickAfterRestart = 0;
        	emulateClickOnPreference(pref);
        }        
    }

    /**
     * Hook for subclasses; the controller fields are left as they are.
     */
    protected void onDisconnected() {
    }
    
    /**
     * One-shot switch: onStop resets it to true after each stop, so clearing it skips saving only
     * once.
     */
    protected boolean mSaveSettingsOnStop = true;
    
    /**
     * Sets flag which defines, whether settings will be saved when activity stops. 
     * Value is valid only for one onStop() call.
     */
    public void setSaveSettingsOnStop(boolean mbSaveSettings)
    {
    	mSaveSettingsOnStop = mbSaveSettings;
    }
    
    @Override
    protected void onPause() {
    	if (mBSL != null)
    		mBSL.activityPaused();
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	// Values are written through the subclass setters before super.onStop. If the service
    	// never connected, each save method only logs.
    	if (mSaveSettingsOnStop) {
    		saveValues();
    	}
    	if (mBSL != null)
    		mBSL.activityStopped();
        super.onStop();
        // mIsActive spans onStart to onStop.
        mIsActive = false;
        mSaveSettingsOnStop = true;
        
        Log.d("SettingsActivityBase", "onStop() called");
    }
    
    @Override
    protected void onStart(){
    	super.onStart();
    	mIsActive = true;
    }
    
	@Override
    protected void onResume() {
        super.onResume();
        // Rows are recolored and a pending notification dialog is re-shown on each resume.
        recolorScreen();
        AlertDialogBringToFront();
    }
	
	/**
	 * Cleared by onMainActDestroyed and onUpdateConfig so that finishing from those paths does not
	 * relaunch MainActivity.
	 */
	private boolean mbStartMainActOnDestroy = true;
	
    @Override
    protected void onDestroy() {
    	mSettingsActAlive = false;
    	Log.d("SettingsActivityBase", "#3# SettingsActivityBase::onDestroy(): mbStartMainActOnDestroy=" + mbStartMainActOnDestroy);    	
    	// mSettingsUiCtrl is assigned in onConnected right after mUiController is set, so a
    	// non-null controller implies both observers were attached.
    	if (mUiController != null){
	    	mUiController.getStatusBarUICBase().getObservable().detachObserver(this);
	    	mSettingsUiCtrl.detachObserver(this);
	    	mUiController.getTabUICBase().getObservable().detachObserver(this);
    	}
    	Log.i("SettingsActivityBase", "Activity Destroyed");
    	// Mirrors the bind in onCreate, which only a non-child instance makes.
    	if (isChild() == false){
    		unbindService(mServiceConn);        
    	}
    	if (mbStartMainActOnDestroy){
    		//Start main tab activity
    		Intent intent = new Intent(this, MainActivity.class);
    		// REORDER_TO_FRONT brings an existing MainActivity in the task forward instead of
    		// stacking a new one.
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		startActivity(intent);
    	}
    	recolorScreen();
        super.onDestroy();
    }
 
    public static boolean isSettingsActAlive()
    {
    	return mSettingsActAlive;
    }
    
    /**
     * Getters and setters receive the IGuiKey tag looked up from the preference key, together with
     * that key.
     */
    protected abstract void loadPreferencesFromResource();
    protected abstract String getStringValue(Object setting, String prefKey);
    protected abstract boolean getBoolValue(Object setting, String prefKey);
    protected abstract void setStringValue(Object setting, String prefKey, String value);
    protected abstract void setBoolValue(Object setting, String prefKey, boolean flag);
    protected abstract Map<IGuiKey, EGuiVisibility> getPreferenceVisibilities();
    
    /**
     * Ids are string resources resolved to preference keys. Each match gets this as click listener
     * so opening it recolors its sub-screen list.
     */
    protected void setClickablePreferences(int[] aStrStrIds){
    	Preference pref;
    	for (int strId : aStrStrIds){
    		pref  = findPreference(LocalString.getStr(strId));
    		pref.setOnPreferenceClickListener(this);
    	}
    }

    private HashMap<String, String> createPreferenceGroupMap() {
    	HashMap<String, String> map = new HashMap<String, String>();
    	PreferenceGroup root = getPreferenceScreen();
    	addChildrenToMap(root, map);
    	return map;
    }
    
    /**
     * Depth-first walk that records every descendant under its direct parent's key. A group
     * without a key maps its children to null, so hidePreference cannot later remove them. A
     * duplicate key overwrites the earlier entry.
     */
    private void addChildrenToMap(PreferenceGroup prefGroup, 
    					HashMap<String, String> map){
    	int ppCount = prefGroup.getPreferenceCount();
    	String prefGrpKey = prefGroup.getKey();
    	if (prefGrpKey == null)
    		Log.e("SettingsActivityBase", "unexpected case: found PreferenceGroup "
    						+ "without key!; prefGroup's title=="+prefGroup.getTitle());
    	
    	for (int i = 0; i < ppCount; i++){
    		Preference p = prefGroup.getPreference(i);
    		map.put(p.getKey(), prefGrpKey);
    		if (p instanceof PreferenceGroup){
    			addChildrenToMap((PreferenceGroup)p, map);
    		}
    	}
    }
    
    protected void updateVisibilities(Map<IGuiKey, EGuiVisibility> visibilities){    	
    	PreferenceGroup prefScreen = getPreferenceScreen();
    	updateChildPreferenceVisibilities(prefScreen, visibilities);
    }
    
    /**
     * Iterates from the last index down because hidePreference removes children of this group
     * during the loop. A forward loop would skip the element after each removal. A null map
     * changes nothing.
     */
    private void updateChildPreferenceVisibilities(final PreferenceGroup prefGroup, 
    									Map<IGuiKey, EGuiVisibility> visibilities){
    	if (visibilities == null)
    		Log.w("SettingsActivityBase", "Parameter visibilities is null!");
    	else{
    		
    		if (prefGroup.getKey() == null)
    			Log.e("SettingsActivityBase", "unexpected case: found PreferenceGroup "
    						+ "without key!; prefGroup's title=="+prefGroup.getTitle());
		    for (int i = prefGroup.getPreferenceCount() - 1; i >=0; i--) {
		    	Preference p = prefGroup.getPreference(i);
		    	String pKey = p.getKey();
		    	
		    	if (pKey == null){
    				Log.e("SettingsActivityBase", "unexpected case: found Preference "
										+ "without key!; pref's title=="+p.getTitle());
		    		continue;
		    	}
		    	
		    	// A visibility missing from the map is treated as Enabled.
		    	IGuiKey key = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(pKey);
		    	EGuiVisibility eVis = visibilities.get(key);
		    	if (eVis == null){
		    		Log.e("SettingsActivityBase", "unexpected case: (eVis==null) "+pKey);
		    		eVis = EGuiVisibility.Enabled; 
		    	}		    	
	    		updateVisibilityOfPref(p, eVis);	    		
	    		
		    	// Only Enabled groups are walked further. Children of Readonly or Hidden groups
		    	// keep their own state.
		    	if (p instanceof PreferenceGroup && eVis == EGuiVisibility.Enabled){
		    		updateChildPreferenceVisibilities((PreferenceGroup)p, visibilities);
		    	}
		    }
    	
	    	// A category left with no children is removed so no empty header remains. Nested
	    	// categories are handled by their own recursive call before this check. Empty
	    	// PreferenceScreens are kept.
	    	if (prefGroup.getPreferenceCount() == 0 && prefGroup instanceof PreferenceCategory){
	    		hidePreference(prefGroup);
	    	}
    	}
    }
    
    /**
     * Readonly disables and Hidden removes. Enabled changes nothing, so it never re-enables a
     * disabled preference.
     */
    private void updateVisibilityOfPref(Preference pref, EGuiVisibility eVis){
    	if (pref == null){
			Log.e("SettingsActivityBase", "unexpected case: pref==null)");
    	}
    	else{
    		switch(eVis){
		    		case Readonly: pref.setEnabled(false); break;
		    		case Hidden:
		    			hidePreference(pref);
		    			break;
		    		default: break; //nothing to hide
    		}
    	}
    }
    
    
    /**
     * Needs a non-empty key and a parent recorded in mPrefGroupMap. findPreference searches the
     * whole screen for the parent. Failure at each step is only logged.
     */
    private void hidePreference(Preference pref){
    	String pKey = pref.getKey();
		if (TextUtils.isEmpty(pKey)){
	    	Log.e("SettingsActivityBase", "unexpected case: preference without key");
	    	return;
		}
		
    	String prefGrpKey = mPrefGroupMap.get(pKey);
    	if (prefGrpKey != null){
    		PreferenceGroup prefGroup = (PreferenceGroup)findPreference(prefGrpKey);
    		if (prefGroup != null){
    			if (prefGroup.removePreference(pref) == false)
    				Log.e("SettingsActivityBase", "could not remove preference "+pKey+" from parent " + prefGrpKey);
    		}else {
    			Log.e("SettingsActivityBase", "could not find PreferenceGroup with key=="+prefGrpKey);
    		}
    	}
    	else {
    		Log.e("SettingsActivityBase", "could not find parent PreferenceGroup of preference with key=="+pKey);
    	}
    }
    
    protected void updateValues(){
    	updateValuesForChildPrefs(getPreferenceScreen());
    }
    
    /**
     * Only leaves are loaded. Groups are recursed into but get no value themselves.
     */
    private void updateValuesForChildPrefs(PreferenceGroup prefGroup) {    	
	    int prefCount = prefGroup.getPreferenceCount();
	    for (int i = 0; i < prefCount; i++) {
	    	Preference p = prefGroup.getPreference(i);
	    	if (p instanceof PreferenceGroup){
	    		updateValuesForChildPrefs((PreferenceGroup)p);
	    	}
	    	else{
	    		updatePreferenceValue(p);
	    	}
	    }
	}
    
    /**
     * The type checks run in order and the first match wins. Leaves of other types, such as plain
     * Preference, are left untouched.
     */
    private void updatePreferenceValue(Preference p){
    	if (p instanceof CheckBoxPreference){
    		updateValueOfCheckBoxPreference((CheckBoxPreference)p);
    	}
    	else if (p instanceof ListPreference){
    		updateValueOfListPreference((ListPreference)p);
    	}
    	else if (p instanceof EditTextPreference){
    		updateValueOfEditTextPreference((EditTextPreference)p);
    	}
    	else if (p instanceof CustomRingtonePreference){
    		updateValueOfRingtonePreference((CustomRingtonePreference)p);
    	}
    }

	/**
	 * Precondition for all four loaders: mSettingsUiCtrl is set and the key maps to an IGuiKey,
	 * since neither is null-checked here.
	 */
	private void updateValueOfEditTextPreference(EditTextPreference etPref) {
		String pKey = etPref.getKey();
		IGuiKey key = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(pKey);
		etPref.setText(getStringValue(key.getTag(), pKey));
	}
	
	private void updateValueOfRingtonePreference(CustomRingtonePreference ringtonePref) {
		String pKey = ringtonePref.getKey();
		IGuiKey key = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(pKey);
		ringtonePref.setRingtoneUriStr(getStringValue(key.getTag(), pKey));
	}
	
	private void updateValueOfListPreference(ListPreference listPref) {
		String pKey = listPref.getKey();
		IGuiKey key = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(pKey);
		listPref.setValue(getStringValue(key.getTag(), pKey));
	}

	private void updateValueOfCheckBoxPreference(CheckBoxPreference cbPref) {
		String pKey = cbPref.getKey();
		IGuiKey key = mSettingsUiCtrl.getGuiKeyMap().getGuiKeyByPrefName(pKey);
		cbPref.setChecked(getBoolValue(key.getTag(), pKey));
	}
		
	/**
	 * Mirrors updateValues over the same leaf types, writing each widget's current value back
	 * through the subclass setters.
	 */
	protected void saveValues(){
		saveValuesFromChildPrefs(getPreferenceScreen());
	}
	
	
	private void saveValuesFromChildPrefs(PreferenceGroup prefGroup) {
	    int prefCount = prefGroup.getPreferenceCount();
	    for (int i = 0; i < prefCount; i++) {
	    	Preference p = prefGroup.getPreference(i);
	    	if (p instanceof PreferenceGroup){
	    		saveValuesFromChildPrefs((PreferenceGroup)p);
	    	}
	    	else{
	    		saveValueFromPref(p);
	    	}
	    }
	}
	
	private void saveValueFromPref(Preference p){
    	if (p instanceof CheckBoxPreference){
    		saveValueFromCheckBoxPreference((CheckBoxPreference)p);
    	}
    	else if (p instanceof ListPreference){
    		saveValueFromListPreference((ListPreference)p);
    	}
    	else if (p instanceof EditTextPreference){
    		saveValueFromEditTextPreference((EditTextPreference)p);
    	}
    	else if (p instanceof CustomRingtonePreference){
    		saveValueFromRingtonePreference((CustomRingtonePreference)p);
    	}
	}
	
	/**
	 * All four save methods skip with a log when the controller is not connected or the key has no
	 * IGuiKey. The remaining preferences are still saved.
	 */
	private void saveValueFromEditTextPreference(EditTextPreference etPref) {
		String pKey = etPref.getKey();
		if (mSettingsUiCtrl == null){
			Log.w("SettingsActivityBase", "mSettingsUiCtrl == null");
		}
		else{
			final IGuiKey key = mSettingsUiCtrl.getGuiKeyMap()
					.getGuiKeyByPrefName(pKey);
			if (key == null) {
				Log.e("SettingsActivityBase", "Gui key not defined for preference: "+pKey);
			}
			else{
				setStringValue(key.getTag(), pKey, etPref.getText());
			}
		}
	}
	
	private void saveValueFromListPreference(ListPreference listPref) {
		String pKey = listPref.getKey();
		if (mSettingsUiCtrl == null){
			Log.w("SettingsActivityBase", "mSettingsUiCtrl == null");
		}
		else{
			final IGuiKey key = mSettingsUiCtrl.getGuiKeyMap()
					.getGuiKeyByPrefName(pKey);
			if (key == null) {
				Log.e("SettingsActivityBase", "Gui key not defined for preference: "+pKey);
			}
			else{
				setStringValue(key.getTag(), pKey, listPref.getValue());
			}
		}
	}

	private void saveValueFromCheckBoxPreference(CheckBoxPreference cbPref) {
		String pKey = cbPref.getKey();
		if (mSettingsUiCtrl == null){
			Log.w("SettingsActivityBase", "mSettingsUiCtrl == null");
		}
		else{
			final IGuiKey key = mSettingsUiCtrl.getGuiKeyMap()
					.getGuiKeyByPrefName(pKey);
			if (key == null) {
				Log.e("SettingsActivityBase", "Gui key not defined for preference: "+pKey);
			}
			else{
				setBoolValue(key.getTag(), pKey, cbPref.isChecked());
			}
		}
	}
	
	private void saveValueFromRingtonePreference(CustomRingtonePreference ringtonePref) {
		String pKey = ringtonePref.getKey();
		if (mSettingsUiCtrl == null){
			Log.w("SettingsActivityBase", "mSettingsUiCtrl == null");
		}
		else{
			final IGuiKey key = mSettingsUiCtrl.getGuiKeyMap()
					.getGuiKeyByPrefName(pKey);
			if (key == null) {
				Log.e("SettingsActivityBase", "Gui key not defined for preference: "+pKey);
			}
			else{
				setStringValue(key.getTag(), pKey, ringtonePref.getRingtoneUriStr());
			}
		}
	}

	/**
	 * Also hands the logger to the status bar controller, so the UI controller must already be
	 * available.
	 */
	protected void setBriaSendLog(BriaSendLog bsl)
	{
		mBSL = bsl;

		IStBarUICtrlEvents statCtrl = getUIController().getStatusBarUICBase().getUICtrlEvents();
    	statCtrl.setBriaSendLog(bsl);
	}
	
	/**
	 * Dismisses any previous dialog so at most one is tracked. The dialog cannot be cancelled, so
	 * only OK clears mDialog and mDialogShowing.
	 */
	public void showNotificationDialog( final String title, final String message )
	{
		Log.d("SettingsActivityBase", "SettingsActivityBase::showNotificationDialog called");

		if (mDialog != null)
		{
			mDialog.dismiss();
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder( this );
		
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(LocalString.getStr(R.string.tOk), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mDialog.dismiss();
						mDialog = null;
						mDialogShowing = false;
					}
				});

			mDialog = builder.create();
			mDialog.show();
			mDialogShowing = true;
	}
	
	private void AlertDialogBringToFront()
	{
		Log.d("SettingsActivityBase", "AlertDialogBringToFront called");
		
		if( mDialog != null && mDialogShowing == true )
		{
			// hide then show re-raises the still-pending dialog window after the activity resumes.
			mDialog.hide();
			mDialog.show();
		}
		else
		{
			// Without a pending dialog, the log sender, if any, gets the chance to show its
			// success notice.
			if( mBSL != null )
				mBSL.showLogSuccess();
		}
	}

	@Override
	public void onNewStatusMessage(StatusMessage statusMessage) {
		Log.d("SettingsActivityBase", "SettingsActivityBase::onNewStatusMessage called");
		
	    // Only urgent messages with text are handled. The send-log category goes to a BriaSendLog
	    // created on first use, and everything else opens the notification dialog.
	    if (statusMessage.Message != null && statusMessage.Type == StatusMessage.EStatusMsgType.MSG_TYPE_URGENT)
	    {
	    	if (statusMessage.Category == StatusMessage.EStatusMsgCategory.SEND_LOG_CATEGORY)
	    	{
	    		if (mBSL == null)
	        	{
	        	    IStBarUICtrlEvents statCtrl = mUiController.getStatusBarUICBase().getUICtrlEvents();
	            	mBSL = new BriaSendLog(this,  mUiController, statCtrl);     		
	        	}
	    		
	    		mBSL.showLogSuccess();
	    	}
	    	else
	    	{
	        	showNotificationDialog( statusMessage.Title, statusMessage.Message );
	    	}
	    }
	}

	@Override
	public void onSettingsChanged(Set<ESetting> setChgdSettings) {
		recolorScreen();
	}
    
    @Override
    public boolean onPreferenceClick(Preference pref) {
    	// Matches the exact PreferenceScreen class only. Returning false lets the default click
    	// handling go on. If the sub-screen has no dialog yet, the lookup returns null and only a
    	// log is written.
    	if (pref.getClass() == PreferenceScreen.class){
    		PreferenceScreen prefScr = (PreferenceScreen)pref;
	    	ListView lv = _getListViewFromPreferenceScreen2(prefScr);
	        if (lv != null)
	        {
	        	ColoringHelper.colorListSelector(lv);
	        }
	        else
	        	Log.e("SettingsActivityBase", "ListView could not be found, so preference items on child preference screen could not be recolored");
    	}
    	
        return false;
    }

	/**
	 * Colors the top-level list selector, then walks the tree to set row layouts and register
	 * sub-screen click listeners.
	 */
	private void recolorScreen() {
		{
        	ColoringHelper.colorListSelector(getListView());
        }
        recolorSubScreens(getPreferenceScreen());
	}
    
    private void recolorSubScreens(PreferenceGroup parent){
    	PreferenceGroup prefGrp = parent;
	    int prefCount = prefGrp.getPreferenceCount();
	    for (int i = 0; i < prefCount; i++) {
	    	Preference p = prefGrp.getPreference(i);
	    	// On API 14 and higher, the listed types and plain Preference get the custom row
	    	// layout. Other subclasses, such as categories, keep theirs.
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	    	{
		    	if (p instanceof CheckBoxPreference
		    			||
		    		p instanceof ListPreference
		    			||
		    		p instanceof EditTextPreference
		    			||
		    		p instanceof RingtonePreference
		    			||
		    		p instanceof PreferenceScreen
		    			||
		    		p.getClass() == Preference.class)
		    	{
		    		p.setLayoutResource(R.layout.custom_preference_4_x);
		    	}
	    	}
	    	
	    	// Every nested sub-screen gets this as listener, so its list is recolored when
	    	// clicked.
	    	if (p.getClass() == PreferenceScreen.class){
	    		PreferenceScreen prefScr = (PreferenceScreen)p;
	    		prefScr.setOnPreferenceClickListener(this);
	    	}
	    	
	    	if (p instanceof PreferenceGroup){
	    		recolorSubScreens((PreferenceGroup)p);
	    	}
	    }
    }
    
    /**
     * A sub-screen shows its rows in its own Dialog, so the search starts at that dialog's decor
     * view.
     */
    private ListView _getListViewFromPreferenceScreen2(final PreferenceScreen preferenceScreen) {
        Dialog dialog = preferenceScreen.getDialog();
        if (dialog == null) return null;
        final View rootView = dialog.getWindow().getDecorView();
        return _getFirstListViewFromViewGroup((ViewGroup) rootView);
    }
    
    /**
     * Direct children are checked before recursing, so a ListView at this level wins over a deeper
     * one. Deeper searches go depth-first in child order.
     */
    private ListView _getFirstListViewFromViewGroup(ViewGroup vg){
        for (int i=0; i<vg.getChildCount(); i++)
        {
            final View view = vg.getChildAt(i);
            if (view instanceof ListView)
            {
                return (ListView) view;
            }
        }
        for (int i=0; i<vg.getChildCount(); i++)
        {
            final View view = vg.getChildAt(i);
            if (view instanceof ViewGroup)
            {
            	ListView lv = _getFirstListViewFromViewGroup((ViewGroup)view);
            	if (lv != null)
            		return lv;
            }
        }
        return null;
    }
    
    /**
     * Calls Preference's declared no-argument onClick through reflection, with access forced, so
     * it acts like a tap on the preference. Reflection failures are printed and swallowed.
     */
    public void emulateClickOnPreference(Preference pref){
		try {
			Method m = Preference.class.getDeclaredMethod("onClick", (Class[])null);
			m.setAccessible(true);
			m.invoke(pref, (Object[])null);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
    }

    protected void sendAnalyticsReport(AnalyticsControllerConstants.EAnalyticsEvents screenName){
    	final ISettingsUiCtrlActions settingsCtrl = 
          	mUiController.getSettingsUICBase().getUICtrlEvents();
    	// Reports only when the FeatureAnalytics setting is on. It needs a connected controller.
    	if (settingsCtrl.getBool(ESetting.FeatureAnalytics)){
    		mUiController.getAnalyticsUICBase().getUICtrlEvents().collectAnalyticsData(screenName);
        }
    }
    
	@Override
	public void onMainActDestroyed()
	{
    	Log.d("SettingsActivityBase", "#3# -> SettingsActivityBase::onMainActDestroyed(): destroying this activity !");
		// The main activity is already gone, so onDestroy must not start it again.
		mbStartMainActOnDestroy = false;
		finish();
	}

	/**
	 * The following methods are GDStateListener callbacks.
	 */
	@Override
	public void onAuthorized() {
		MdmUtils.onAuthorized(getClass().getSimpleName());
	}

	@Override
	public void onLocked() {
		Log.d("SettingsActivityBase", "GD: SettingsActivityBase.onLocked() called.");
	}

	@Override
	public void onUpdateConfig(final Map<String, Object> config) {
		Log.d("SettingsActivityBase", "GD: SettingsActivityBase.onUpdateConfig() called. Parameter: " + config);
		// The policy drives two things: sharing is turned off while enforced and restored
		// otherwise (written only when connected), and the clipboard is restricted or unrestricted
		// to match.
		final boolean isDataLeakage = MdmUtils.isDataLeakagePolicyEnforced();

		if (mSettingsUiCtrl != null)
		{
			mSettingsUiCtrl.set(ESetting.FeatureSocialMediaShare, Boolean.valueOf(!isDataLeakage));
		}
		
		if (isDataLeakage)
		{
			MdmUtils.restrictClipboard();
		} 
		else 
		{
			MdmUtils.unrestrictClipboard();
		}
	
		CustomToast.makeCustText(this,
			getResources().getString(R.string.tDataLeakageMessage) + " " + 
			(isDataLeakage ? 
			getResources().getString(R.string.tDataLeakageEnforced) : 
	        getResources().getString(R.string.tDataLeakageNotEnforced)), Toast.LENGTH_SHORT).show();

		// Restarts this screen with its original intent so it is rebuilt under the new policy. The
		// flag is cleared first so the finishing instance does not also launch MainActivity.
		Intent intent = getIntent();
		mbStartMainActOnDestroy = false;
		finish();
		startActivity(intent);		
	}

	@Override
	public void onUpdatePolicy(final Map<String, Object> policy) {
		Log.d("SettingsActivityBase", "GD: SettingsActivityBase.onUpdatePolicy() called. Parameter: " + policy);
	}

	@Override
	public void onUpdateServices() {
		Log.d("SettingsActivityBase", "GD: SettingsActivityBase.onUpdateServices() called.");
	}

	@Override
	public void onWiped() {
		// Reaches the push controller through the service's static Instance() rather than the
		// bound controller, so it does not depend on this activity having connected.
		final IPushCtrlActions ctrl = BriaVoipService.Instance().GetController().getPushCtrl().getEvents();
		
		MdmUtils.onWiped(this.getClass().getSimpleName(), ctrl);
	}

}
