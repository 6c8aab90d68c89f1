package com.solmetro.gt.delegation;

import org.apache.http.util.ByteArrayBuffer;

/**
 * appcode is an out-parameter; authorize may set a value through IntHolder.setValue.
 */
public interface ServiceCallback {

	// method to deliver response
	public void onResponse( final String chatId, final int result, final String data, final String method );
	
	// method to authorize, used when an incoming service is detected to approve/deny the request
	public boolean authorize( final String sender, final ByteArrayBuffer descriptor, 
								final ByteArrayBuffer parameters, final IntHolder appcode );
}
