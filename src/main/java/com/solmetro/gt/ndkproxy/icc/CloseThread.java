/*
 * Releases a connection's native handle off the caller's thread, taking and zeroing the handle
 * under the connection's lock first.
 */
package com.solmetro.gt.ndkproxy.icc;

final class CloseThread extends Thread {
    CloseThread(IccConnection conn) {
		super();
        this.connection = conn;
    }

    @Override
    public final void run() {
        long h;
        synchronized (connection) {
            h = connection.handle;
            connection.handle = 0;
        }
        connection._close(h);
    }

    final IccConnection connection;
}
