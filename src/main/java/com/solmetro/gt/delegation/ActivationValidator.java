/*
 * Decides whether an incoming activation request is accepted.
 */
package com.solmetro.gt.delegation;

public interface ActivationValidator
{
	boolean validateActivation(String sender, String serviceId, String opCode, String clientApp, String params, String certFingerprint);
}
