package com.solmetro.gt.delegate;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.solmetro.gt.delegation.ActivationClient;
import com.solmetro.gt.delegation.ActivationServer;
import com.solmetro.gt.delegation.AuthClient;
import com.solmetro.gt.delegation.AuthServer;
import com.solmetro.gt.delegation.IccManager;
import com.solmetro.gt.delegation.IccManagerListener;
import com.solmetro.gt.delegation.IccManagerState;
import com.solmetro.gt.delegation.ServiceClient;
import com.solmetro.gt.delegation.ServiceServer;
import com.solmetro.gt.delegation.StateListener;
import com.solmetro.gt.sidechannel.SideChannelMessage;
import com.solmetro.gt.sidechannel.SideChannelService;
import com.solmetro.gt.ndkproxy.icc.IccActivity;
import com.solmetro.gt.ndkproxy.icc.IccConnectionRegistry;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Queues incoming ICC intents until the ICC manager is ready (or the queue is
 * unlocked) and hands out the delegation clients and servers.
 */

public final class IccControllerImpl implements IccRequestQueue, IccManager {

  private static final String TAG = IccControllerImpl.class.getSimpleName();

  /**
   * Set only in serviceReady(), after iccManager is assigned. Once true, calls go straight to
   * iccManager instead of the queue or stateHolder.
   */
  private boolean serviceReady = false;

  /** flag to indicate if any service queueing is needed */
  private boolean queueLocked = false;

  /** this is the last intent Id that was processed */
  private int lastIntentId;

  /**
   * Null until the creator thread calls serviceReady(). waitForService() blocks on lock until this
   * is set.
   */
  private IccConnectionRegistry iccManager = null;

  private ActivationClientImpl activationClient = null;

  /**
   * Static, so every controller instance shares one auth client. Once created, it outlives the
   * controller that made it.
   */
  private static AuthClientImpl authDelegationClient = null;

  private ActivationServerImpl activationServer = null;

  /**
   * Static for the same reason as authDelegationClient: one auth server shared by all instances.
   */
  private static AuthServerImpl authDelegationServer = null;

  /**
   * Created once, on the first getServiceClient() call after the manager exists.
   */
  private ServiceClient serverDelegate = null;

  private ServiceServer clientDelegate = null;

  private IccManagerListener configurator;

  private SideChannelService requestParser = null;

  private Context context;

  /**
   * Keyed by the sender's package part of the component name, or by the EXTRA_CC extra. A later
   * intent with the same key replaces the earlier one. Insertion order is the replay order.
   */
  private LinkedHashMap<String, QueuedIntent> queuedIntents;

  /** pending ICC state listeners */
  private Set<StateListener> pendingListeners;

  /**
   * Holds the state while no manager exists. serviceReady() copies it to the manager and then
   * resets it to 0.
   */
  private IccManagerState stateHolder;

  /**
   * Kept so that a manager created after releaseService() still receives the name.
   */
  private String connectionName = null;

  /**
   * Monitor for handing iccManager from the creator thread to waitForService() callers. It is
   * separate from the instance monitor used by the synchronized methods.
   */
  private Object lock = new Object();

  /**
   * Create an IccController instance and initialize it with a context and
   * callback
   *
   * @param context
   *            the context to attach to this controller
   * @param configurator
   *            the app configurator callback
   */
  public IccControllerImpl(final Context context, final IccManagerListener configurator) {
    GTLog.log(16, TAG, " ICCControllerImpl() IN");
    this.context = context;
    this.configurator = configurator;

    /*
     * The ICC manager is created on a separate thread. Until it is ready,
     * incoming intents and state listeners are queued.
     */
    queuedIntents = new LinkedHashMap<String, QueuedIntent>();
    // A Set, so adding the same listener twice before the manager is ready registers it only once.
    pendingListeners = new HashSet<StateListener>();
    stateHolder = new IccManagerState();

    // The manager is built on its own thread, so the constructor returns before it exists. Until
    // serviceReady() runs, intents and listeners are held in queuedIntents and pendingListeners.
    GTLog.log(16, TAG, " ICCControllerImpl() starting creator thread...");
    (new Thread(new IccManagerCreateTask(this.context))).start();

    GTLog.log(16, TAG, " ICCControllerImpl() OUT");
  }

  /**
   * One held intent together with the component it came from, replayed later through handleIntent.
   */
  final class QueuedIntent {
    public Intent intent;
    public ComponentName componentName;
  }

  final class IccManagerCreateTask implements Runnable {

    private Context context;

    public IccManagerCreateTask(final Context context) {
      this.context = context;
    }

    @Override
    public final void run() {
      GTLog.log(16, TAG, " IccManagerCreateTask().run() IN");
      // The result is published through serviceReady(), which also flushes any held listeners,
      // state and intents.
      IccConnectionRegistry tempManager = IccConnectionRegistry.getInstance(context, configurator);
      GTLog.log(16, TAG, " IccManagerCreateTask().run() IccManager.getInstance() returned");

      serviceReady(tempManager);

      GTLog.log(16, TAG, " IccManagerCreateTask().run() OUT");
    }
  }

  /**
   * Blocks until the ICC manager has been created.
   */
  private void waitForService() {
    synchronized (lock) {
      while (iccManager == null) {
        try {
          // The loop only exits once iccManager is non-null, so callers never see null. The
          // 20-second timeout re-checks the field even without a notify, and an interrupt just
          // restarts the wait.
          lock.wait(20000);
        } catch (InterruptedException e) {
        }
      }
    }
  }

  private void processQueuedIntents() {
    // Entries are replayed in arrival order. Each one is removed only after handleIntent returns,
    // so if a call throws, it and the later entries stay queued.
    for (Iterator<Map.Entry<String, QueuedIntent>> iter = queuedIntents.entrySet().iterator(); iter.hasNext();) {

      Map.Entry<String, QueuedIntent> entry = iter.next();
      entry.getKey();
      QueuedIntent qIntent = entry.getValue();
      GTLog.log(16, TAG, " processIccRequestQueue() processing queued intent: " + qIntent.toString());

      iccManager.handleIntent(qIntent.intent, qIntent.componentName);
      iter.remove();
    }
  }

  /**
   * Get the Authorization client delegate for this ICC.
   *
   * @return the client icc
   */
  @Override
  public synchronized AuthClient getAuthClient() {
    GTLog.log(16, TAG, " getAuthDelegationClient() IN");
    // Created even before the manager exists. In that case serviceReady() sets the callback later.
    if (authDelegationClient == null) {
      authDelegationClient = new AuthClientImpl();
      if (iccManager != null) {
        authDelegationClient.setIccManager(iccManager);
      }
    }
    GTLog.log(16, TAG, " getAuthDelegationClient() OUT");
    return authDelegationClient;
  }

  /**
   * Forwards a response intent to the ICC manager once the service is ready.
   *
   * @param intent
   *            the intent to forward to the Service.
   * @param componentName
   *            the ComponentName that is passed along with the intent
   */
  public synchronized void onReceivedIntentResponse(final Intent intent, final ComponentName componentName) {
    GTLog.log(16, TAG, " onReceivedIntentResponse() IN");

    // Responses arriving before the manager is ready are dropped, not queued.
    if (serviceReady) {
      iccManager.handleIntent(intent, componentName);
    }

    GTLog.log(16, TAG, " onReceivedIntentResponse() OUT");
  }

  @Override
  public synchronized void addStateListener(StateListener l) {
    // Before the manager is ready, listeners wait in pendingListeners and are registered in
    // serviceReady().
    if (serviceReady) {
      iccManager.addStateListener(l);
    } else {
      pendingListeners.add(l);
    }
  }

  /**
   * Signal that the engine is now ready to process ICC requests.
   */
  public synchronized void serviceReady(final IccConnectionRegistry manager) {
    GTLog.log(16, TAG, "serviceReady() IN");

    // Published under lock so that threads in waitForService() see iccManager together with
    // requestParser.
    synchronized (lock) {
      iccManager = manager;
      iccManager.setConnectionName(this.connectionName);
      iccManager.setController(this);
      serviceReady = true;
      requestParser = new SideChannelService(context);
    }

    iccManager.setSideChannelService(requestParser);

    // Listeners are registered before the held state is pushed, so they receive that state from
    // the manager.
    for (StateListener l : pendingListeners) {
      iccManager.addStateListener(l);
    }
    pendingListeners.clear();
    iccManager.setState(stateHolder.getState());
    stateHolder.setState(0);

    // Hand the ICC manager to the delegates that already exist
    if (authDelegationServer != null) {
      authDelegationServer.setIccManager(iccManager);
    }
    if (authDelegationClient != null) {
      authDelegationClient.setIccManager(iccManager);
    }
    if (activationServer != null) {
      activationServer.setIccManager(iccManager);
    }
    if (activationClient != null) {
      activationClient.setIccManager(iccManager);
    }

    // inject this ICC Controller object into the IccActivity object
    IccActivity.setController(this);

    /*
     * If there are intents queued up (they were delayed since the ICC
     * controller was still initializing), process them now, unless the
     * queue is locked.
     */
    if (!queueLocked) {
      // reset() replays the queue only when the manager state is neither 2 nor 3.
      reset();
    } else {
      GTLog.log(16, TAG, " serviceReady() - queue is locked. size=" + queuedIntents.size());
    }

    synchronized (lock) {
      // Wakes every thread blocked in waitForService().
      lock.notifyAll();
    }

    GTLog.log(16, TAG, "serviceReady() OUT");
  }

  /**
   * Handles an incoming ICC intent. It is processed right away, or queued
   * while the queue is locked or the ICC manager is not ready yet.
   *
   * @param intent
   *            the intent received
   * @param startIt
   *            flag that locks the queue, so that the intent is queued
   * @param componentName
   *            the component the intent came from, if known
   * @return true if the intent was queued or had already been handled before
   */
  @Override
  public synchronized boolean canHandleIntent(final Intent intent, final boolean startIt,
                                              final ComponentName componentName) {
    GTLog.log(16, TAG, " onReceivedIntent() IN");
    // Only the last intent's identity hash is remembered. Delivering the same Intent object twice
    // in a row returns true without handling it again.
    if (lastIntentId == System.identityHashCode(intent)) {
      GTLog.log(16, TAG, " onReceivedIntent() - previously processed intent\n");
      GTLog.log(16, TAG, " onReceivedIntent() OUT 1");
      return true;
    }

    GTLog.log(16, TAG, " onReceivedIntent() - new intent\n");
    lastIntentId = System.identityHashCode(intent);

    // Example: "ComponentInfo{com.example.app/com.example.app.Main}" gives the key
    // "ComponentInfo{com.example.app". Without a component, the EXTRA_CC extra is the key.
    String compName = (componentName == null) ? null : componentName.toString();
    // the key will be a cleaned version of the compent name
    String cleanKey = (compName == null) ? intent.getStringExtra(Intent.EXTRA_CC) : compName.substring(0,
        compName.lastIndexOf("/"));

    boolean valid = false;

    String icctype = null;

    // The command type is read from the data URI only for ICC-scheme intents.
    if (SideChannelService.ifOurIntentReceived(intent)) {
      icctype = SideChannelService.getCommandType(intent.getData());
    }

    // --- START LOCKING COMMANDS AND LOGIC---
    boolean doLock = queueLocked;

    // ACT_REQ intents are never held back by the lock
    if ("ACT_REQ".equals(icctype)) {
      doLock = false;
    } else if (startIt) {
      // startIt locks the queue for this intent and all later non-ACT_REQ intents, until reset()
      // unlocks it.
      queueLocked = true;
      doLock = true;
    }

    // --- END LOCKING COMMANDS AND LOGIC---
    if (doLock) {
      GTLog.log(16, TAG, " onReceivedIntent() saving for later processing because of lock");
      QueuedIntent newQI = new QueuedIntent();
      newQI.intent = intent;
      newQI.componentName = componentName;
      QueuedIntent oldQI = null;
      // put has already replaced any entry under this key. The returned old entry is used only to
      // decide the return value.
      oldQI = queuedIntents.put(cleanKey, newQI);
      if (oldQI != null) {
        GTLog.log(16, TAG, "onReceivedIntent() already saved");
        // we have a saved message under the same key
        Intent oldIntent = oldQI.intent;
        String icctype_old = SideChannelService.getCommandType(oldIntent.getData());

        boolean oldExists = true;
        // It counts as a replacement only if both are CON_REQ with equal action, target and
        // origin, and both carry a non-null serverPublic and authorize set to true.
        if ("CON_REQ".equals(icctype) && "CON_REQ".equals(icctype_old)) {

          Intent newIntent = newQI.intent;

          SideChannelMessage cm_old = SideChannelService.parseIncomingIntent(oldIntent, null);
          SideChannelMessage cm_new = SideChannelService.parseIncomingIntent(newIntent, null);

          // only the same authorize request counts as a replacement
          if (!(cm_old.commandType.equals(cm_new.commandType) && cm_old.targetAppId.equals(cm_new.targetAppId) && cm_old.senderPackage
              .equals(cm_new.senderPackage))
              || !(cm_old.annotations.containsKey("serverPublic") && cm_new.annotations.containsKey("serverPublic")
              && cm_old.annotations.containsKey("authorize") && cm_new.annotations.containsKey("authorize") && (cm_old.annotations
              .get("authorize").equals(true) && cm_new.annotations.get("authorize").equals(true)))
              || !(cm_old.annotations.get("serverPublic") != null && cm_new.annotations.get("serverPublic") != null)) {
            oldExists = false;
          }
        } else {
          oldExists = false;
        }
        // Either way the new intent now sits under the key. oldExists only decides whether valid
        // becomes true.
        if (oldExists) {
          // we have a new message which is really an exact replacement - unwind
          // the original save and do the new save
          QueuedIntent oldRemoved = null;
          // Removing and re-adding moves the entry to the end of the replay order. After the
          // remove, put returns null, so valid becomes true.
          oldRemoved = queuedIntents.remove(cleanKey);
          if (oldRemoved == null) {
            GTLog.log(12, TAG, "onReceivedIntent() could not save as pre-exists");
          } else {
            newQI = queuedIntents.put(cleanKey, newQI);
            if (newQI != null) {
              GTLog.log(12, TAG, "onReceivedIntent() could not save");
            } else {
              GTLog.log(16, TAG, "onReceivedIntent() saved for later");
              valid = true;
            }
          }
        }

      } else {
        // First entry under this key.
        valid = true;
      }
    } else {

      // Without a lock, the intent is handled now if the manager exists, and held otherwise.
      if (serviceReady) {
        GTLog.log(16, TAG, " onReceivedIntent() processing right away");
        iccManager.handleIntent(intent, componentName);
      } else {
        GTLog.log(16, TAG, " onReceivedIntent() saving for later processing");
        QueuedIntent newQI = new QueuedIntent();
        newQI.intent = intent;
        newQI.componentName = componentName;
        queuedIntents.put(cleanKey, newQI);
        valid = true;
      }
    }

    if (valid) {
      // State for an accepted intent: 1 by default, 6 for FRONT, 7 for STREAM_PUSH, 8 for CON_REQ.
      // Before the manager exists, it goes to stateHolder and pending listeners are told directly.
      int newState = 1;

      if ("FRONT".equals(icctype)) {
        newState = 6;
      } else if ("STREAM_PUSH".equals(icctype)) {
        newState = 7;
      } else if ("CON_REQ".equals(icctype)) {
        newState = 8;
      }

      if (serviceReady) {
        iccManager.setState(newState);
      } else {
        stateHolder.setState(newState);
        for (StateListener l : pendingListeners) {
          l.onStateUpdate(stateHolder);
        }
      }
    }

    GTLog.log(16, TAG, " onReceivedIntent() OUT res=" + valid);
    return valid;
  }

  /**
   * Waits for the ICC manager and checks whether side channel data can be
   * sent to the given app.
   *
   * @param appId
   *            - the appId to check
   * @return true if such a service currently exists, false otherwise
   */
  @Override
  public boolean hasService(final String appId) {
    // Blocks until the manager exists, which also guarantees requestParser is set.
    waitForService();
    return requestParser.canSendSideChannelData(appId).isFound();
  }

  /**
   * Get the Authorization server delegate for this ICC.
   *
   * @return the server icc
   */
  @Override
  public synchronized AuthServer getAuthServer() {
    GTLog.log(16, TAG, " getAuthDelegationServer() IN");

    if (authDelegationServer == null) {
      authDelegationServer = new AuthServerImpl();
      if (iccManager != null) {
        authDelegationServer.setIccManager(iccManager);
      }
    }

    GTLog.log(16, TAG, " getAuthDelegationServer() OUT");
    return authDelegationServer;
  }

  @Override
  public synchronized void queueIntent(final Intent intent, final ComponentName componentName) {
    GTLog.log(16, TAG, " onReceivedIntent() queing for later processing");
    // Same key rules as canHandleIntent(). It replaces any entry with the same key and changes
    // neither the lock nor the state.
    String compName = (componentName == null) ? null : componentName.toString();
    // the key will be a cleaned version of the compent name
    String cleanKey = (compName == null) ? intent.getStringExtra(Intent.EXTRA_CC) : compName.substring(0,
        compName.lastIndexOf("/"));

    QueuedIntent newQI = new QueuedIntent();
    newQI.intent = intent;
    newQI.componentName = componentName;
    queuedIntents.put(cleanKey, newQI);

  }

  @Override
  public synchronized void removeStateListener(StateListener l) {
    // Before the manager is ready the listener is taken out of pendingListeners.
    if (serviceReady) {
      iccManager.removeStateListener(l);
    } else {
      pendingListeners.remove(l);
    }
  }

  /**
   * Stores the connection name and passes it on to the ICC manager, if it
   * already exists.
   */
  @Override
  public void releaseService(final String connectionName) {
    // Stored even before the manager exists, so serviceReady() can apply it later.
    this.connectionName = connectionName;
    if (iccManager != null) {
      iccManager.setConnectionName(this.connectionName);
    }
  }

  @Override
  public synchronized ActivationClient getActivationClient() {
    GTLog.log(16, TAG, " getActivationDelegationClient() IN");

    if (activationClient == null) {
      activationClient = new ActivationClientImpl();
      if (iccManager != null) {
        activationClient.setIccManager(iccManager);
      }
    }
    GTLog.log(16, TAG, " getActivationDelegationClient() OUT");
    return activationClient;
  }

  @Override
  public synchronized ActivationServer getActivationServer() {
    GTLog.log(16, TAG, " getActivationDelegationServer() IN");
    if (activationServer == null) {
      activationServer = new ActivationServerImpl();
      if (iccManager != null) {
        activationServer.setIccManager(iccManager);
      }
    }
    GTLog.log(16, TAG, " getActivationDelegationServer() OUT");
    return activationServer;
  }

  @Override
  public ServiceClient getServiceClient() {
    // Blocks until the manager exists. The adapter wraps the manager present at first call.
    waitForService();

    synchronized (lock) {
      if (serverDelegate == null) {
        serverDelegate = new IccServerAdapter(iccManager);
      }

      return serverDelegate;
    }
  }

  @Override
  public ServiceServer getServiceServer() {
    waitForService();

    synchronized (lock) {
      if (clientDelegate == null) {
        clientDelegate = new IccClientAdapter(iccManager);
      }

      return clientDelegate;
    }
  }

  /** Unlocks the queue and processes it unless the ICC manager is still busy. */
  @Override
  public synchronized void reset() {
    GTLog.log(16, TAG, " processPendingRequests() IN");

    queueLocked = false;
    IccManagerState ms = getState();
    // In states 2 and 3 the queue is unlocked but its entries stay until processQueue() or a later
    // reset().
    if ((ms.getState() == 2) || (ms.getState() == 3)) {
      GTLog.log(16, TAG, "+ processPendingRequests() IccMan still processing ICC so defer pending processing");
    } else {
      GTLog.log(16, TAG, "+ processPendingRequests() IccMan not procesing ICC so process queue immidiately");
      processQueuedIntents();
    }
    GTLog.log(16, TAG, "- processPendingRequests()");

    GTLog.log(16, TAG, " processPendingRequests() OUT");

  }

  @Override
  public IccManagerState getState() {
    // Before the manager exists this returns stateHolder, the object that pending listeners were
    // given.
    if (serviceReady)
      return iccManager.getState();
    else
      return stateHolder;
  }

  @Override
  public synchronized boolean isIccRequestQueueEmpty() {
    GTLog.log(16, TAG, "isIccRequestQueueEmpty() IN");
    int size = queuedIntents.size();

    GTLog.log(16, TAG, "isIccRequestQueueEmpty() Queue size =" + size);
    GTLog.log(16, TAG, "isIccRequestQueueEmpty() OUT");
    return (size == 0);
  }

  @Override
  public synchronized boolean isIccRequestQueueLocked() {
    GTLog.log(16, TAG, "isIccRequestQueueLocked() - queue locked = " + queueLocked);
    return queueLocked;
  }

  @Override
  public synchronized void processQueue() {
    GTLog.log(16, TAG, "processQueue() Queue IN");
    processQueuedIntents();
    GTLog.log(16, TAG, "processQueue() Queue OUT");
  }
}
