/*
 * Shows a screen of color pickers where the user edits the app's theme colors, then applies them
 * to the settings controller or resets them to defaults. onCreate checks that the VoIP service is
 * running, builds two parallel lists pairing each color setting with a shared-preference key,
 * loads the preference XML and layout, and wires the two buttons. When the UI controller connects,
 * onConnected copies the current setting values into shared preferences so the pickers display
 * them. Apply reads the picked ints back into the settings; reset writes the defaults. Both
 * buttons go through a confirmation dialog that finishes the activity on OK, and state-listener
 * callbacks are passed on to MdmUtils.
 */
package com.lanvino.voip.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.util.BriaPreferenceActivity;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.GDStateListener;
import com.solmetro.gd.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class CustomColorPickerPreferenceActivity extends BriaPreferenceActivity<BriaVoipService,IUIController> implements View.OnClickListener, GDStateListener {

    
	/**
	 * Color settings in display order; entry i pairs with entry i of mGuiKeys, so both lists must
	 * keep the same length and order.
	 */
	private ArrayList<ESetting>		mSettings = new ArrayList<ESetting>();
	/**
	 * String resource IDs of the shared-preference keys under which each picker stores its int
	 * color; parallel to mSettings.
	 */
	private ArrayList<Integer>	    mGuiKeys  = new ArrayList<Integer>();
	private IUIController			mUiController;
	/**
	 * True only when the service existed in onCreate; onStart, onStop and onConnected skip their
	 * work otherwise, because the lists and views were never set up.
	 */
	private boolean					mbInitialized = false;
	/**
	 * Assigned in onConnected and null before it, which is why apply, reset and onUpdateConfig
	 * test it first.
	 */
	private ISettingsUiCtrlActions	mSettingsUiCtrl;
	private Button					mResetColorBtn;
	private Button					mApplyColorBtn;
	private View	                mDivider;
	private SharedPreferences       mSharedPreferences;

	public CustomColorPickerPreferenceActivity()
	{
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// Window features must be requested before setContentView, which runs later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		if (Utils.isGoodDynamicsBuild()) {
			GDAndroid.getInstance().activityInit(this);
		}
	   	
		// Without the service there is no controller to read or write colors, so the user is sent
		// to the splash screen and this activity ends.
		if (null == BriaVoipService.Instance()) 
		{
			Log.e("ColorPickerPrefActiv", "ColorPickerPrefAct::onCreate() called when BriaVoipService is not initialized !");
			// service is not initialized -> close
			startActivity(new Intent(this, SplashScreenActivity.class));
			finish();
			mbInitialized = false;
		}
		else 
		{
			mbInitialized = true;
			// The lists must be filled before onConnected, whose editAllColors indexes both of
			// them.
			_fillSettingsAndGuiKeysArrays();
			addPreferencesFromResource(R.xml.custom_colors);
			setContentView(R.layout.color_list);
			
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			
			mDivider =  findViewById(R.id.divider);
			mResetColorBtn = (Button) findViewById(R.id.color_reset_btn);
			mResetColorBtn.setOnClickListener(this);
			mApplyColorBtn = (Button) findViewById(R.id.color_apply_btn);
			mApplyColorBtn.setOnClickListener(this);
			// Apply starts disabled; the button is exposed through getApplyColorButton.
			mApplyColorBtn.setEnabled(false);
			
			// The divider is shown only when both buttons are enabled; since apply was just
			// disabled, it starts hidden.
			int nDividerVisibility = (mApplyColorBtn.isEnabled() && mResetColorBtn.isEnabled()) ? View.VISIBLE : View.GONE;
			mDivider.setVisibility(nDividerVisibility);
			
		}

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Colors the bars, list and buttons from the current settings each time the screen becomes
		// visible.
		if( mbInitialized )
			recolorScreen();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		if (mbInitialized)
		{
			// Notifies every ColorPickerPreference in the tree, including nested groups, that the
			// activity stopped.
			_callActivityStoppedOnEachColorPickerPref(getPreferenceScreen());
			// Any stop that is not already a finish ends the activity, so returning later creates
			// a fresh instance that reloads the colors.
			if (!isFinishing()) {				
				Log.d("ColorPickerPrefActiv", "ColorPickerPrefAct::onStop() this=0x"+Integer.toHexString(hashCode())+" calling this.finish()");
				finish();
			}
		}
	}
	
	@Override
	protected void onConnected(IUIController uiController)
	{
		if( mbInitialized )
		{
			mUiController = uiController;
			mSettingsUiCtrl = mUiController.getSettingsUICBase().getUICtrlEvents();
			
			// Pushes the current setting values into shared preferences so each picker opens on
			// the stored color.
			editAllColors();
			
			// Reset is enabled only when at least one color differs from its default.
			boolean areColorsDifferentFromDefault = !_areColorsSameAsDefaultOnes();
			mResetColorBtn.setEnabled(areColorsDifferentFromDefault);
		}
	}

	@Override
	public void onBackPressed() {
		// Back opens the preferences screen; this activity then stops, and onStop finishes it.
		startActivity(new Intent(this, PreferencesAct.class));
	}
	
	private String correctTransparencyIfNecessary(ESetting setting) {
		return Utils.correctTransparencyIfNecessary(mSettingsUiCtrl.getStr(setting), setting);
	}

	private void editAllColors() {
		for (int nIdx = 0; nIdx < mSettings.size(); nIdx++) {
			// One editor and commit per color; commit writes synchronously, so each key is stored
			// before the next is read.
			SharedPreferences.Editor  editor = mSharedPreferences.edit();
			String colorHex = correctTransparencyIfNecessary( mSettings.get(nIdx) );
			int colorInt = ColorPickerPreference.convertToColorInt(colorHex);
			// The key comes from mGuiKeys at the same index, e.g. index 4 pairs ColorNavBar with
			// ColorNavBar_PrefKey.
			editor.putInt(getString(mGuiKeys.get(nIdx).intValue()), colorInt);
			editor.commit();
		}
	}

	@Override
	public void onClick(View buttonView) 
	{
		// The button's view ID doubles as the dialog ID, so onCreateDialog chooses its text from
		// it, and Android's managed dialogs reuse the dialog created for that ID.
		showDialog(buttonView.getId());
	}
	
	@Override
	protected Dialog onCreateDialog(final int BtnId)
	{
		String dialogTitle = null;
		String dialogMessage = null;
		
		// Any ID other than the two buttons leaves title and message null.
		if(BtnId == R.id.color_apply_btn)
		{
			dialogTitle   = getString(R.string.tApplyColorTitle);		
			dialogMessage = getString(R.string.tApplyColorMessage);
		}		
		else if(BtnId == R.id.color_reset_btn)
		{
			dialogTitle   = getString(R.string.tResetColorTitle);		
			dialogMessage = getString(R.string.tResetColorMessage);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Kept in a local so the positive listener can finish the activity; inside the listener,
		// this refers to the listener.
		final CustomColorPickerPreferenceActivity activity = this;
		builder.setTitle(dialogTitle)
		       .setMessage(dialogMessage)
		       .setCancelable(false)
			   .setNegativeButton(mUiController.getContext().getString(R.string.tNo),
		               new DialogInterface.OnClickListener()
			   			{
		               		public void onClick(DialogInterface dialog, int id) 
		               		{
		               			// Choosing No only closes the dialog; no setting changes.
		               			dialog.cancel();
		               			dialog.dismiss();
		               		}
		               	} 
		                )		       
		       .setPositiveButton(mUiController.getContext().getString(R.string.tOk),
	                new DialogInterface.OnClickListener()
				   			{
			               		public void onClick(DialogInterface dialog, int id) 
			               		{
		           					// Applies or resets first, then closes the dialog and finishes
		           					// the activity.
		           					applyColor(BtnId);
			               			dialog.cancel();
			               			((Activity)activity).finish();
			               		}
			               	});
		return builder.create();
	}
	
	private void applyColor(int  BtnId)
	{

		// When mSettingsUiCtrl is still null, nothing is written, but the dialog still finishes
		// the activity.
		if(BtnId == R.id.color_apply_btn)
		{
			
			if (mSettingsUiCtrl != null) 
				saveColorPreferences();
		}
		else if(BtnId == R.id.color_reset_btn)
		{
			if (mSettingsUiCtrl != null) 
				restoreColorPreferences();
		}
		
	}

        private void recolorScreen() 
        {
            // Each entry colors one view from one setting and mode; the reset and apply buttons
            // each get two entries, one from ColorNavBar inverted and one from ColorBrandDefault
            // with the extra flag.
            Collection<ColoringData> datas = new ArrayList<ColoringData>();

            datas.add(new ColoringData(R.id.color_picker_topActionBar, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple));
            datas.add(new ColoringData(R.id.color_picker_title, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse));
            datas.add(new ColoringData(android.R.id.list, null, ESetting.ColorSelection, ColoringHelper.EColoringMode.Simple, true));
            
            datas.add(new ColoringData(R.id.color_picker_bottomActionBar, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Simple));
            datas.add(new ColoringData(R.id.color_reset_btn, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse));
            datas.add(new ColoringData(R.id.color_reset_btn, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
            datas.add(new ColoringData(R.id.color_apply_btn, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse));
            datas.add(new ColoringData(R.id.color_apply_btn, null, ESetting.ColorBrandDefault, ColoringHelper.EColoringMode.Simple, true));
            
            datas.add(new ColoringData(R.id.divider, null, ESetting.ColorSegControl, ColoringHelper.EColoringMode.Simple));

            // The content frame is the root, so lookups cover the whole layout, including the
            // list.
            ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
            ColoringHelper.colorViews(root, datas);

        }
	
	
	private void restoreColorPreferences() {
	    for (ESetting el : mSettings) {
	        // Writes each setting's default string back to the controller; shared preferences are
	        // left as they are because the activity finishes right after.
	        String setting = mSettingsUiCtrl.getDefaultValues().getStr(el);
	        mSettingsUiCtrl.set(el, setting);
	    }
	}
	
	private void saveColorPreferences() 
	{
		for (int nIdx = 0; nIdx < mSettings.size(); nIdx++) {
			// Reads the int a picker stored; a missing key falls back to 0xFFFFFF9C. toHexString
			// drops leading zeros, e.g. 0xFFFFFF9C gives "ffffff9c", but 0x00FF0000 gives
			// "ff0000".
			String strSettingStr = Integer.toHexString(mSharedPreferences.getInt(getString(mGuiKeys.get(nIdx).intValue()), 0xFFFFFF9C));
			com.lanvino.common.util.Log.d("ColorPickerScreen", "Saving hex: " + strSettingStr);
			// The hex string is adjusted per setting by Utils.correctTransparencyIfNecessary
			// before it is stored in the controller.
			mSettingsUiCtrl.set(mSettings.get(nIdx), Utils.correctTransparencyIfNecessary(strSettingStr, mSettings.get(nIdx)));
		}
	}
	
	private boolean	_areColorsSameAsDefaultOnes()
	{
		// A null controller counts as differing from the defaults, so the reset button stays
		// enabled.
		if( null != mSettingsUiCtrl )
		{
			for( ESetting enSetting : mSettings )
			{
				String strSettingValue = mSettingsUiCtrl.getStr( enSetting );
				String strDefValueOfSetting = mSettingsUiCtrl.getDefaultValues().getStr( enSetting );
				// A null current value is skipped and so counts as matching. The comparison
				// ignores case, so "FF0000" equals "ff0000".
				if( null != strSettingValue )
					if( !strSettingValue.equalsIgnoreCase( strDefValueOfSetting ) )
						return false;
			}
		}
		else
		{
			com.lanvino.common.util.Log.w("ColorPickerPrefActiv", "this f-on is called too early, mSettingsUiCtrl is not yet initialized");
			return false;
		}
		
		return true;
	}

	public Button getResetColorButton() { return mResetColorBtn; }
	
	public Button getApplyColorButton() { return mApplyColorBtn; }

	private void	_callActivityStoppedOnEachColorPickerPref( PreferenceGroup grpPref )
	{
		// Recurses into nested PreferenceGroups, so pickers inside categories are reached too.
		int nCountOfChildren = grpPref.getPreferenceCount();
		for( int nChildIdx = 0; nChildIdx < nCountOfChildren; nChildIdx++ )
		{
			Preference pref = grpPref.getPreference( nChildIdx );
			if( pref instanceof ColorPickerPreference )
			{
				((ColorPickerPreference)pref).activityStopped();
			}
			else if( pref instanceof PreferenceGroup )
				_callActivityStoppedOnEachColorPickerPref( (PreferenceGroup)pref );
		}
	}

	private void _fillSettingsAndGuiKeysArrays() 
	{
		// The order here must match the mGuiKeys additions below, entry for entry; both lists get
		// 19 items.
		mSettings.add(ESetting.ColorBrandDefault);
		mSettings.add(ESetting.ColorBrandTint);
		mSettings.add(ESetting.ColorSelection);
		mSettings.add(ESetting.ColorTabBar);
		mSettings.add(ESetting.ColorNavBar);
		mSettings.add(ESetting.ColorAuxNavBar);
		mSettings.add(ESetting.ColorSearchBar);
		mSettings.add(ESetting.ColorSegControl);
		mSettings.add(ESetting.ColorPhoneCall);
		mSettings.add(ESetting.ColorPhoneNumberBackground);
		mSettings.add(ESetting.ColorPhoneNumberText);
		mSettings.add(ESetting.ColorPhoneBackground);
		mSettings.add(ESetting.ColorPhoneBackgroundExt);
		mSettings.add(ESetting.ColorPhoneBackgroundDividers);
		mSettings.add(ESetting.ColorPhoneText);
		mSettings.add(ESetting.ColorPhoneSelection);
		mSettings.add(ESetting.ColorCallKeypadBackground);
		mSettings.add(ESetting.ColorCallText);
		mSettings.add(ESetting.ColorCallBackground);

		
		mGuiKeys.add(R.string.ColorBrandDefault_PrefKey);
		mGuiKeys.add(R.string.ColorBrandTint_PrefKey);
		mGuiKeys.add(R.string.ColorSelection_PrefKey);	
		mGuiKeys.add(R.string.ColorTabBar_PrefKey);
		mGuiKeys.add(R.string.ColorNavBar_PrefKey);
		mGuiKeys.add(R.string.ColorAuxNavBar_PrefKey);
		mGuiKeys.add(R.string.ColorSearchBar_PrefKey);
		mGuiKeys.add(R.string.ColorSegControl_PrefKey);
		mGuiKeys.add(R.string.ColorPhoneCall_PrefKey);
		mGuiKeys.add(R.string.ColorPhoneNumberBackground_PrefKey);
		mGuiKeys.add(R.string.ColorPhoneNumberText_PrefKey);
		mGuiKeys.add(R.string.ColorPhoneBackground_PrefKey);
		mGuiKeys.add(R.string.ColorPhoneBackgroundExt_PrefKey);
		mGuiKeys.add(R.string.ColorPhoneBackgroundDividers_PrefKey);
		mGuiKeys.add(R.string.ColorPhoneText_PrefKey);
		mGuiKeys.add(R.string.ColorPhoneSelection_PrefKey);
		mGuiKeys.add(R.string.ColorCallKeypadBackground_PrefKey);
		mGuiKeys.add(R.string.ColorCallText_PrefKey);
		mGuiKeys.add(R.string.ColorCallBackground_PrefKey);
		
		
	}

    @Override
    public void onAuthorized() {
        // Hands the authorization event to MdmUtils with this class's simple name.
        MdmUtils.onAuthorized(this.getClass().getSimpleName());
    }

    @Override
    public void onLocked() {
        com.lanvino.common.util.Log.d("ColorPickerPrefActiv", "GD: CustomColorPickerPreferenceActivity.onLocked() called.");
        // Marks the locked state through MdmUtils; nothing on this screen changes.
        MdmUtils.setLocked(true);
    }

    @Override
    public void onUpdateConfig(Map<String, Object> config) {
        com.lanvino.common.util.Log.d("ColorPickerPrefActiv", "GD: CustomColorPickerPreferenceActivity.onUpdateConfig() called. Parameter: " + config);      
        // Enforcing the policy turns social-media sharing off and restricts the clipboard; lifting
        // it does the opposite.
        boolean isEnforced = MdmUtils.isDataLeakagePolicyEnforced();
        if (mSettingsUiCtrl != null) {
            mSettingsUiCtrl.set(ESetting.FeatureSocialMediaShare, Boolean.valueOf(!isEnforced));
        }
        if (isEnforced) {
            MdmUtils.restrictClipboard();
        } else {
            MdmUtils.unrestrictClipboard();
        }
        // The toast joins the data-leakage message with the enforced or not-enforced text,
        // separated by a space.
        CustomToast.makeCustText(this, getResources().getString(R.string.tDataLeakageMessage) 
                + " " 
                + (isEnforced ? getResources().getString(R.string.tDataLeakageEnforced) 
                        : getResources().getString(R.string.tDataLeakageNotEnforced)), 0)
                .show();
        // relaunch activity to update view

        Intent intent = getIntent();
        // Finishes and restarts with the same intent, so the views are rebuilt under the new
        // configuration.
        finish();
        startActivity(intent); 
    }

    @Override
    public void onUpdatePolicy(Map<String, Object> policy) {
        // Policy updates are only logged here.
        com.lanvino.common.util.Log.d("ColorPickerPrefActiv", "GD: CustomColorPickerPreferenceActivity.onUpdatePolicy() called. Parameter: " + policy); 
    }

    @Override
    public void onUpdateServices() {
        // Service updates are only logged here.
        com.lanvino.common.util.Log.d("ColorPickerPrefActiv", "GD: CustomColorPickerPreferenceActivity.onUpdateServices() called."); 
    }

    @Override
    public void onWiped() {
        // Fetches the push controller's event interface from the running service and passes it,
        // with the class name, to MdmUtils.onWiped.
        IPushCtrlActions pushCtrlActions = BriaVoipService.Instance().GetController().getPushCtrl().getEvents();
        MdmUtils.onWiped(this.getClass().getSimpleName(), pushCtrlActions); 
    }
}
