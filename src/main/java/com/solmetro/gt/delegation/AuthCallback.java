/*
 * Receives authentication results and data for requests made through AuthClient.
 */
package com.solmetro.gt.delegation;

public interface AuthCallback {

	void onAuthResult( int status );
	
	void onAuthData( byte[] auth, String authMechanismUri, boolean isValid );
	
}
