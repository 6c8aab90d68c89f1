/*
 * Lazily creates one shared IccControllerImpl and returns it on every later call.
 */
package com.solmetro.gt.delegation;

import android.content.Context;

import com.solmetro.gt.delegate.IccControllerImpl;

public final class IccManagerFactory
{
	private static IccControllerImpl instance = null;

	public static synchronized IccManager getInstance( Context context, IccManagerListener listener )
	{
		// When both arguments are null, nothing is created and the current instance is returned,
		// which is null before the first creation.
		if ( context != null || listener != null )
		{
			if ( instance == null )
			{
				instance = new IccControllerImpl( context, listener );
			}
		}
		return instance;
	}
	
}
