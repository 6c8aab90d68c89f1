/*
 * Sends authentication requests to an app and registers the callback for the results.
 */
package com.solmetro.gt.delegation;

public interface AuthClient {

	void setCallback( AuthCallback callback ) throws GeneralServicesException;

	void sendAuthRequest( String toApp ) throws ServicesException;

}
