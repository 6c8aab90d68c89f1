/*
 * Judges authentication data from a sender and returns whether it is accepted.
 */
package com.solmetro.gt.delegation;

import org.apache.http.util.ByteArrayBuffer;

public interface AuthValidator {

	boolean validateAuth( String sender, ByteArrayBuffer data );
	
}
