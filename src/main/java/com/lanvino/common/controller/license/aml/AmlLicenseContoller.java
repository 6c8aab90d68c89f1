/*
 * Answers license queries from the Android Market licensing library instead of a license server.
 * The constructor reads the policy's cached decision and starts a check, and the inner callback
 * updates the licensed flag and a failure counter kept in settings. Failed checks schedule
 * rechecks on a Handler until the configured threshold is reached; then observers get onDontAllow.
 * isLicensed waits briefly for the first callback and treats failures below the threshold as
 * licensed. When the CHECK_LICENSE permission is not granted, the app is treated as free and every
 * query reports licensed.
 */
package com.lanvino.common.controller.license.aml;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.ConditionVariable;
import android.os.Handler;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.lanvino.common.controller.license.ELicenseType;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

public class AmlLicenseContoller implements ILicenseCtrlActions
{
	// Generate your own 20 random bytes, and put them here.
	public static final byte[] SALT = new byte[] {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	
	private LicenseChecker licenseChecker = null;
	private AmlLicenseCheckerCallback licenseCheckerCallback = null;
	/**
	 * Starts true, so queries report licensed until the policy or a callback says otherwise.
	 */
	private boolean licensed = true;
	private Context mContext = null;
	/**
	 * isLicensed waits on this gate; any callback opens it, and so does a cached allow at
	 * construction.
	 */
	private ConditionVariable firstCallback = new ConditionVariable();
	private ISettings<ESetting> mSettings = null;
	/**
	 * When true, no checker is built and licenseChecker stays null.
	 */
	private boolean mIsFreeMarketApplication = false;
	
	
	public AmlLicenseContoller( Context context, IAmlLicenceObserver observer, ISettings<ESetting> settings )
	{
		mContext = context;
		mSettings = settings;
		
		// Check if the application is the free market application
		mIsFreeMarketApplication = mContext.checkCallingOrSelfPermission( "com.android.vending.CHECK_LICENSE" ) != PackageManager.PERMISSION_GRANTED;
		
		Log.d( "AmlLicenseContoller", "Constructor - free market application: " + mIsFreeMarketApplication );
		
		if ( mIsFreeMarketApplication == false )
		{
			final String sUniqueId = Settings.Secure.getString( mContext.getContentResolver(), Settings.Secure.ANDROID_ID );
			
			// Built-in public key, overridden by the settings when one is configured there
			String publicKey = "YOUR_BASE64_PUBLIC_KEY";

			// An empty PublicKey setting keeps the built-in key.
			if ( mSettings != null && !mSettings.getStr( ESetting.PublicKey ).equals("") )
			{
				publicKey = mSettings.getStr( ESetting.PublicKey );
			}

			ServerManagedPolicyWrapper licensePolicy = new ServerManagedPolicyWrapper( mContext, new AESObfuscator( SALT, mContext.getPackageName(), sUniqueId ) );
			
			// Uses the policy's stored answer so a cached allow lets the first isLicensed call
			// skip the wait.
			licensed = licensePolicy.allowAccess();
			
			Log.d( "AmlLicenseContoller", "Constructor - package:" + mContext.getPackageName() + " licensed:" + licensed );
			
			// Closed first so that a cached denial makes isLicensed wait for the new check's
			// callback.
			firstCallback.close();
			if ( licensed )
				firstCallback.open();

			licenseChecker = new LicenseChecker( mContext, licensePolicy, publicKey );
			licenseCheckerCallback = new AmlLicenseCheckerCallback();
			// Attached before checkAccess so a denial from this first check can already reach the
			// observer.
			licenseCheckerCallback.getObservable().attachObserver( observer );
			licenseChecker.checkAccess( licenseCheckerCallback );		
		}
	}
	
	/**
	 * Removes any queued recheck so none fires after the checker is destroyed.
	 */
	public void shutDown() {
		mRecheckHandler.removeCallbacks( mRecheckRunnable );
		if( licenseChecker != null )
		{
			licenseChecker.onDestroy();
		}
	}
	
	/**
	 * A field initializer, so the Handler binds to the looper of the thread that constructs the
	 * controller, and rechecks run there.
	 */
	private Handler mRecheckHandler = new Handler();
	private Runnable mRecheckRunnable = new Runnable() {
		@Override
		public void run()
		{
			Refresh();
		}
	};
	
	private class AmlLicenseCheckerCallback implements LicenseCheckerCallback, IObservable<IAmlLicenceObserver>
	{
		@Override
		public void allow()
		{
			licensed = true;
			// Success resets the failure count, so later failures get the full threshold again.
			mSettings.set( ESetting.MarketLicenseFailures, 0 );
			firstCallback.open();
			Log.d( "AmlLicenseCheckerCallback", "allow { licenced = true }" );
		}

		@Override
		public void dontAllow()
		{
			licensed = false;
			
			mSettings.set( ESetting.MarketLicenseFailures, mSettings.getInt( ESetting.MarketLicenseFailures ) + 1 );
			
			firstCallback.open();
			
			// With threshold 3 and interval 60: the first two denials each post a recheck 60
			// seconds later, and the third notifies observers instead.
			if( mSettings.getInt( ESetting.MarketLicenseFailures ) < mSettings.getInt( ESetting.MarketLicenseFailuresTreshold ) )
			{
				// schedule recheck...
				mRecheckHandler.postDelayed( mRecheckRunnable, mSettings.getInt( ESetting.MarketLicenseFailuresRecheckInterval ) * 1000 );
				Log.d( "AmlLicenseCheckerCallback", "dontAllow - recheck scheduled in " + mSettings.getInt( ESetting.MarketLicenseFailuresRecheckInterval ) + " seconds." );
			}
			else
			{
				// notify all observers...
				fireOnDontAllow();
			}
			
			Log.d( "AmlLicenseCheckerCallback", "dontAllow { licenced = false }" );
		}

		@Override
		public void applicationError( LicenseCheckerCallback.ApplicationErrorCode errorCode )
		{
			// Counts toward the same threshold as a denial but leaves licensed unchanged and never
			// notifies observers, even once the threshold is reached.
			mSettings.set( ESetting.MarketLicenseFailures, mSettings.getInt( ESetting.MarketLicenseFailures ) + 1 );
			
			firstCallback.open();
			
			if( mSettings.getInt( ESetting.MarketLicenseFailures ) < mSettings.getInt( ESetting.MarketLicenseFailuresTreshold ) )
			{
				// schedule recheck...
				mRecheckHandler.postDelayed( mRecheckRunnable, mSettings.getInt( ESetting.MarketLicenseFailuresRecheckInterval ) * 1000 );
				Log.d( "AmlLicenseCheckerCallback", "applicationError - recheck scheduled in " + mSettings.getInt( ESetting.MarketLicenseFailuresRecheckInterval ) + " seconds." );
			}
			
			// Only logs the error kind; the handling above does not depend on it.
			switch( errorCode )
			{
			case CHECK_IN_PROGRESS :
				Log.d( "AmlLicenseCheckerCallback", "applicationError: CHECK_IN_PROGRESS (A previous check request is already in progress. Only one check is allowed at a time.)" );
				break;
			case INVALID_PACKAGE_NAME :
				Log.d( "AmlLicenseCheckerCallback", "applicationError: INVALID_PACKAGE_NAME (Package is not installed.)" );
				break;
			case INVALID_PUBLIC_KEY :
				Log.d( "AmlLicenseCheckerCallback", "applicationError: INVALID_PUBLIC_KEY (Supplied public key is invalid.)" );
				break;
			case MISSING_PERMISSION :
				Log.d( "AmlLicenseCheckerCallback", "applicationError: MISSING_PERMISSION (App must request com.android.vending.CHECK_LICENSE permission.)" );
				break;
			case NON_MATCHING_UID :
				Log.d( "AmlLicenseCheckerCallback", "applicationError: NON_MATCHING_UID (Requested for a package that is not the current app.)" );
				break;
			case NOT_MARKET_MANAGED :
				Log.d( "AmlLicenseCheckerCallback", "applicationError: NOT_MARKET_MANAGED (Market does not know about the package.)" );
				break;
			default :
				Log.d( "AmlLicenseCheckerCallback", "applicationError: Unknown application error code.)" );
				break;
			}

		}

		/**
		 * Holds the attached observers; the IObservable methods of the callback delegate to it.
		 */
		protected SyncObservableDelegate<IAmlLicenceObserver> m_observableAdapter = new SyncObservableDelegate<IAmlLicenceObserver>();
		
		public IObservable<IAmlLicenceObserver> getObservable()
		{
			return this;
		}
		
		private void fireOnDontAllow()
		{
			notifyObserver( new INotificationAction<IAmlLicenceObserver>()
			{
				@Override
				public void execute( IAmlLicenceObserver observer )
				{
					observer.onDontAllow();
				}
			} );
		}

		@Override
		public void attachObserver( IAmlLicenceObserver observer )
		{
			m_observableAdapter.attachObserver( observer );
		}

		@Override
		public void detachObserver( IAmlLicenceObserver observer )
		{
			m_observableAdapter.detachObserver( observer );
		}
		
		public void notifyObserver( INotificationAction<IAmlLicenceObserver> action )
		{
			m_observableAdapter.notifyObserver( action );
		}	
	}
	
	//
	//
	// ILicenseCtrlActions Implementation...
	//
	//
	
	@Override
	public boolean isLicensed( ELicenseType type )
	{
		// The type argument is not used, so every license type gets the same answer.
		boolean ret = true;

		if( mIsFreeMarketApplication == false )
		{
			// Wait for first (two seconds) synchronized callback if this is still pending...
			firstCallback.block( 2000 );

			// After the wait, a denial still counts as licensed while failures stay below the
			// threshold: threshold 3 with 2 failures returns true, and 3 failures returns false.
			if ( licensed == false && mSettings.getInt( ESetting.MarketLicenseFailures ) < mSettings.getInt( ESetting.MarketLicenseFailuresTreshold ) )
			{
				Log.d( "AmlLicenseContoller", "isLicensed() - not licensed but stil in failures treshold." );
				ret = true;
			}
			else
			{
				ret = licensed;
			}
		}
		
		return ret;
	}

	@Override
	public void validateLicense( ELicenseType type, String licenseKey ) {
		// no-op for market licensing
	}
	
	@Override
	public void setUserPortionAor( String aor )
	{
		// no-op for market licensing
	}

	/**
	 * Called by the recheck runnable as well; it cancels a queued recheck first so a scheduled
	 * check and this one do not both start.
	 */
	public void Refresh() {
		
		if( mIsFreeMarketApplication == false )
		{
			mRecheckHandler.removeCallbacks( mRecheckRunnable );
			licenseChecker.checkAccess( licenseCheckerCallback );
		}
	}

	@Override
	public void setMaximumSubscribers( int count )
	{
		// no-op for market licensing
	}
	
	@Override
	public void cancelValidation( ELicenseType type )
	{
		// no-op for market licensing
	}

	@Override
	public void setKeySourceUrl( String url )
	{
		// no-op for market licensing
	}
}
