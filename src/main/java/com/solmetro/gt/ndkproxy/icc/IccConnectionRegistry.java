/*
 * Acts as the application's ICC manager: a singleton bound synchronously to IccManagerService,
 * whose messenger carries every send and dispatch task to the service thread. Incoming intents are
 * posted as IntentDispatchTask; handleSideChannelMessage answers one peer command, replying
 * through ResponseSendTask, and returns false while the handler a command needs is unset, and each
 * setter then calls handleHeldIntents to let the controller try again. Outgoing calls look the
 * peer up through the side channel, record pending service requests by id and post
 * RequestSendTask. Each state change is posted to the listeners on the main thread; state 0 means
 * idle and lets queued intents run.
 */
package com.solmetro.gt.ndkproxy.icc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.solmetro.gt.delegate.IccControllerImpl;
import com.solmetro.gt.delegation.ActivationCallback;
import com.solmetro.gt.delegation.ActivationValidator;
import com.solmetro.gt.delegation.AuthCallback;
import com.solmetro.gt.delegation.AuthValidator;
import com.solmetro.gt.delegation.GeneralServicesException;
import com.solmetro.gt.delegation.IccManager.ForegroundPreference;
import com.solmetro.gt.delegation.IccManagerListener;
import com.solmetro.gt.delegation.IccManagerState;
import com.solmetro.gt.delegation.IntHolder;
import com.solmetro.gt.delegation.ServiceAuthorizer;
import com.solmetro.gt.delegation.ServiceCallback;
import com.solmetro.gt.delegation.ServicesException;
import com.solmetro.gt.delegation.StateListener;
import com.solmetro.gt.icc.IccQueryResult;
import com.solmetro.gt.ndkproxy.util.GTLog;
import com.solmetro.gt.sidechannel.SideChannelService;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ICC manager of this application. It runs its send and receive tasks on the thread of
 * IccManagerService, keeps a connection for each peer application and speaks the side-channel
 * commands with the peers:
 * <ul>
 * <li>CON_REQ carries a service request ("service", "version", "method", "params"), the response to
 * one ("response", a JSON-RPC message), an authorization request ("authorize") or its result
 * ("authValid"); the receiver acknowledges it with CON_RESP.
 * <li>ACT_REQ asks a peer to activate this application; the peer answers with ACT_RESP.
 * </ul>
 */
public final class IccConnectionRegistry {
    /**
     * Tag passed with every GTLog line written by this class.
     */
    static final String logTag = "IccManager";
    /**
     * bindService waits on this monitor while bindingInProgress is true; whoever calls
     * clearBindingInProgress must hold this lock and notify on it, or the wait never returns.
     */
    static final Object serviceLock = new Object();

    /**
     * Volatile so the unsynchronized no-argument getters see the fully built instance; it is
     * stored only after bindService has returned.
     */
    private static volatile IccConnectionRegistry instance = null;
    /**
     * Both crypto maps are handed out as the live static maps rather than copies, and their
     * concurrent type lets any thread use them without further locking.
     */
    private static final Map<String, GTContainerCrypto> cryptoMap = new ConcurrentHashMap<String, GTContainerCrypto>();
    private static final Map<String, GTContainerCrypto> previousCryptoMap = new ConcurrentHashMap<String, GTContainerCrypto>();

    /**
     * Package-private and not set in this class; post sends every task through it, so it must be
     * set before any send or dispatch.
     */
    Messenger serviceMessenger = null;
    /**
     * Only logged here, once the binding wait has ended.
     */
    boolean serviceBound = false;
    /**
     * Guarded by serviceLock in bindService: true from the bind request until
     * clearBindingInProgress runs.
     */
    private boolean bindingInProgress = false;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final IccManagerState state = new IccManagerState();
    /**
     * A copy-on-write set lets setState iterate while listeners are added or removed on other
     * threads; adding a listener twice keeps one entry.
     */
    private final Set<StateListener> stateListeners = new CopyOnWriteArraySet<StateListener>();
    /** Outgoing service requests waiting for their response: request id to method. */
    private final Map<String, String> pendingRequests = new ConcurrentHashMap<String, String>();

    /**
     * Set through setController; while it is null, finishTask and handleHeldIntents leave the
     * intent queue alone.
     */
    private IccControllerImpl controller = null;
    private SideChannelService sideChannel = null;
    private String connectionName = null;
    /**
     * While any of the handlers below is null, the incoming command that needs it makes
     * handleSideChannelMessage return false, so the intent is held until the matching setter runs.
     */
    private ServiceCallback serviceCallback = null;
    private ServiceAuthorizer authorizer = null;
    private AuthCallback authCallback = null;
    private AuthValidator authValidator = null;
    private ActivationCallback activationCallback = null;
    private ActivationValidator activationValidator = null;

    /**
     * The application context is kept, so the long-lived singleton never holds on to an activity.
     */
    private IccConnectionRegistry(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Creates the manager on first call and binds it to IccManagerService, waiting for the binding.
     * The listener is told on the main thread that the manager is ready.
     */
    public static synchronized IccConnectionRegistry getInstance(Context context, final IccManagerListener listener) {
        // Only the first call creates and binds; concurrent first callers block on the class lock
        // until binding has finished.
        if (instance == null) {
            final IccConnectionRegistry registry = new IccConnectionRegistry(context);
            registry.bindService();
            // Stored after bindService, so a bind failure throws and leaves instance null, letting
            // the next call retry; an interrupted wait returns normally and the instance is stored
            // then too.
            instance = registry;
        }
        // The listener is posted on every call, not only the first, so each caller passing one
        // gets onReady once, on the main thread, after this method has returned.
        if (listener != null) {
            instance.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReady();
                }
            });
        }
        return instance;
    }

    /**
     * Neither no-argument getter creates the instance; both return null until the two-argument
     * getInstance has run.
     */
    public static IccConnectionRegistry getInstance() {
        return instance;
    }

    public static IccConnectionRegistry getCurrentInstance() {
        return instance;
    }

    private void bindService() {
        synchronized (serviceLock) {
            // Raised before the bind request, so a clear that happens before the loop starts is
            // seen and the wait is skipped.
            bindingInProgress = true;
            final Intent intent = new Intent(context, IccManagerService.class);
            // bindService returns false when the service cannot be bound at all; the exception
            // then propagates out of getInstance.
            if (!context.bindService(intent, new IccServiceConnection(this), Context.BIND_AUTO_CREATE)) {
                throw new IllegalStateException("IccManagerService cannot be bound");
            }
            // The flag is rechecked after every wake-up, so spurious wake-ups or notifications
            // unrelated to the binding keep the thread waiting.
            while (bindingInProgress) {
                try {
                    serviceLock.wait();
                } catch (InterruptedException e) {
                    // The interrupt status is restored and the wait abandoned, so the binding may
                    // not have completed when getInstance returns.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
        GTLog.log(16, logTag, "bound to IccManagerService: " + serviceBound + "\n");
    }

    /**
     * No lock or notify here; see the rule on serviceLock.
     */
    void clearBindingInProgress() {
        bindingInProgress = false;
    }

    /** Runs a task on the service thread. */
    private void post(Runnable task) {
        try {
            // The task travels as the obj of a message with what 0; if the service process is gone
            // the RemoteException is logged at level 12 and the task is dropped.
            serviceMessenger.send(Message.obtain(null, 0, task));
        } catch (RemoteException e) {
            GTLog.log(12, logTag, "post(): service gone: " + e + "\n");
        }
    }

    // ---------------------------------------------------------------- connections and crypto

    static IccConnectionRegistrar registrar() {
        // All connection lookups and registrations below go through this one shared registrar.
        return IccConnectionRegistrar.getInstance();
    }

    public static IccConnection getConnection(String name) {
        // The registrar's values are untyped, so the cast fails with ClassCastException if
        // something other than an IccConnection is filed under the name.
        return (IccConnection) registrar().get(name);
    }

    /** Looks a connection up by name, then by alias, and files it under both. */
    @SuppressWarnings("unchecked")
    public static IccConnection findConnection(String name, String alias) {
        // With only "b" registered, findConnection("a", "b") finds it by alias and files it under
        // "a" as well; a connection found by name is also filed under the alias, and when neither
        // is known nothing is filed and null is returned.
        IccConnection connection = getConnection(name);
        if (connection == null) {
            connection = getConnection(alias);
        }
        if (connection != null) {
            registrar().put(name, connection);
            registrar().put(alias, connection);
        }
        return connection;
    }

    @SuppressWarnings("unchecked")
    public IccConnection createConnection(String name, boolean side) {
        // Any connection already filed under the same name is replaced.
        final IccConnection connection = new IccConnection(name, this, side);
        registrar().put(name, connection);
        return connection;
    }

    public static Map<String, GTContainerCrypto> getCryptoMap() {
        return cryptoMap;
    }

    public static Map<String, GTContainerCrypto> getPreviousCryptoMap() {
        return previousCryptoMap;
    }

    // ---------------------------------------------------------------- state

    public IccManagerState getState() {
        return state;
    }

    /** Listeners are told on the main thread, if still registered then. */
    public void setState(int newState) {
        // The new state is stored before any listener task is posted, so every task runs after the
        // change; each listener gets a task of its own.
        state.setState(newState);
        for (StateListener listener : stateListeners) {
            mainHandler.post(new StateUpdateTask(listener, state));
        }
    }

    /** Ends a task in the given state; once idle, intents held meanwhile are handled. */
    public void finishTask(int newState) {
        setState(newState);
        // The queue is processed only when the task ends idle and a controller exists whose queue
        // is unlocked and not empty; any other state just records the change.
        if (newState == 0 && controller != null && !controller.isIccRequestQueueLocked()
                && !controller.isIccRequestQueueEmpty()) {
            controller.processQueue();
        }
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
        // A listener is told the current state as soon as it registers, without waiting for the
        // next change.
        mainHandler.post(new StateUpdateTask(listener, state));
    }

    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public boolean isListenerRegistered(StateListener listener) {
        return stateListeners.contains(listener);
    }

    public void setConnectionName(String name) {
        connectionName = name;
    }

    public void setController(IccControllerImpl controller) {
        this.controller = controller;
    }

    public void setSideChannelService(SideChannelService service) {
        sideChannel = service;
    }

    // ---------------------------------------------------------------- callbacks

    public synchronized void setServiceCallback(ServiceCallback callback) throws GeneralServicesException {
        // Once set, the callback can only be set again to the same object: a different one, or
        // null to clear it, throws GeneralServicesException.
        if (serviceCallback != null && callback != serviceCallback) {
            throw new GeneralServicesException();
        }
        serviceCallback = callback;
        handleHeldIntents();
    }

    public synchronized void setAuthorizer(ServiceAuthorizer serviceAuthorizer) throws GeneralServicesException {
        // Same rule as setServiceCallback: a different authorizer, or null, throws once one is
        // set.
        if (authorizer != null && serviceAuthorizer != authorizer) {
            throw new GeneralServicesException();
        }
        authorizer = serviceAuthorizer;
        handleHeldIntents();
    }

    public void setAuthCallback(AuthCallback callback) throws GeneralServicesException {
        // These four setters replace the handler freely, null included; none of them throws
        // despite the declared exception.
        authCallback = callback;
        handleHeldIntents();
    }

    public void setAuthValidator(AuthValidator validator) throws GeneralServicesException {
        authValidator = validator;
        handleHeldIntents();
    }

    public void setActivationCallback(ActivationCallback callback) throws GeneralServicesException {
        activationCallback = callback;
        handleHeldIntents();
    }

    public void setActivationValidator(ActivationValidator validator) throws GeneralServicesException {
        activationValidator = validator;
        handleHeldIntents();
    }

    /** Intents held because their handler was missing get another try. */
    private void handleHeldIntents() {
        // Does nothing while a task runs (state not 0) or no controller is set; otherwise the
        // controller's reset gives held intents another try.
        if (controller != null && state.getState() == 0) {
            controller.reset();
        }
    }

    // ---------------------------------------------------------------- incoming

    public void handleIntent(Intent intent, ComponentName caller) {
        // Dispatch happens on the service thread; a missing messenger connection drops the intent
        // after logging in post.
        post(new IntentDispatchTask(intent, this, caller, sideChannel));
    }

    public void queueIntent(Intent intent, ComponentName caller) {
        // The controller must already be set; state 0 is then reported, but the queue is not
        // processed here, unlike finishTask.
        controller.queueIntent(intent, caller);
        setState(0);
    }

    /**
     * Handles one command from a peer on the service thread. Returns false when the application
     * has not yet set the callback or validator the command needs, so the intent is held.
     */
    public boolean handleSideChannelMessage(String sender, String senderActivity, String command,
            Map<String, Object> extras) {
        GTLog.log(16, logTag, "handleSideChannelMessage(" + sender + ", " + command + ")\n");
        // An acknowledgement only ends the current task, so it needs no connection and no handler.
        if ("CON_RESP".equals(command)) {
            finishTask(0);
            return true;
        }
        // Every other command makes sure a connection exists for the sender, using its name as
        // both name and alias.
        if (findConnection(sender, sender) == null) {
            createConnection(sender, false);
        }
        if ("CON_REQ".equals(command)) {
            return handleConnectionRequest(sender, senderActivity, extras);
        } else if ("ACT_REQ".equals(command)) {
            // An unset validator holds the ACT_REQ intent for later.
            if (activationValidator == null) {
                return false;
            }
            // A refused activation is answered at once with ACT_RESP status 403, and the method
            // returns without finishTask; an accepted one gets no reply here and falls through to
            // finishTask, leaving the answer to sendActivationResponse.
            if (!activationValidator.validateActivation(sender, (String) extras.get("service"), (String) extras.get("method"),
                    (String) extras.get("version"), (String) extras.get("params"), (String) extras.get("signature"))) {
                final Map<String, Object> answer = new HashMap<String, Object>();
                answer.put("status", Integer.valueOf(403));
                reply(sender, senderActivity, "ACT_RESP", answer);
                return true;
            }
        } else if ("ACT_RESP".equals(command)) {
            if (activationCallback == null) {
                return false;
            }
            // A missing status is passed on as 0.
            final Integer status = (Integer) extras.get("status");
            activationCallback.onActivationResponse(status == null ? 0 : status.intValue(), (String) extras.get("params"),
                    (String) extras.get("signature"), sender, true);
        }
        // Reached for an accepted ACT_REQ, for ACT_RESP and for any unknown command; each ends the
        // task idle, whereas CON_REQ returns earlier and ends in state 3 from its reply.
        finishTask(0);
        return true;
    }

    private boolean handleConnectionRequest(String sender, String senderActivity, Map<String, Object> extras) {
        // Null when the peer sent no request id; it is then passed on as null.
        final String requestId = (String) extras.get("requestId");
        // The keys are checked in the order service, response, authValid, authorize, and only the
        // first match is handled: a callService request carries both "service" and "authorize" and
        // is handled as a service request.
        if (extras.containsKey("service")) {
            if (authorizer == null) {
                return false;
            }
            final String descriptor;
            try {
                // The descriptor is the request rebuilt as a JSON message; if it cannot be built
                // the request is only acknowledged, with no error response sent back.
                descriptor = JsonMessageFactory.buildRequest(requestId, (String) extras.get("service"),
                        (String) extras.get("version"), (String) extras.get("method"), extras.get("params"));
            } catch (JSONException e) {
                GTLog.log(12, logTag, "request " + requestId + " from " + sender + " unreadable: " + e + "\n");
                reply(sender, senderActivity, "CON_RESP", null);
                return true;
            }
            // Starts at 0; the authorizer may fill in an application code that goes into the
            // refusal.
            final IntHolder appCode = new IntHolder(0);
            // The authorizer sees the descriptor's bytes in the platform default charset; an
            // allowed request gets nothing from this branch and only the CON_RESP acknowledgement
            // at the end.
            if (!authorizer.authorize(sender, buffer(descriptor.getBytes()), null, appCode)) {
                try {
                    final Map<String, Object> answer = new HashMap<String, Object>();
                    // The refusal travels as a CON_REQ carrying a JSON-RPC error response under
                    // the original request id, which the asking peer handles in its "response"
                    // branch.
                    answer.put("response", JsonMessageFactory.buildErrorResponse(requestId, appCode.getValue(),
                            ServicesException.ErrorCode.SERVICES_NOT_ALLOWED.getDescription(), null));
                    // State 3 is set before every send or reply posted by this class.
                    setState(3);
                    post(new RequestSendTask(sender, senderActivity, "CON_REQ", requestId, false, false, answer,
                            sideChannel, null, null));
                } catch (JSONException e) {
                    GTLog.log(12, logTag, "refusal of " + requestId + " not sent: " + e + "\n");
                }
            }
        } else if (extras.containsKey("response")) {
            if (serviceCallback == null) {
                return false;
            }
            final String response = (String) extras.get("response");
            try {
                final JSONObject message = new JSONObject(response);
                final String id = message.getString("id");
                // remove consumes the entry, so a duplicate response, or one arriving after
                // cancel, finds no method and is dropped.
                final String method = pendingRequests.remove(id);
                if (method != null) {
                    // Result is 0 unless the message has an error object; for
                    // {"id":"x","error":{"code":5}} it is 5.
                    final int result = message.has("error") ? message.getJSONObject("error").getInt("code") : 0;
                    serviceCallback.onResponse(id, result, response, method);
                }
            } catch (JSONException e) {
                // An unreadable response is logged and still acknowledged below.
                GTLog.log(12, logTag, "response from " + sender + " unreadable: " + e + "\n");
            }
        } else if (extras.containsKey("authValid")) {
            if (authCallback == null) {
                return false;
            }
            // Only Boolean.TRUE maps to 0; false, a missing value or any other type maps to 4.
            authCallback.onAuthResult(Boolean.TRUE.equals(extras.get("authValid")) ? 0 : 4);
        } else if (extras.containsKey("authorize")) {
            if (authValidator == null) {
                return false;
            }
            // A missing server key reaches the validator as an empty buffer rather than null.
            final byte[] key = (byte[]) extras.get("serverPublic");
            final Map<String, Object> answer = new HashMap<String, Object>();
            answer.put("authValid", Boolean.valueOf(authValidator.validateAuth(sender, buffer(key == null ? new byte[0] : key))));
            setState(3);
            // The verdict goes back as a CON_REQ with "authValid", which the peer handles in its
            // authValid branch.
            post(new RequestSendTask(sender, senderActivity, "CON_REQ", requestId, false, false, answer, sideChannel,
                    null, null));
        }
        // Every handled CON_REQ, including refused and unreadable ones, is acknowledged here,
        // which ends the peer's task; a held request returns false earlier and is acknowledged
        // only when it is handled later.
        reply(sender, senderActivity, "CON_RESP", null);
        return true;
    }

    private void reply(String app, String activity, String command, Map<String, Object> extras) {
        setState(3);
        post(new ResponseSendTask(app, activity, command, extras, sideChannel));
    }

    /**
     * The buffer is sized to the array and filled with a full copy of it.
     */
    private static ByteArrayBuffer buffer(byte[] bytes) {
        final ByteArrayBuffer buffer = new ByteArrayBuffer(bytes.length);
        buffer.append(bytes, 0, bytes.length);
        return buffer;
    }

    // ---------------------------------------------------------------- outgoing

    /** The ICC activity of an installed peer, or SERVICES_APP_NOT_FOUND. */
    private IccQueryResult target(String app) throws ServicesException {
        // The side channel service must be set; an app with no reachable ICC activity fails with
        // SERVICES_APP_NOT_FOUND before anything is queued.
        final IccQueryResult result = sideChannel.canSendSideChannelData(app);
        if (!result.isFound()) {
            throw new ServicesException(ServicesException.ErrorCode.SERVICES_APP_NOT_FOUND);
        }
        return result;
    }

    /**
     * Shallow copy of the bundle's top-level entries; a null bundle gives null, which is sent as
     * the params value.
     */
    private static HashMap<String, Object> toMap(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        final HashMap<String, Object> map = new HashMap<String, Object>();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }
        return map;
    }

    /** Sends a service request to a peer and returns the id its response will carry. */
    public String callService(String app, String service, String method, String version, Bundle parameters,
            String[] requiredAuthorizers, ForegroundPreference preference) throws ServicesException {
        final IccQueryResult peer = target(app);
        // A fresh random id per call; the peer's response must carry it back as its JSON id.
        final String requestId = UUID.randomUUID().toString();
        final Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("service", service);
        extras.put("version", version);
        extras.put("method", method);
        extras.put("params", toMap(parameters));
        // The authorize flag travels with the request, but the receiving side handles "service"
        // first, so the request is treated as a service request.
        extras.put("authorize", Boolean.TRUE);
        // Recorded before the send is posted, so even a fast response finds its method; the entry
        // lives until the response arrives or cancel removes it.
        pendingRequests.put(requestId, method);
        post(new RequestSendTask(peer.getPackageName(), peer.getActivityName(), "CON_REQ", requestId, true, true, extras,
                sideChannel, serviceCallback, authCallback));
        return requestId;
    }

    /** Sends the response to request chatId back to the application that asked. */
    public void sendRequest(String chatId, Bundle parameters, ForegroundPreference preference, String[] requiredAuthorizers,
            String app) throws ServicesException {
        final IccQueryResult peer = target(app);
        final Map<String, Object> extras = new HashMap<String, Object>();
        try {
            // chatId is the asking side's request id, which its response branch matches against
            // its pending requests.
            extras.put("response", JsonMessageFactory.buildResponse(chatId, toMap(parameters)));
        } catch (JSONException e) {
            throw new ServicesException(ServicesException.ErrorCode.SERVICES_INVALID_PARAMS);
        }
        post(new RequestSendTask(peer.getPackageName(), peer.getActivityName(), "CON_REQ", chatId, false, false, extras,
                sideChannel, null, authCallback));
    }

    /** A cancelled request's response is dropped when it comes. */
    public void cancel(String chatId) throws ServicesException {
        // An unknown id, or one already answered or cancelled, throws SERVICES_GENERAL.
        if (pendingRequests.remove(chatId) == null) {
            throw new ServicesException(ServicesException.ErrorCode.SERVICES_GENERAL);
        }
    }

    public void sendAuthRequest(String app, boolean shouldConnect, boolean shouldAuthorize, Map<String, Object> extras,
            AuthCallback callback) throws ServicesException {
        final IccQueryResult peer = target(app);
        final Map<String, Object> request = new HashMap<String, Object>();
        // The caller's extras are copied first, so the authorize flag added next always ends up
        // TRUE even if the extras held another value.
        if (extras != null) {
            request.putAll(extras);
        }
        request.put("authorize", Boolean.TRUE);
        post(new RequestSendTask(peer.getPackageName(), peer.getActivityName(), "CON_REQ", UUID.randomUUID().toString(),
                shouldConnect, shouldAuthorize, request, sideChannel, serviceCallback,
                callback == null ? authCallback : callback));
    }

    public void sendActivationRequest(String app, String service, String serviceVersion, String method, String params,
            String signature) throws ServicesException {
        final IccQueryResult peer = target(app);
        final Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("service", service);
        extras.put("version", serviceVersion);
        extras.put("method", method);
        extras.put("params", params);
        extras.put("signature", signature);
        // Each activation request gets a fresh id; the peer answers with ACT_RESP, handled in
        // handleSideChannelMessage.
        post(new RequestSendTask(peer.getPackageName(), peer.getActivityName(), "ACT_REQ", UUID.randomUUID().toString(),
                false, false, extras, sideChannel, null, null));
    }

    /** Answers an activation request from app, a peer that asked through ACT_REQ. */
    public void sendActivationResponse(String app, int status, String params, String signature) throws ServicesException {
        // Needs only a connection known under the app's name, which handleSideChannelMessage
        // creates when the peer's ACT_REQ arrives; unlike the other senders, no side-channel
        // lookup is made.
        if (getConnection(app) == null) {
            throw new ServicesException(ServicesException.ErrorCode.SERVICES_APP_NOT_FOUND);
        }
        final Map<String, Object> extras = new HashMap<String, Object>();
        extras.put("status", Integer.valueOf(status));
        extras.put("params", params);
        extras.put("signature", signature);
        // The reply is addressed to the IccActivity class name in the peer's package rather than
        // to an activity found through the side channel.
        reply(app, IccActivity.class.getName(), "ACT_RESP", extras);
    }
}
