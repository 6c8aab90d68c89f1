package com.solmetro.gt.delegation;

import android.os.Bundle;

/**
 * Outgoing service calls; replies arrive through the ServiceCallback given to setServiceCallback.
 */
public interface ServiceClient {

	// method to start operation
	public String callService( String app, String service, String method, String serviceVersion, Bundle parameters, String[] requiredAuthorizers, IccManager.ForegroundPreference fgPreference ) throws ServicesException;
	
	// setter for service callback
	public void setServiceCallback( ServiceCallback serviceCallback ) throws GeneralServicesException;
	
	// method to cancel
	public void cancel( String chatId ) throws ServicesException;
}
