/*
 * Builds and sends one side-channel message for a connect request, activation request or response,
 * or stream push, chosen by the action string. run derives a connection name from the package and
 * class, starts a new extras map with the request id and a timestamp, and then adds entries for
 * the action: caller extras, certificate bytes from the ServiceCallback, a new GTContainerCrypto
 * public key, or a stream port. It reads and updates shared IccConnectionRegistry state
 * (connections and the current and previous crypto maps) and ends through finishTask.
 * Authorization and send failures go to the AuthCallback when one is set.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.delegation.AuthCallback;
import com.solmetro.gt.delegation.IntHolder;
import com.solmetro.gt.delegation.ServiceCallback;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.sidechannel.SideChannelService;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Holds every input for a single send; no work is done until run is called on whatever thread
 * executes it.
 */
public final class RequestSendTask implements Runnable {
    private AuthCallback callback;
    private String packageName = null;
    private String className = null;
    private String requestId = null;
    private boolean shouldConnect = false;
    private boolean shouldAuthorize = false;
    private String action = null;
    private Map<String, Object> extras = null;
    private SideChannelService sender = null;
    private ServiceCallback infoProvider = null;

    public RequestSendTask(String packageName, String className, String action, String requestId, boolean shouldConnect, boolean shouldAuthorize, Map<String, Object> extras, SideChannelService sender, ServiceCallback infoProvider, AuthCallback callback) {
        this.packageName = packageName;
        this.className = className;
        this.shouldConnect = shouldConnect;
        this.shouldAuthorize = shouldAuthorize;
        this.extras = extras;
        this.sender = sender;
        this.infoProvider = infoProvider;
        this.callback = callback;
        this.action = action;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        String connName;
        // The bare package name serves as the second lookup key and endpoint next to the combined
        // name.
        String connName2 = this.packageName;
        // indexOf matches anywhere in the class name, so class a.b.Svc with package a.b stays
        // a.b.Svc, while class Svc becomes a.b.Svc.
        if (this.className.indexOf(this.packageName) != -1) {
            connName = this.className;
        } else {
            connName = this.packageName + "." + this.className;
        }
        // Default clientCert bytes, sent when shouldConnect is set but no info provider is there
        // to supply real ones.
        byte[] sessionKey = "myClientCert".getBytes();
        "myServerCert".getBytes();
        // Sent as enterpriseUserNumber as 0 unless the info provider writes a value into the
        // IntHolder.
        Integer enterpriseUserNumber = 0;
        // A new map for each run, so the task's own extras field is not changed; caller extras are
        // merged only for the request actions and ACT_RESP.
        Map<String, Object> extras = new HashMap<>(4);
        extras.put("requestId", this.requestId);
        extras.put("timestampKey", Long.valueOf(System.currentTimeMillis()));
        if ("CON_REQ".equals(this.action) || "ACT_REQ".equals(this.action)) {
            if ("CON_REQ".equals(this.action)) {
                GTLog.log(16, "RequestSendTask", "run() CON_REQ\n");
            } else {
                GTLog.log(16, "RequestSendTask", "run() ACT_REQ\n");
            }
            // The merge comes after requestId and timestampKey, so caller entries with those keys
            // replace them, while the cert, user number and key entries added below replace caller
            // entries with the same names.
            if (this.extras != null) {
                extras.putAll(this.extras);
            }
            if (this.shouldConnect) {
                GTLog.log(16, "RequestSendTask", "run() should connect\n");
                // Reuses a connection found under either name and creates one under the combined
                // name only when neither matches.
                IccConnection conn = IccConnectionRegistry.findConnection(connName, connName2);
                if (conn == null) {
                    GTLog.log(16, "RequestSendTask", "run() CON_REQ: creating connection");
                    conn = IccConnectionRegistry.getInstance().createConnection(connName, true);
                }
                if (this.infoProvider != null) {
                    GTLog.log(16, "RequestSendTask", "run() CON_REQ: getting information\n");
                    ByteArrayBuffer cert = new ByteArrayBuffer(1024);
                    IntHolder entNum = new IntHolder(enterpriseUserNumber);
                    // authorize fills cert and entNum as out parameters; if it refuses, the task
                    // finishes with 0, reports code 4 to any callback and sends nothing.
                    if (!this.infoProvider.authorize(connName, cert, null, entNum)) {
                        IccConnectionRegistry.getInstance().finishTask(0);
                        if (this.callback != null) {
                            this.callback.onAuthResult(4);
                            return;
                        }
                        return;
                    }
                    sessionKey = cert.toByteArray();
                    // Keeps the cert bytes on the connection as its salt; a later STREAM_PUSH
                    // sends this stored value as clientCert.
                    conn.sessionSalt = sessionKey;
                    enterpriseUserNumber = entNum.getValue();
                }
                extras.put("clientCert", sessionKey);
                extras.put("enterpriseUserNumber", enterpriseUserNumber);
            }
            if (this.shouldAuthorize) {
                GTLog.log(16, "RequestSendTask", "run() should authorize\n");
                // Each authorize step makes a new crypto object; an existing one for this name is
                // first copied to the previous map, so the replaced instance can still be fetched
                // there.
                GTContainerCrypto crypto = new GTContainerCrypto();
                IccConnectionRegistry.getInstance();
                GTContainerCrypto privCrypto = IccConnectionRegistry.getCryptoMap().get(connName);
                if (privCrypto != null) {
                    IccConnectionRegistry.getInstance();
                    IccConnectionRegistry.getPreviousCryptoMap().put(connName, privCrypto);
                }
                IccConnectionRegistry.getInstance();
                IccConnectionRegistry.getCryptoMap().put(connName, crypto);
                // Only the public key leaves the process; the crypto object stays in the registry
                // under connName.
                extras.put("serverPublic", crypto.getPublicKey());
            }
        } else if ("ACT_RESP".equals(this.action)) {
            GTLog.log(16, "RequestSendTask", "run() ACT_RESP\n");
            if (this.extras != null) {
                extras.putAll(this.extras);
            }
        } else if ("STREAM_PUSH".equals(this.action)) {
            GTLog.log(16, "RequestSendTask", "run() STREAM_PUSH\n");
            // A stream push needs an existing connection and an info provider; if either is
            // missing the task finishes with 0 without sending or calling the callback.
            IccConnection conn2 = IccConnectionRegistry.getConnection(connName);
            if (conn2 == null) {
                GTLog.log(16, "RequestSendTask", "run() STREAM_PUSH no connection object !!!\n");
                IccConnectionRegistry.getInstance().finishTask(0);
                return;
            } else if (this.infoProvider == null) {
                IccConnectionRegistry.getInstance().finishTask(0);
                return;
            } else {
                GTLog.log(16, "RequestSendTask", "run() STREAM_PUSH: getting information\n");
                ByteArrayBuffer cert2 = new ByteArrayBuffer(1024);
                IntHolder entNum2 = new IntHolder(enterpriseUserNumber);
                if (!this.infoProvider.authorize(connName, cert2, null, entNum2)) {
                    IccConnectionRegistry.getInstance().finishTask(0);
                    if (this.callback != null) {
                        this.callback.onAuthResult(4);
                        return;
                    }
                    return;
                }
                // The newly authorized cert becomes the session key, and it is sent together with
                // the salt stored by an earlier connect request.
                conn2.sessionKey = cert2.toByteArray();
                extras.put("clientCert", conn2.sessionSalt);
                extras.put("serverCert", conn2.sessionKey);
                // The server socket is created only when the connection is not yet connected;
                // otherwise the existing port is returned. If creation fails, no port entry is
                // added but the message is still sent.
                if (!conn2.isConnected()) {
                    if (conn2.createServer()) {
                        int port = conn2.getPort();
                        GTLog.log(16, "RequestSendTask", "run(): created server for stream push on port: " + port + "\n");
                        extras.put("port", Integer.valueOf(port));
                    } else {
                        GTLog.log(16, "RequestSendTask", "run(): failed to create server for stream push\n");
                    }
                } else {
                    int port = conn2.getPort();
                    GTLog.log(16, "RequestSendTask", "run(): returning port of previous created socket: " + port + "\n");
                    extras.put("port", Integer.valueOf(port));
                }
            }
        }
        // Runs for every action, including ones that matched no branch, and picks up a connection
        // created earlier in this run.
        IccConnection conn3 = IccConnectionRegistry.findConnection(connName, connName2);
        if (conn3 != null) {
            conn3.setEndpoints(connName, connName2, connName);
        }
        // Only a status of 1 counts as success; any other value finishes the task with 0 and is
        // passed unchanged to the callback.
        int status = this.sender.sendSideChannelData(connName, connName2, this.className, "sc2", "1", this.action, extras);
        if (status != 1) {
            IccConnectionRegistry.getInstance().finishTask(0);
            if (this.callback != null) {
                this.callback.onAuthResult(status);
            }
        } else if ("CON_REQ".equals(this.action) || "ACT_REQ".equals(this.action)) {
            IccConnectionRegistry.getInstance().finishTask(4);
        } else {
            IccConnectionRegistry.getInstance().finishTask(0);
        }
    }
}
