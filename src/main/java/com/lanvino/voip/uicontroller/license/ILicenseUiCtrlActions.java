/*
 * Declares the licence screen's contract: whether a licence type is held, starting and cancelling
 * verification of a key, and the screen's texts, link and connection type. The verification result
 * goes to ILicenseUiCtrlObserver.
 */
package com.lanvino.voip.uicontroller.license;

import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * Actions of the licence UI controller: licence state, verification and the texts of the licence screen.
 */
public interface ILicenseUiCtrlActions extends IUICtrlEvents {
	/**
	 * Idle, or which of the two licence types is being verified. getVerifyingUiState reports it
	 * for a given type.
	 */
	public enum ELicenseUiCtrlState implements IUIStateEnum {
		eIdle, eVerifyingBaseLicense, eVerifyingG729License
	}

	boolean isLicensed(ELicenseType type);

	void validateLicense(ELicenseType type, String key);

	void cancelValidation(ELicenseType type);

	String getLicenseVerificationErrorMessage(ELicenseVerificationError error);

	INetworkCtrlObserver.EConnType getConnectionType();

	ELicenseUiCtrlState getVerifyingUiState(ELicenseType type);

	String getStringOnTheTop(ELicenseType type);

	String getPurchaseLink(ELicenseType type);
}
