/*
 * Client side of authentication requests. It queues only the target app name until setIccManager
 * supplies a registry, then replays the names in arrival order. Both the replay and the direct
 * send pass the same fixed flags false and true and two nulls. The methods that touch the queue or
 * the registry are synchronized, so a queued name cannot slip past a drain. A replay failure is
 * reported through onAuthData; a direct failure is rethrown.
 */
package com.solmetro.gt.delegate;

import com.solmetro.gt.delegation.AuthCallback;
import com.solmetro.gt.delegation.AuthClient;
import com.solmetro.gt.delegation.GeneralServicesException;
import com.solmetro.gt.delegation.ServicesException;
import com.solmetro.gt.ndkproxy.icc.IccConnectionRegistry;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.LinkedList;

final class AuthClientImpl
	implements AuthClient
{
	private static final String TAG = AuthClientImpl.class.getSimpleName();

	private AuthCallback callback;
	private IccConnectionRegistry iccManager;
	
	/**
	 * FIFO of app names waiting for a registry; created in the constructor.
	 */
	private LinkedList<String> queue;
	
	public AuthClientImpl()
	{
		GTLog.log( 16, TAG, "AuthDelegationClientImpl() IN\n" );
		queue = new LinkedList<String>();
		GTLog.log( 16, TAG, "AuthDelegationClientImpl() OUT\n" );
	}
	
	public final void setCallback( final AuthCallback cbak ) throws GeneralServicesException
	{
		// A null first argument keeps the field null, so a later call still succeeds.
		if ( callback != null )
		{
			throw new GeneralServicesException();
		}
		
		this.callback = cbak;
	}
	
	public final synchronized void setIccManager( final IccConnectionRegistry icc )
	{
		GTLog.log( 16, TAG, "setIccManager(" + icc + ") IN\n" );
		iccManager = icc;
		
		try 
		{
			// A failure is logged only; queued names are still replayed afterwards.
			iccManager.setAuthCallback( callback );
		} 
		catch( GeneralServicesException e ) 
		{
			GTLog.log( 12, TAG, "setIccManager(" + icc + ") exception" + e.getMessage() );
		}
		
		// process any queued requests
		String toApp = null;
		while ( !queue.isEmpty() )
		{
			// The name is removed before it is sent, so a failure is not retried.
			toApp = queue.remove();
			
			GTLog.log( 16, TAG, " setIccManager() processing queued auth req: " + toApp );
			
			try 
			{
				iccManager.sendAuthRequest( toApp, false, true, null, null );
			} 
			catch( ServicesException e ) 
			{
				GTLog.log( 12, TAG, "setIccManager() Exception: " + e.getMessage() + "\n" );
				// Failure report: null auth data, the app name in the authMechanismUri slot, and
				// isValid false.
				if ( callback != null)
				{
					callback.onAuthData( null, toApp, false );
				}
			}
		}
		
		GTLog.log( 16, TAG, "setIccManager() OUT\n" );
	}
	

	public final synchronized void sendAuthRequest( String theApp ) throws ServicesException
	{
		GTLog.log( 16, TAG, "sendAuthRequest( " + theApp + " ) IN\n" );

		// Null until setIccManager; while null, names are queued rather than sent.
		if ( iccManager != null )
		{
			GTLog.log( 16, TAG, " sendAuthRequest() processing right away" );
			try
			{
				iccManager.sendAuthRequest( theApp, false, true, null, null );
			}
			catch ( ServicesException e )
			{
				GTLog.log( 12, TAG, " sendAuthRequest() GTServicesException:" );
				e.getStackTrace();
				throw e;
			}
		}
		else
		{
			GTLog.log( 16, TAG, " sendAuthRequest() saving for later processing" );
			queue.add( theApp );
		}

		GTLog.log( 16, TAG, "sendAuthRequest() OUT" );
	}
}
