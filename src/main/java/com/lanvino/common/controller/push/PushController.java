/*
 * Registers this device's push token with a push server for each push-enabled SIP account, then
 * takes those accounts offline while the app stays in the background and brings them back when it
 * returns. When the phone goes idle while the app is backgrounded or the screen is off, a one-shot
 * timer runs activatePush, which calls registerToPushServer. That method launches one AsyncTask
 * per idle account; each task posts JSON with retries, then disables its account or re-enables all
 * accounts on the main thread. The fields isBackground, doShutdown, numOfAccounts and
 * numOfRegisteredAccounts are shared across these tasks. prepareAppShutdown must arm the counter
 * before registering so observers get onPushInitiatedShutdown once the count drains to zero.
 */
package com.lanvino.common.controller.push;

import android.os.AsyncTask;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.RegistrationManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.dnsjava.base64;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own action interface and listens to the phone controller so that idle transitions
 * can start the push timer.
 */
public class PushController extends RCtrlBase<IPushCtrlObserver, IPushCtrlActions> implements IPhoneCtrlObserver, IPushCtrlActions {

    /**
     * Replaced on each registration or enable pass with the account list fetched from the accounts
     * controller.
     */
    private List<Account> accounts;
    private Timer pushTimer;
    private Controller mController;
    private ISettingsCtrlActions mSettingsCtrl;
    private IAccountsCtrlActions mAccountsCtrl;
    /**
     * Push token sent as "token" in the registration JSON; doRegistration gives up before any
     * network call when it is null or empty.
     */
    private String gcmRegistrationId;
    private int gcmRegisteredVersion;

    /**
     * Sent as "applicationId" in the registration JSON; loaded once in the constructor.
     */
    private String ApiKey = "";
    /**
     * Shared source of the jitter added to the first retry delay.
     */
    private static final Random random = new Random();
    /**
     * Starts as true, so a timer firing before setIsBackground is ever called still registers.
     */
    private boolean isBackground = true;
    private boolean doShutdown = false;
    /**
     * Count of accounts still pending during shutdown; each finished or skipped account decrements
     * it, and zero with doShutdown set fires the shutdown notification.
     */
    private int numOfAccounts;
    /**
     * Accounts registered successfully since the last reset; disableAccount compares it with the
     * enabled push account count to detect the last one.
     */
    private int numOfRegisteredAccounts;

    private static final String THIS_FILE = "PushController";


    /**
     * Reads the stored token and API key once, then attaches to the phone observable; shutDown
     * detaches the same instance.
     */
    public PushController(Controller a_controller){
        super();

        mController  = a_controller;
        mSettingsCtrl = (ISettingsCtrlActions)  mController.getSettingsCtrl().getEvents();
        mAccountsCtrl = (IAccountsCtrlActions)  mController.getAccountsCtrl().getEvents();
        gcmRegistrationId = mSettingsCtrl.getStr(ESetting.GcmRegistrationId);
        accounts = new ArrayList<Account>();
        ApiKey = mSettingsCtrl.getStr(ESetting.PushGcmApiKey);


        mController.getPhoneCtrl().getObservable().attachObserver(this);
    }


    @Override
    public void shutDown() throws Throwable {
        mController.getPhoneCtrl().getObservable().detachObserver(this);
    }

    @Override
    public IPushCtrlActions getEvents() {
        return this;
    }

    /**
     * Timer callback path: registration happens only if the app is still marked background when
     * the delay expires, so returning to the foreground cancels the effect without cancelling the
     * timer.
     */
    private void activatePush()
    {
        if (isBackground)
        {
            registerToPushServer(true);
        }
    }

    /**
     * Persists both the token and the app version so getGcmRegistrationId can later reject a token
     * stored by a different app version.
     */
    @Override
    public void saveGcmRegistrationId(String gcmRegistrationId, int versionCode) {
        Log.i(THIS_FILE, "Saving GCM registration ID: regId: " + gcmRegistrationId + " ,versionCode: " + versionCode );
        this.gcmRegistrationId = gcmRegistrationId;
        this.gcmRegisteredVersion = versionCode;
        mSettingsCtrl.set(ESetting.GcmRegistrationId, this.gcmRegistrationId);
        mSettingsCtrl.set(ESetting.GcmAppVersion, this.gcmRegisteredVersion);

    }

    /**
     * Returns "" when no token is stored or the stored version differs from the caller's, e.g.
     * stored 12 with current 13 gives "", which makes the caller request a new token.
     */
    @Override
    public String getGcmRegistrationId(int currentAppVersion) {
        String registrationId =  mSettingsCtrl.getStr(ESetting.GcmRegistrationId);

        if (registrationId.isEmpty()) {
            return "";
        }

        int storedAppVersion =  mSettingsCtrl.getInt(ESetting.GcmAppVersion);
        if (storedAppVersion != currentAppVersion) {
            Log.i(THIS_FILE, "App version changed.");
            return "";
        }

        return registrationId;
    }

    @Override
    public void registerToPushServer(final boolean register) {
        Log.d(THIS_FILE, "RegisterToPushServer called");
        accounts = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip);

        if(accounts != null && !accounts.isEmpty())
        {
            for (Account account : accounts)
            {
                boolean calls = false;
                List<?> im = (((IPhoneCtrlEvents)mController.getPhoneCtrl().getEvents()).getCallsForAccount(account.getNickname()));
                if (im != null) {
                    // Here calls becomes true only when the call list exists and is empty, meaning
                    // the account is idle; a null list leaves it false and the account is treated
                    // as busy.
                    calls = (im.isEmpty());
                }

                if (calls)
                {

                    final String jsonRequestParams = buildJsonRegistrationObject(account.getUserName(),register);
                    // Credentials for the HTTP Basic header are username:password, base64-encoded.
                    final String base64EncodedCredentials =
                            base64.toString((account.getUserName() + ":" + account.getPassword()).getBytes());
                    final String nickname = account.getNickname();
                    doRegistration(nickname, base64EncodedCredentials, jsonRequestParams, register);
                }
                else {
                    Log.d(THIS_FILE, "There are active calls on account: " + account.getNickname());
                    numOfAccounts--;
                    if(doShutdown && numOfAccounts == 0)
                    {
                        fireOnPushInitiatedShutdown();
                    }
                }
            }
        }
        else {
            Log.d(THIS_FILE, "There are no Push enabled accounts.");
        }
    }

    /**
     * Network work runs in doInBackground off the main thread; onPostExecute then updates account
     * state and counters on the main thread.
     */
    private void doRegistration(final String nickname, final String base64EncodedCredentials, final String jsonRequestParams, final boolean register)
    {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                final int MAX_ATTEMPTS = 5;
                final int BACKOFF_MILLI_SECONDS = 2000;

                // Checked inside the task, so a token saved after registerToPushServer was called
                // but before the task ran is still used.
                if (gcmRegistrationId == null || gcmRegistrationId.isEmpty()) {
                    Log.i(THIS_FILE, "Register to backend failed, regId is NULL.");
                    return false;
                }
                Log.d(THIS_FILE,"Push "+ (register ? "registering" : "un-registering")+" device (regId = " + gcmRegistrationId + ")");

                //Get Push server URL
                String pushServerUrl = mSettingsCtrl.getStr(ESetting.PushServerUrl);

                // Try sending registration data to the server up to 5 times.
                long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
                // Up to five attempts with doubling delays, e.g. a starting backoff of 2500 ms
                // gives sleeps of 2500, 5000, 10000 and 20000 ms; there is no sleep after the
                // fifth failure.
                for (int i = 1; i <= MAX_ATTEMPTS; i++) {
                    Log.d(THIS_FILE,"Attempt #" + i + " to register account: " + nickname);

                    try {
                        post(pushServerUrl, base64EncodedCredentials, jsonRequestParams);
                        return true;
                    } catch (Exception e) {

                        // Retry on any error.

                        Log.i(THIS_FILE,"Failed to register account: " + nickname + " , on attempt " + i, e);
                        if (i == MAX_ATTEMPTS) {
                            break;
                        }
                        try {
                            Thread.sleep(backoff);
                        } catch (InterruptedException e1) {
                            // Interrupted - exit.
                            Thread.currentThread().interrupt();
                            // Restores the interrupt flag before stopping so the executor thread
                            // still sees the interruption.
                            return false;
                        }
                        // increase backoff exponentially
                        backoff *= 2;
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Background state is read when the request finishes, not when it started, so an
                // app that came forward during the retries keeps its account enabled.
                boolean isBackground = getIsBackground();
                if(result)
                {
                    Log.i(THIS_FILE,"Registered to push server: " + register + ",  account: " + nickname);
                    // The setting holds the outcome of the most recent successful request,
                    // whichever account it was for.
                    mSettingsCtrl.set(ESetting.PushRegistered, Boolean.valueOf(register));

                    if (register)
                    {
                        // Counted before disableAccount runs so that its last-account comparison
                        // includes this account.
                        numOfRegisteredAccounts++;
                        //If the app went back to foreground leave the account enabled
                        //and this will be handled in the call at enableAccounts();
                        if (isBackground || doShutdown)
                        {
                            if (isBackground)
                            {
                                Log.i(THIS_FILE, "App still in background, disabling account");
                            }
                            else
                            {
                                Log.i(THIS_FILE, "App not in background anymore but being shutdown, disabling account");
                            }
                            disableAccount(nickname);
                        }
                        else
                        {
                            Log.i(THIS_FILE, "App not in background anymore, leaving the account in enabled state");
                        }

                    }
                    else
                    {
                        // Guarded so that unregistering cannot push the counter below zero.
                        if (numOfRegisteredAccounts > 0)
                        {
                            numOfRegisteredAccounts--;
                        }
                    }
                }
                else
                {
                    Log.e(THIS_FILE,"Registration to push server failed.");
                }
                // Back in foreground: re-enable the accounts
                if(!isBackground && !doShutdown)
                {
                    // Runs after every request that finishes while the app is in front, whether it
                    // succeeded or not, bringing push-disabled accounts back online.
                    enableAccounts(null);
                }

                // When app is shutting down
                numOfAccounts--;
                // numOfAccounts is decremented here even outside shutdown, but the observer is
                // notified only when doShutdown is set and the count reaches zero.
                if(doShutdown && numOfAccounts == 0)
                {
                    fireOnPushInitiatedShutdown();
                }
            }

        }.execute(null, null, null);
    }

    /**
     * Sends one JSON POST and returns normally only on HTTP 200; any other status or I/O error
     * surfaces as an Exception wrapping the cause, which drives the retry loop.
     */
    private void post(String endpoint, String base64EncodedCredentials, String jsonRequestParams) throws Exception {
        HttpURLConnection connection = null;

        try {
            Log.d(THIS_FILE, "Sending push request to: " + endpoint);
            URL url = new URL(endpoint);
            connection = (HttpURLConnection)url.openConnection();
            // Certificate checking follows the VerifyHttpsCert setting and is applied to this
            // connection before any data is sent.
            BriaSslCertValidationManager.setIgnoreHttpsCert(!mSettingsCtrl.getBool(ESetting.VerifyHttpsCert));
            BriaSslCertValidationManager.setVerifyHttpsCert(connection);
            BriaSslCertValidationManager.setIgnoreHttpsCert(!mSettingsCtrl.getBool(ESetting.VerifyHttpsCert));
            // Redirects are not followed, so a 3xx reply is not 200 and counts as a failed
            // attempt.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Basic " + base64EncodedCredentials);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type","application/json");
            if (jsonRequestParams != null && jsonRequestParams.length() > 0)
            {
                Log.d(THIS_FILE, "Adding body to server registration request, length: " + jsonRequestParams.length());
                // A fixed length lets the body stream without buffering; the byte count is used
                // because it can differ from the character count.
                connection.setFixedLengthStreamingMode(jsonRequestParams.getBytes().length);
            }
            OutputStream os = new BufferedOutputStream(connection.getOutputStream());
            os.write(jsonRequestParams.getBytes());
            os.flush();
            os.close();

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.i(THIS_FILE, "Registration to push server failed. Response code: " + status);
                Log.i(THIS_FILE, "Registration to push server failed: " + connection.getResponseMessage());
                // Thrown inside the try so the catch below wraps it like any other failure.
                throw new Exception();
            }
        }
        catch (Exception e)  {
            throw new Exception(e);
        }
        finally {
            Log.d(THIS_FILE, "Push request - Closing connection.");
            connection.disconnect();
        }
    }

    /**
     * Builds {"pushRequest":{type, applicationId, token, sipUser, sip.instance, subscribe}};
     * subscribe is true to register and false to unregister.
     */
    private String buildJsonRegistrationObject(String sipUser, boolean subscribe)
    {
        String deviceId = Utils.getDeviceId();
        UUID uuid;
        try {
            // A name-based UUID from the device ID yields the same sip.instance on every call for
            // this device; only when the encoding is unsupported does a random one replace it.
            uuid = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8"));
        } catch (UnsupportedEncodingException e) {
            Log.d(THIS_FILE, "Error - using random uuid");
            uuid = UUID.randomUUID();
        }
        String sipInstance = "<urn:uuid:" + uuid.toString() + ">";

        JSONObject obj = new JSONObject();
        try
        {
            JSONObject pushRequest = new JSONObject();
            obj.put("pushRequest", pushRequest);
            pushRequest.put("type", "gcm");
            pushRequest.put("applicationId", ApiKey);
            pushRequest.put("token", gcmRegistrationId);
            pushRequest.put("sipUser",sipUser);
            pushRequest.put("sip.instance", sipInstance);
            pushRequest.put("subscribe", subscribe);
        }
        catch (JSONException e)
        {
            // On a JSON error whatever was already added is still returned, so the request may go
            // out with fewer fields.
            Log.e(THIS_FILE, "Error parsing JSON request: " + e.getMessage());
        }
        return obj.toString();
    }

    /**
     * True only when both the tunnel feature and the tunnel-use setting are on; disableAccount
     * uses it to decide whether to stop the stack.
     */
    private boolean isTscfOn()
    {
        boolean useTunnel = mSettingsCtrl.getBool(ESetting.UseTsm);
        return (mSettingsCtrl.getBool(ESetting.FeatureTsmTunnel) && useTunnel);
    }

    /**
     * Restartable one-shot timer: any earlier timer is cancelled first, so repeated idle events
     * push the registration back rather than stacking it; the Timer runs on a daemon thread.
     */
    @Override
    public void startPushTimer(int delay) {

        if(pushTimer != null)
        {
            pushTimer.cancel();
        }
        pushTimer = new Timer(true);
        TimerTask pushTimerTask = new PushTimerTask();
        pushTimer.schedule(pushTimerTask,delay);
        Log.i(THIS_FILE, "Starting push timer.");
    }

    @Override
    public void cancelPushTimer() {
        if(pushTimer != null)
        {
            pushTimer.cancel();
            pushTimer = null;
            Log.i(THIS_FILE, "Canceling push timer.");
        }
    }

    /**
     * A reason of "Call" re-enables only accounts that allow incoming calls; any other reason,
     * including null, re-enables every account with push active and clears its push state.
     */
    @Override
    public void enableAccounts(String reason) {

        accounts = mAccountsCtrl.getAccountsWithActivePush(EAccountType.Sip);

        if (accounts != null)
        {
            for (Account acct : accounts)
            {
                // Re-fetched by nickname so settings are read from the accounts controller's
                // current copy of the account.
                Account account = mAccountsCtrl.getAccount(acct.getNickname());

                // On a call notification, skip an account that does not allow incoming calls
                if ((reason != null) && (reason.equals("Call"))) {
                    if (!account.getBool(EAccSetting.AllowIncomingCalls)) {
                        continue;
                    }
                }
                mAccountsCtrl.enableAccount(account);
                mAccountsCtrl.updateAccountPushState(account,false);
                Log.d(THIS_FILE, "Enabling account: " + acct.getNickname());
            }
        }
        Log.d(THIS_FILE, "Accounts are enabled.");
    }

    /**
     * Marks the account as push-handled and disables it, then stops the registration stack if the
     * tunnel is on and no account still needs it.
     */
    public void disableAccount(String acctNickname) {
        Account acct = mAccountsCtrl.getAccount(acctNickname);

        // Taken before the disable so the count still includes this account for the comparison
        // with numOfRegisteredAccounts.
        List<Account> vAcctList = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip);
        int numOfPushAccounts = vAcctList.size();

        if (acct != null)
        {
            Log.d(THIS_FILE, "Disabling account: " + acct.getNickname());
            mAccountsCtrl.updateAccountPushState(acct, true);
            mAccountsCtrl.disableAccount(acct);
        }

        boolean hasActivePushNotificationAccounts = false;
        List<Account> accounts = mAccountsCtrl.getActiveAccounts(EAccountType.Sip);
        for (Account a : accounts) {
            if (a.getBool(EAccSetting.UsePushNotifications)) {
                hasActivePushNotificationAccounts = true;
                break;
            }
        }

        // Equal counts mean every enabled push account has now registered, e.g. 3 enabled and 3
        // registered.
        boolean isLastPushAccount = (numOfPushAccounts == numOfRegisteredAccounts);

        // The stack stops only when all four conditions hold, including that no active SIP account
        // still has push notifications turned on.
        boolean shouldStopTscf = isTscfOn() && RegistrationManager.isInitialized() && isLastPushAccount && !hasActivePushNotificationAccounts;
        if (shouldStopTscf) {
            Log.i(THIS_FILE, "Shutting down since there are no push accounts active");
            RegistrationManager
                    .getInstance(mController, mSettingsCtrl, mAccountsCtrl)
                    .stopStack();
        }
        Log.d(THIS_FILE, "Accounts are disabled.");
    }

    public boolean getIsBackground()
    {
        return isBackground;
    }

    @Override
    public void setIsBackground(boolean isBackground)
    {
        this.isBackground = isBackground;
    }

    /**
     * Registers the push enabled accounts before the application shuts down,
     * then notifies the observers through onPushInitiatedShutdown().
     */
    @Override
    public void prepareAppShutdown() {
        // Arms the shutdown countdown, e.g. two enabled push accounts set it to 2; each finished
        // request or busy account decrements it, and the second one fires the notification.
        numOfAccounts = mAccountsCtrl.getEnabledPushAccounts(EAccountType.Sip).size();
        if(numOfAccounts > 0)
        {
            // Reset the counter of registered accounts
            numOfRegisteredAccounts = 0;
            doShutdown = true;
            registerToPushServer(true);
        }
        else
        {
            // With no push accounts there is nothing to wait for, so observers are told right
            // away.
            fireOnPushInitiatedShutdown();
        }
    }

    /**
     * Scheduled by startPushTimer; it runs on the Timer thread, not the main thread.
     */
    private class PushTimerTask extends TimerTask {

        @Override
        public void run() {
            activatePush();
        }
    }

    @Override
    public void onRCShuttingDown(
            IRealCtrlBase<? extends IRealCtrlObserver, ?> controller) {
    }

    /**
     * Tells every attached observer that push handling for shutdown is complete.
     */
    private void fireOnPushInitiatedShutdown() {
        notifyObserver(new INotificationAction<IPushCtrlObserver>() {
            @Override
            public void execute(IPushCtrlObserver aObserver) {
                aObserver.onPushInitiatedShutdown();
            }
        } );
    }


    /**
     * Of the phone-observer callbacks, only OnPhoneStateChanged is handled here; this one and the
     * others that follow are left empty.
     */
    @Override
    public void OnDisplayMessage(String message) {

    }

    @Override
    public void OnDisplayMessage(String message,
                                 ICallStateObserver.EMessageFormatHint hint) {
    }

    /**
     * An idle phone with the app in the background or the screen off starts registration after a
     * 3000 ms delay, which lets a quick return to the foreground skip it through activatePush.
     */
    @Override
    public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state) {
        if(state.equals(IPhoneCtrlEvents.EPhoneState.eIdle))
        {
            if(Utils.isApplicationInBackground() || !Utils.isScreenOn())
            {
                    Log.d(THIS_FILE, "Phone state changed. Activating push.");
                    startPushTimer(3000);
            }
        }
    }

    @Override
    public void OnCallVideoStateChanged(CallData callData) {

    }

    @Override
    public void OnPktLossInfo(int pktLossPercent) {

    }

    @Override
    public void OnNewCommLog(ICommLog log) {

    }

    @Override
    public void OnMissedCall() {

    }

    @Override
    public void OnGoodQualityProven() {

    }

    @Override
    public void onNoAudioFix(CallData callData, INetworkCtrlObserver.EConnType eConnType) {
    }

    @Override
    public void OnPowerManagerActivate() {

    }

    @Override
    public void OnPowerManagerDeactivate() {

    }

    @Override
    public void OnKeyguardEnable() {

    }

    @Override
    public void OnKeyguardDisable() {

    }

    @Override
    public void OnBringGuiToForegroundDueToIncomingCall() {

    }

    @Override
    public void OnManualHandoff(boolean t) {

    }

    @Override
    public void OnWiredHeadsetStateChanged(boolean isWiredHeadsetOn) {

    }

    @Override
    public void OnPoorNetworkQuality(boolean soon) {

    }

    @Override
    public void OnCallDataUpdated(CallData cd) {

    }

    @Override
    public void OnNativeCallTerminated() {

    }

    @Override
    public void OnVQmonAlert(int id, int vqmonSeverityLevel, int qm, String allMetrics) {

    }

    @Override
    public void OnVQmonServerPostFinished(boolean isOk, Exception e) {

    }

    @Override
    public void onAudioStreamChanged(int streamId) {
    }

    @Override
    public void onMicrophoneMuteChanged() {
    }
}
