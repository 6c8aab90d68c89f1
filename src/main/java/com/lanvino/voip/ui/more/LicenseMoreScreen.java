/*
 * Takes a licence key typed by the user and asks the licence UI controller to validate it for one
 * licence type. The type is chosen from the screen id the UI controller reports as shown. The
 * screen observes the controller between onCreate and onDestroy and shows a verifying message on
 * click. That message is replaced with the outcome when the verification callback for the same
 * type arrives, and refresh fills the info line with the controller's text for that type.
 */
package com.lanvino.voip.ui.more;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlObserver;
import com.solmetro.gd.R;

/**
 * Enters the licence key of its type (the base licence, or the G729 licence under G729LicenceKey) and has the licence UI controller verify it; the result is shown
 * under the key.
 */
public class LicenseMoreScreen extends BaseScreen implements ILicenseUiCtrlObserver, View.OnClickListener {

	private EditText	mKey;
	private TextView	mResult;

	public LicenseMoreScreen(MainActivity mainActivity) {
		super(mainActivity);
	}

	private ILicenseUiCtrlActions getLicenseUICtrl() {
		return getMainActivity().getUIController().getLicenseUICBase().getUICtrlEvents();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.license_more_screen;
	}

	@Override
	protected void onCreate() {
		mKey = (EditText) getScreenLayout().findViewById(R.id.etLicenseKey);
		mResult = (TextView) getScreenLayout().findViewById(R.id.tvLicenseResult);
		getScreenLayout().findViewById(R.id.bLicenseVerify).setOnClickListener(this);
		getMainActivity().getUIController().getLicenseUICBase().getObservable().attachObserver(this);
	}

	/** The G729 licence under G729LicenceKey, else the base licence: the screen shown is known once it shows. */
	private ELicenseType getLicenseType() {
		return getMainActivity().getUIController().getScreenClassId() == EScreen.G729LicenceKey.getScreenID()
				? ELicenseType.eG729License : ELicenseType.eBaseLicense;
	}

	@Override
	protected void onRefresh() {
		// Posted to the layout so it runs after the current message, once the screen id read by
		// getLicenseType has switched to this screen. It does nothing if getMainActivity() returns
		// null by then.
		getScreenLayout().post(new Runnable() {
			@Override
			public void run() {
				if (getMainActivity() != null)
					((TextView) getScreenLayout().findViewById(R.id.tvLicenseInfo)).setText(getLicenseUICtrl().getStringOnTheTop(getLicenseType()));
			}
		});
	}

	@Override
	protected void onDestroy() {
		getMainActivity().getUIController().getLicenseUICBase().getObservable().detachObserver(this);
	}

	@Override
	public void onClick(View v) {
		mResult.setText(LocalString.getStr(R.string.tLicenseVerifying));
		// The key is trimmed of surrounding whitespace before validation; the answer is shown by
		// onRequestedLicenseVerified2, not here.
		getLicenseUICtrl().validateLicense(getLicenseType(), mKey.getText().toString().trim());
	}

	@Override
	public void onRequestedLicenseVerified2(ELicenseType type, boolean approved, String reasonIfNotApproved, ELicenseVerificationError error) {
		// Results for the other licence type are dropped, so a base-licence answer never
		// overwrites the G729 screen's result, and a G729 answer never overwrites the base
		// screen's.
		if (getMainActivity() == null || type != getLicenseType())
			return;
		// Text precedence: approval gives the approved string. Otherwise the reason is shown if
		// non-null, else the controller's message for the error code.
		mResult.setText(approved ? LocalString.getStr(R.string.tLicenseApproved)
				: reasonIfNotApproved != null ? reasonIfNotApproved : getLicenseUICtrl().getLicenseVerificationErrorMessage(error));
	}

	@Override
	public EScreen getScreen() {
		return EScreen.LicenseMoreScreen;
	}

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
}
