/*
 * Sends a side-channel response over a connection that already exists, with a timestamp and, for
 * ACT_RESP only, the caller's extras. run looks the connection up by package name alone, sends
 * under that connection's name with IccActivity as the target class, and then finishes the
 * registry task with 0.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.sidechannel.SideChannelService;

import java.util.HashMap;
import java.util.Map;

public final class ResponseSendTask implements Runnable {
    private String packageName = null;
    private String className = null;
    private String action = null;
    private Map<String, Object> extras = null;
    private SideChannelService sender = null;

    public ResponseSendTask(String packageName, String className, String action, Map<String, Object> extras, SideChannelService sender) {
        this.packageName = packageName;
        this.className = className;
        this.extras = extras;
        this.sender = sender;
        this.action = action;
    }

    @Override
    public final void run() {
        // name is used only in the log message below; the connection lookup uses the package name
        // alone.
        String name = this.className.indexOf(this.packageName) != -1 ? this.className : this.packageName + "." + this.className;
        Map<String, Object> extras = new HashMap<>(4);
        extras.put("timestampKey", Long.valueOf(System.currentTimeMillis()));
        if ("ACT_RESP".equals(this.action)) {
            GTLog.log(16, "ResponseSendTask", "run() ACT_RESP\n");
            if (this.extras != null) {
                extras.putAll(this.extras);
            }
        }
        IccConnection conn = IccConnectionRegistry.getConnection(this.packageName);
        // With no connection the method returns before sending and without calling finishTask.
        if (conn == null) {
            GTLog.log(16, "ResponseSendTask", "run() No connection found for app=" + name + ", package=" + this.packageName + "\n");
            return;
        }
        this.sender.sendSideChannelData(conn.getName(), this.packageName, IccActivity.class.getName(), "sc2", "1", this.action, extras);
        IccConnectionRegistry.getInstance().finishTask(0);
    }
}
