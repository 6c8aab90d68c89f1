package com.solmetro.gd;

import android.os.Bundle;

/**
 * An Activity that implements Good Dynamics lifecycle.
 * 
 * See {@link android.preference.PreferenceActivity}.
 * 
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {
	
	/**
	 * Assigned only in onCreate; the other callbacks rely on onCreate having run first, which the
	 * Android lifecycle ensures.
	 */
	private LifecycleHelper lifecycleHelper;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// ********** Good Dynamics Lifecycle **********
        lifecycleHelper = new LifecycleHelper(this);
        lifecycleHelper.onCreate();
        // ********** Good Dynamics Lifecycle **********
    }

    /**
     * The helper is told before the framework's own teardown runs, while the activity is still
     * intact.
     */
    @Override
    protected void onDestroy() {
    	// ********** Good Dynamics Lifecycle **********
    	lifecycleHelper.onDestroy();
        // ********** Good Dynamics Lifecycle **********
    	
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	// ********** Good Dynamics Lifecycle **********
    	lifecycleHelper.onPause();
        // ********** Good Dynamics Lifecycle **********
    }

    /**
     * The helper runs before super here and in onUserInteraction; onStart, onPause and onStop call
     * super first.
     */
    @Override
    protected void onResume() {
    	// ********** Good Dynamics Lifecycle **********
    	lifecycleHelper.onResume();
        // ********** Good Dynamics Lifecycle **********
    	
    	super.onResume();
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// ********** Good Dynamics Lifecycle **********
    	lifecycleHelper.onStart();
        // ********** Good Dynamics Lifecycle **********
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	
    	// ********** Good Dynamics Lifecycle **********
    	lifecycleHelper.onStop();
        // ********** Good Dynamics Lifecycle **********
    }
    
    @Override
    public void onUserInteraction() {
    	// ********** Good Dynamics Lifecycle **********
    	lifecycleHelper.onUserInteraction();
        // ********** Good Dynamics Lifecycle **********
    	
    	super.onUserInteraction();
    }
}
