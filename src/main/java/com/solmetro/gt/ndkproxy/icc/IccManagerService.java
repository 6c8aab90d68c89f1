package com.solmetro.gt.ndkproxy.icc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * 
 * IccManagerService runs its work on the handler thread of an IccServiceController.
 * 
 */
public final class IccManagerService extends Service {
	private static final String logTag =  IccManagerService.class.getSimpleName();

	/**
	 * The controller instance for this service.
	 */
	private final IccServiceController controller = new IccServiceController();
	
	
	@Override
	public final IBinder onBind(Intent intent) {
		GTLog.log(16, logTag, "onBind()\n");
        // Android always calls onCreate() before onBind(), so start() has already set the
        // messenger.
        return controller.messenger.getBinder();
	}

	@Override
	public final boolean onUnbind(Intent intent) {
		GTLog.log(16, logTag, "onUnbind()\n");
		// Returning true makes the system call onRebind() when clients bind again.
		return true;
	}
	
	@Override
	public final void onRebind(Intent intent)  {
		GTLog.log(16, logTag, "onRebind()\n");
	}

	@Override
	public final void onCreate() {
		// Runs on the main thread before any onStartCommand(), so the wait there normally finds
		// initialized already true.
		controller.start();
	}

    /**
     * This method is called when the service is started; it waits until the
     * controller has been initialized.
     */
    @Override
	public final int onStartCommand(final Intent intent, final int flags, final int startId)  {
        GTLog.log(16, logTag,
              "onStartCommand(" + intent + ", " + flags + ", " + startId + "): service is initialized, returning\n");
        
        return controller.handleStartCommand(intent, flags, startId);
    } // end of onStartCommand

    @Override
	public final void onDestroy() {
		GTLog.log(16, logTag, "onDestroy()\n");
		controller.stop();
	}

}
