package com.solmetro.gt.delegation;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Same contract as ServiceCallback.authorize, without the response method.
 */
public interface ServiceAuthorizer
{
	// method to authorize, used when an incoming service is detected to approve/deny the request
	public boolean authorize( final String sender, final ByteArrayBuffer descriptor, 
								final ByteArrayBuffer parameters, final IntHolder appcode );
}
