/*
 * Client side of activation requests. sendActivationRequest forwards straight to the registry once
 * one is set; before that it parks each request in the queue. setIccManager first hands the stored
 * callback to the registry, then drains the queue. Both methods synchronize on this object, so a
 * request cannot be queued while a drain is running and then be left behind. Failures of queued
 * requests are reported through the callback instead of being thrown, because the original caller
 * has already returned.
 */
package com.solmetro.gt.delegate;

import com.solmetro.gt.delegation.ActivationCallback;
import com.solmetro.gt.delegation.ActivationClient;
import com.solmetro.gt.delegation.GeneralServicesException;
import com.solmetro.gt.delegation.ServicesException;
import com.solmetro.gt.ndkproxy.icc.IccConnectionRegistry;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.LinkedList;

/**
 * Holds activation requests until setIccManager supplies a registry, then forwards them in
 * arrival order.
 */
public final class ActivationClientImpl
	implements ActivationClient
{
	private static final String TAG = ActivationClientImpl.class.getSimpleName();

	/**
	 * Stays null until setIccManager runs; sendActivationRequest checks it to decide between
	 * forwarding and queueing.
	 */
	private IccConnectionRegistry iccManager = null;
	private ActivationCallback callback = null;

	/**
	 * FIFO list: add appends at the tail and remove takes from the head, so replay keeps arrival
	 * order.
	 */
	private LinkedList<QueuedActivationRequest> queue;
	
	/**
	 * Snapshot of the six sendActivationRequest arguments, kept until a registry exists.
	 */
	private final class QueuedActivationRequest {
    	/**
    	 * Each argument is stored in the field of the same name.
    	 */
    	public QueuedActivationRequest( String app, String service, String serviceVersion, String method, String params, String signature ) {
    		this.app = app; 
    		this.service = service;
    		this.serviceVersion = serviceVersion;
    		this.method = method;
    		this.params = params;
    		this.signature = signature;
    	}
    	
    	public String app;
    	public String service;
    	public String serviceVersion;
    	public String method;
    	public String params;
    	public String signature;
    }


	public ActivationClientImpl()
	{
		GTLog.log( 16, TAG, "ActivationDelegationClientImpl() IN\n" );
		// Created here so that requests can be queued before any registry arrives.
		queue = new LinkedList<QueuedActivationRequest>();
		GTLog.log( 16, TAG, "ActivationDelegationClientImpl() OUT\n" );
	}

	/**
	 * Only the first callback is kept. It reaches the registry only when setIccManager runs, so
	 * set it before then.
	 */
	public final void setCallback( final ActivationCallback theCallback ) throws GeneralServicesException
	{
		// A first call with null leaves the field null, so a later call is still accepted.
		if ( callback != null )
		{
			throw new GeneralServicesException();
		}
		
		this.callback = theCallback;
	}

	public final synchronized void setIccManager( final IccConnectionRegistry icc )
	{
		GTLog.log( 16, TAG, "setIccManager(" + icc + ") IN\n" );
		// The next line dereferences this, so icc must not be null.
		iccManager = icc;

		try 
		{
			// A failure here is only logged; the field stays set and the queue is still drained.
			iccManager.setActivationCallback( callback );
		} 
		catch( GeneralServicesException e ) 
		{
			GTLog.log( 12, TAG, " setIccManager() exception " + e.getMessage() );
		}		
		
		// process any queued requests
		QueuedActivationRequest request = null;
		while ( !queue.isEmpty() )
		{
			// Each request is removed before it is sent, so a failed send is not retried.
			request = queue.remove();
			
			GTLog.log( 16, TAG, " setIccManager() processing queued act req: " + request.app );
			
			try 
			{
				iccManager.sendActivationRequest( request.app, request.service, request.serviceVersion, request.method, request.params, request.signature );
			} 
			catch( ServicesException e ) 
			{
				GTLog.log( 12, TAG, "setIccManager() Exception: " + e.getMessage() + "\n" );
				// Failure report: status 0, null params and details, the app name in the
				// certFingerprint slot, and isValid false. With no callback the failure is only
				// logged.
				if ( callback != null)
				{
					callback.onActivationResponse( 0, null, null, request.app, false );
				}
			}
		}
		
		GTLog.log( 16, TAG, "setIccManager() OUT\n" );
	}

	
	public final synchronized void sendActivationRequest( String app, String service, String serviceVersion, String method, String params, String signature ) throws ServicesException {
		GTLog.log( 16, TAG, "sendActivationRequest( " + app + " ) IN\n" );

		// This direct path rethrows ServicesException to the caller, unlike the replay in
		// setIccManager.
		if ( iccManager != null )
		{
			GTLog.log( 16, TAG, " sendActivationRequest() processing right away" );
			try
			{
				iccManager.sendActivationRequest( app, service, serviceVersion, method, params, signature );
			}
			catch ( ServicesException e )
			{
				GTLog.log( 12, TAG, " sendActivationRequest() GTServicesException:" );
				e.getStackTrace();
				throw e;
			}
		}
		else
		{
			GTLog.log( 16, TAG, " sendActivationRequest() saving for later processing" );
			// No registry yet, so keep the request for setIccManager to replay.
			queue.add( new QueuedActivationRequest( app, service, serviceVersion, method, params, signature ) );
		}

		GTLog.log( 16, TAG, "sendActivationRequest() OUT" );
    }

}
