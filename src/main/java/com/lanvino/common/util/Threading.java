/*
 * Captures a Handler on the main looper and the main thread's id once in Initialize(), then lets
 * any thread test whether it is on the main thread or post work to it, optionally delayed.
 * Initialize() must run before the other methods; isInitialized() reports whether it has.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.os.Handler;

public class Threading {
	
	private static String LOG_TAG = "Threading";

	private static Handler sMainThreadHandler;
	private static long sMainThreadId;
	private static Context sContext; 
	
	public static void Initialize(Context context){
		sContext = context;
		sMainThreadHandler = new Handler(sContext.getMainLooper());
		sMainThreadId = sMainThreadHandler.getLooper().getThread().getId();
	}

	public static boolean isOnMainThread() {

		long currThreadId = Thread.currentThread().getId();
		return currThreadId == sMainThreadId;
	}	
	
	public static void executeOnMainThread(Runnable op) {

		sMainThreadHandler.post(op);
	}

	public static void executeOnMainThreadDelayed(Runnable op, int millisDelay) {

		sMainThreadHandler.postDelayed(op, millisDelay);
	}
	
	public static Handler getMainThreadHandler(){
		return sMainThreadHandler;
	}
	
	public static boolean isInitialized(){
		return sContext != null && sMainThreadHandler != null;
	}
}
