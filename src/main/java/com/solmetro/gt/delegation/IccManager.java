/*
 * Facade that hands out the auth, activation and service client and server objects. It also
 * manages state listeners and named services, and, through IntentHandler, reports whether it can
 * handle an Intent.
 */
package com.solmetro.gt.delegation;

public interface IccManager
	extends IntentHandler
{
	enum ForegroundPreference
	{
		PreferMeInForeground,
		PreferPeerInForeground,
		NoForegroundPreference;
		
		public static ForegroundPreference fromInt( final int i )
		{
			// 0 maps to PreferMeInForeground, 1 to PreferPeerInForeground, and any other value,
			// negatives included, to NoForegroundPreference.
			return i == 0 ? PreferMeInForeground : ( i == 1 ? PreferPeerInForeground : NoForegroundPreference );
		}
	}
	
	public AuthClient getAuthClient();

	public void addStateListener( StateListener listener );

	public boolean hasService( String name );

	public AuthServer getAuthServer();

	public void removeStateListener( StateListener listener );

	public void releaseService( String name );
	
	public ActivationClient getActivationClient();

	public ActivationServer getActivationServer();
	
	public ServiceClient getServiceClient( );

	public ServiceServer getServiceServer( );

	public void reset();

	public IccManagerState getState();
	
}
