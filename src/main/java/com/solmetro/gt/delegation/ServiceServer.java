/*
 * Server side of a service exchange. setAuthorizer installs the authorizer for incoming requests,
 * sendRequest sends parameters for a chat id, and cancel ends that chat.
 */
package com.solmetro.gt.delegation;

import android.os.Bundle;

public interface ServiceServer
{
	// setter for ServiceAuthorizer
	public void setAuthorizer( final ServiceAuthorizer authorizer ) throws GeneralServicesException;
	
	// method to cancel
	public void cancel( final String chatId ) throws ServicesException;

	public void sendRequest( final String chatId, final Bundle parameters, final IccManager.ForegroundPreference fgPrefs, final String[] requiredAuthorizers, final String app ) throws ServicesException;
}
