/*
 * A ServicesException fixed to SERVICES_GENERAL; the delegates throw it when a callback or
 * validator is set twice.
 */
package com.solmetro.gt.delegation;

public final class GeneralServicesException
	extends ServicesException
{
	public GeneralServicesException()
	{
		super( ServicesException.ErrorCode.SERVICES_GENERAL );
	}
	
}
