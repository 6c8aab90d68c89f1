/*
 * Receives the outcome of an activation request sent through ActivationClient.
 */
package com.solmetro.gt.delegation;

public interface ActivationCallback {

	abstract void onActivationResponse( int status, String params, String activationDetails, String certFingerprint, boolean isValid );
	
}
