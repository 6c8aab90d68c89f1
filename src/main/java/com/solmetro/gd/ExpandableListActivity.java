package com.solmetro.gd;

import android.os.Bundle;

/**
 * An Activity that implements Good Dynamics lifecycle.
 * 
 * See {@link android.app.ExpandableListActivity}.
 * 
 * Used in the same way as a regular ExpandableListActivity instance.
 * 
 */
public class ExpandableListActivity extends android.app.ExpandableListActivity {
	
	/**
	 * Assigned only in onCreate; every other callback relies on onCreate having run first, as the
	 * Android lifecycle ensures.
	 */
	private LifecycleHelper lifecycleHelper;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper is built only after super.onCreate, so it receives a fully created activity.
        super.onCreate(savedInstanceState);
        
    	// ********** Good Dynamics Lifecycle **********
        lifecycleHelper = new LifecycleHelper(this);
        lifecycleHelper.onCreate();
        // ********** Good Dynamics Lifecycle **********
    }

    /**
     * The helper is notified before super.onDestroy, while the activity is still intact.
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
     * The helper runs before super here, the reverse of onStart, onPause and onStop.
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
