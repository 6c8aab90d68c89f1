/*
 * Sends activation responses and registers the single validator for incoming activation requests.
 */
package com.solmetro.gt.delegation;

public interface ActivationServer {

	void sendActivationResponse2( String app, int status, String params, String signature ) throws ServicesException;

	void setCallback( ActivationValidator callback ) throws GeneralServicesException;

}
