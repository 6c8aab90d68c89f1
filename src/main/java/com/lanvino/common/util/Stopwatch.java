/*
 * Measures elapsed time in seconds from System.nanoTime(), starting at construction; stop() adds
 * the running span to the total, and elapsedHuman() and logElapsed() format that total, with
 * sub-second values also shown in nanosecond, microsecond or millisecond units.
 */
package com.lanvino.common.util;

import android.text.TextUtils;

/**
 * Class to assist in simple timing measurements.  Not thread-safe.
 */
public class Stopwatch {
    
    private static double getTimer()
    {
        return System.nanoTime() / 1000000000.0;
    }   
    
    /** Start time, in seconds as given by System.nanoTime(); 0 when stopped. */
    private double mStartTime;
    
    /** Accumulated elapsed time, in seconds. */ 
    private double mElapsedTime;  
    
    /** True if currently paused, false if not. */
    private boolean mPaused;       
    
    public Stopwatch()
    {
        start();
    }           

    public void start()
    {
        // start() discards any accumulated time, so restarting counts from zero.
        mElapsedTime = 0;
        mPaused = false;
        mStartTime = getTimer();
    }
    
    public void stop()
    {
        if (started())
        {
            if (!paused())
                mElapsedTime += getTimer() - mStartTime;
                
            mPaused = false;
            mStartTime = 0;
        }
    }
    
    public void stop(String loglabel) {
    	stop();
    	logElapsed(loglabel);
    }
        
    public boolean started()
    {
        // A start time of 0 means stopped, so calling stop() twice adds the span only once.
        return mStartTime != 0;
    }       
    
    public boolean paused()
    {
        return mPaused;
    }           

    public String elapsedHuman()
    {        
        return humanTimeStr(mElapsedTime);
    }
    
    public static String humanTimeStr(double sec) {
    	
    	if (sec < 1.0)
        {        	
    		double sub;
    		String units;
    		if (sec < 0.000001) {
    			sub = sec * 1000000000.0;
    			units = "nanosec";
    		}
    		else if (sec < 0.001) {
    			sub = sec * 1000000.0;
    			units = "microsec";
    		}
    		else {
    			sub = sec * 1000.0;
    			units = "millisec";
    		}

    		// E.g. 0.0025 s takes the millisecond branch: sub 2.5 rounds to 3, and 1/0.0025 gives
    		// 400 per second, formatted by Utils.getFormattedNum.
    		long timesPerSec = (long) (1.0 / sec);
    		
            return String.format("%.9f sec (%d %s) (%s times/sec)", sec, Math.round(sub), units, Utils.getFormattedNum(timesPerSec));
        }
        else
        {
            // %.4G keeps four significant digits, e.g. 12.3456 becomes "12.35 sec".
            return String.format("%.4G sec", sec);
        }        
	}

	public void logElapsed(String loglabel) {
    	String human = elapsedHuman();
    	
    	if (TextUtils.isEmpty(loglabel)) {
    		Log.d("Stopwatch", "Elapsed time: " + human);
    	} else {
    		Log.d("Stopwatch", "Elapsed time ["+ loglabel + "]: " + human);
    	}

	}

}
