package com.solmetro.gt.ndkproxy;

import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * 
 * Initialization class for the native GT components.
 *
 */
public final class GTInit {
	/**
	 * Replaces the shared lock object.
	 *
	 * @param _lock new lock object
	 */
	public static void setLock(Object _lock)
	{
		lock = _lock;
	}
	
	/**
	 * Only sets the flag returned by isEnabled(); initialize() does not read it.
	 */
	public static void setEnabled(boolean enabled)
	{
		GTInit.enabled = enabled;
	}
	
	/**
	 * Loads the native library and initializes the native crypto, once.
	 *
	 * @return true when initialization has completed
	 */
	public static synchronized boolean initialize() {
		// A repeat call returns true at once; being synchronized, concurrent callers wait until
		// the first call has finished.
		if (initialized) {
			return initialized;
		}
		GTLog.log(13, "GTInit", "GTInit.initialize, ver: 3\n");

		// A failed load is not fatal here: it surfaces as UnsatisfiedLinkError in initGTCrypto(),
		// so after five attempts (about five seconds) initialize() throws RuntimeException.
		try {
		    System.loadLibrary("gdndk");
		} catch (Throwable e) {
		    // ignored, linking is retried in initGTCryptoWithRetry()
		}

		if (!initGTCryptoWithRetry()) {
			throw new RuntimeException("GT init failed");
		}
		
		initialized = true;
		GTLog.log(13, "basic initialization complete\n");
		return initialized;
	}
	
	/**
	 * Returns whether initialization is enabled.
	 */
	public static boolean isEnabled() {
		return enabled;
	}

	/*
	 * synchronization monitor
	 */
	public static Object lock = new Object();

	private static boolean enabled = true;
  
	/**
	 * Native crypto initialization.
	 */
    private static native void initGTCrypto();
    
    /**
     * Calls initGTCrypto(), retrying up to five times with a one second pause
     * while the native method is not linked.
     *
     * @return true if the native initialization succeeded
     */
    private static boolean initGTCryptoWithRetry() {
    	boolean success = false;
    	// Only UnsatisfiedLinkError is retried, with a 1000 ms pause after each; other errors from
    	// initGTCrypto() propagate at once.
    	for (int i=0; i < 5 && !success; i++) {
    		try {
    			initGTCrypto();
    			success = true;
    		}
    		catch (UnsatisfiedLinkError e) {
    			GTLog.log(13, "GTInit", "GTInit.initialize initialisation deferred\n");
    			
    			try {
    				Thread.sleep(1000);
    			} catch (Exception e1) {
    				// swallow it
    			}
    		}
    	}
    	return success;
    }
    
    /**
     *
     * Flag to hold initialized state
     */
    private static boolean initialized = false;
}
