/*
 * Stand-in for Google Play's licensing library (com.android.vending.licensing), which is not
 * served: the policy that turns the licensing service's answers into allowing access or not.
 */
package com.android.vending.licensing;

public interface Policy {
	int LICENSED = 0x0100;
	int NOT_LICENSED = 0x0231;
	int RETRY = 0x0123;

	void processServerResponse(int response);

	boolean allowAccess();
}
