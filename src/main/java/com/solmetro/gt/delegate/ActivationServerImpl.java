/*
 * Server side of activation. There is no queue: setIccManager passes the stored validator to the
 * registry. sendActivationResponse2 forwards straight to the registry and rethrows any
 * ServicesException after logging it.
 */
package com.solmetro.gt.delegate;

import com.solmetro.gt.delegation.ActivationServer;
import com.solmetro.gt.delegation.ActivationValidator;
import com.solmetro.gt.delegation.GeneralServicesException;
import com.solmetro.gt.delegation.ServicesException;
import com.solmetro.gt.ndkproxy.icc.IccConnectionRegistry;
import com.solmetro.gt.ndkproxy.util.GTLog;

public final class ActivationServerImpl
	implements ActivationServer
{
	private static final String TAG = ActivationServerImpl.class.getSimpleName();

	/**
	 * Null until setIccManager runs; sendActivationResponse2 dereferences it without a check.
	 */
	private IccConnectionRegistry iccManager;
	private ActivationValidator callback;

	public ActivationServerImpl()
	{
		GTLog.log( 16, TAG, "ActivationDelegationServerImpl() IN\n" );
		GTLog.log( 16, TAG, "ActivationDelegationServerImpl() OUT\n" );
	}
	
	/**
	 * Only the first validator is kept. It is passed on only when setIccManager runs, so set it
	 * first.
	 */
	public final void setCallback( final ActivationValidator cbak ) throws GeneralServicesException
	{
		// A first call with null leaves the field null, so a later call is still accepted.
		if ( callback != null )
		{
			throw new GeneralServicesException();
		}
		callback = cbak;
	}
	
	public final synchronized void setIccManager( final IccConnectionRegistry icc )
	{
		GTLog.log( 16, TAG, "setIccManager(" + icc + ") IN\n" );
		iccManager = icc;
		
		try 
		{
			// If this fails it is only logged, and the registry stays assigned.
			iccManager.setActivationValidator( callback );
		} 
		catch( GeneralServicesException e ) 
		{
			GTLog.log( 12, TAG, "setIccManager() exception " + e.getMessage() );
		}
		
		GTLog.log( 16, TAG, "setIccManager() OUT\n" );
	}
	
	
	/**
	 * Needs setIccManager to have run first; nothing is queued here.
	 */
	public final void sendActivationResponse2( String app, int error, String params, String signature ) throws ServicesException {
		GTLog.log( 16, TAG, " sendActivationResponse() processing right away" );

		try
		{
			iccManager.sendActivationResponse( app, error, params, signature );
		}
		catch ( ServicesException e )
		{
			GTLog.log( 12, TAG, " sendActivationResponse() GTServicesException:" );
			e.getStackTrace();
			throw e;
		}
	}
}
