/*
 * Owns the background thread on which the service's work runs and the messenger that feeds it.
 * start() creates the HandlerThread once and marks the controller initialized. It then wakes any
 * handleStartCommand() callers blocked on this monitor, builds a messenger over the thread's
 * looper and posts a ServiceRequest as the first message. IncomingHandler runs a message's object
 * only if it is a Runnable. stop() quits the looper but leaves the fields set, so a later start()
 * on the same instance finds the thread non-null and does nothing.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solmetro.gt.ndkproxy.util.GTLog;

final class IccServiceController {
    /* package */static final class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(final Message msg) {
            GTLog.log(16, logTag, "GTICCService.IncomingHandler.handleMessage: " + msg + "\n");
            // Messages whose object is not a Runnable are dropped without logging beyond the line
            // above.
            if (msg.obj != null && msg.obj instanceof Runnable) {
                // posted tasks are run on the handler thread
                ((Runnable) msg.obj).run();
            }
        }
    }
    

    /**
     * Blocks until the handler thread has been started.
     */
    final int handleStartCommand(final Intent intent, final int flags, final int startId) {
        GTLog.log(16, logTag,
              "onStartCommand(" + intent + ", " + flags + ", " + startId + "): service is initialized, returning\n");
        // Waits on this monitor until start() sets initialized; interrupts are swallowed and the
        // wait resumes, so this returns only once start() has got that far.
        synchronized (this) {
            while (!initialized) {
                try {
                    this.wait();
                } catch (InterruptedException e) {
                    // swallow it
                }
            }
        }
        
        GTLog.log(16, logTag, "onStartCommand: service is initialized, returning\n");
        
        return Service.START_NOT_STICKY;
    } // end of onStartCommand

    
    /**
     * Starts the handler thread once and posts the initial service request to it.
     */
    final void start() {
        GTLog.log(16, logTag, "blackStart() IN");
        if (handlerThread == null) {
            synchronized (this) {
                if (initialized) {
                    GTLog.log(16, logTag, "******* GT ICC Service: initialization for the second time is not allowed!\n");
                    return;
                }
            }
            
            GTLog.log(16, logTag, "blackStart() - starting handler thread");
            
            handlerThread =new HandlerThread("GT IccManager Service", 10);
            handlerThread.start();
            
            // getLooper() blocks until the started thread has made its looper, so the messenger
            // built below has a running looper.
            Looper looper = handlerThread.getLooper();
            
            synchronized(this) {
                // initialized becomes true before messenger is assigned, so a woken
                // handleStartCommand() caller can return while messenger is still null.
                initialized = true;
                this.notifyAll();
            }
          
            messenger = new Messenger(new IncomingHandler(looper));

            try {
                final Message msg = Message.obtain();
                msg.obj = new ServiceRequest();
                messenger.send(msg);
            } catch (RemoteException e) {
                // A failed post becomes an unchecked exception thrown to the caller of start().
                throw new RuntimeException("RemoteException during service thread initialization: ", e);
            }
        } else {
            GTLog.log(16, logTag,
                  "******* GT ICC Service: service thread already started, no action\n");
        }
        
        GTLog.log(16, logTag, "blackStart() OUT");
    }// end of start

    /**
     * Quits the handler thread that start() created.
     */
    final void stop() {
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    private HandlerThread handlerThread = null;
    
    private boolean initialized = false;
    
    /**
     * Class TAG for logging
     */
    private static final String logTag =  IccServiceController.class.getSimpleName();
    
    /**
     * Messenger for communicating with the service.
     */
    Messenger messenger = null;
}
