package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * The first task on the ICC service thread: it shows that the thread serves requests.
 */
final class ServiceRequest implements Runnable {

    @Override
    public final void run() {
        GTLog.log(16, IccConnectionRegistry.logTag, "ICC service thread running: " + Thread.currentThread().getName() + "\n");
    }
}
