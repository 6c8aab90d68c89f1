/*
 * Server side of authentication: stores one validator and passes it to the registry when
 * setIccManager is called. It has no queue, and unlike the other delegates setIccManager here is
 * not synchronized.
 */
package com.solmetro.gt.delegate;

import com.solmetro.gt.delegation.AuthServer;
import com.solmetro.gt.delegation.AuthValidator;
import com.solmetro.gt.delegation.GeneralServicesException;
import com.solmetro.gt.ndkproxy.icc.IccConnectionRegistry;
import com.solmetro.gt.ndkproxy.util.GTLog;

final class AuthServerImpl
	implements AuthServer
{
	private static final String TAG = AuthServerImpl.class.getSimpleName();

	AuthValidator authValidator;
	private IccConnectionRegistry iccManager;

	public AuthServerImpl()
	{
		GTLog.log( 16, TAG, "AuthDelegationServerImpl() IN\n" );
		GTLog.log( 16, TAG, "AuthDelegationServerImpl() OUT\n" );
	}
	
	public final void setValidator( final AuthValidator theValidator ) throws GeneralServicesException
	{
		// A null first argument leaves the field null, so a later call is still accepted.
		if ( authValidator != null )
		{
			throw new GeneralServicesException();
		}
		
		this.authValidator = theValidator;
	}
	
	public final void setIccManager( final IccConnectionRegistry icc )
	{
		GTLog.log( 16, TAG, "setIccManager(" + icc + ") IN\n" );
		iccManager = icc;
		
		try 
		{
			// A failure is only logged, and the registry stays assigned.
			iccManager.setAuthValidator( authValidator );
		} 
		catch ( GeneralServicesException e ) 
		{
			GTLog.log( 12, TAG, "setIccManager() exception " + e.getMessage() );
		}
		
		GTLog.log( 16, TAG, "setIccManager() OUT\n" );
	}
}
