/*
 * Sends activation requests; setCallback registers the single callback that receives their
 * outcomes.
 */
package com.solmetro.gt.delegation;

public interface ActivationClient
{
	void sendActivationRequest( String app, String service, String serviceVersion, String method, String params, String signature ) throws ServicesException;
	
	void setCallback( ActivationCallback theCallback ) throws GeneralServicesException;
}
