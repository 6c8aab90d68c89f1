/*
 * Collects device, settings, account, network, memory and runtime diagnostics and writes them to
 * the log as multi-line debug messages. Small readers each pull one value from the system or
 * secure settings tables through the application context's ContentResolver. The synchronized log
 * methods combine those readers with values from Utils, Account, IConnectivityController and
 * android.os.Debug into one string per report, so most reports reach Log in a single call. Every
 * log method locks on the LogUtils class, so reports from different threads run one after another,
 * and logAllAccounts re-enters that lock when it hands each account to its per-type logger.
 * Nothing is cached between calls: every value is read when the report is built.
 */
package com.lanvino.common.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;

import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class LogUtils {
    /**
     * Tag for the two-argument Log.d and Log.e calls; the one-argument Log.d markers in
     * logLoadedClasses and the printlnSimplified call don't pass it.
     */
    private static final String TAG = "LogUtils";
    
    /**
     * The resolver is fetched again on every read rather than held in a field, so no reader keeps
     * a reference to a context.
     */
    private static ContentResolver getContentResolver() {
        return Utils.getContext().getContentResolver();
    }

    /**
     * Divides by 1024 twice in floating point and keeps one decimal, so 1048576 bytes gives "1.0
     * MB" and 1572864 gives "1.5 MB". String.format uses the default locale, so some locales print
     * a comma as the decimal separator.
     */
    private static String toMegaBytes(long bytes) {
        double mb = bytes / 1024.0 / 1024.0;
        return String.format("%.1f MB", mb);
    }
    
    /**
     * getInt with default 0 returns 0 when the key is missing, so an absent setting reads as off;
     * any non-zero stored value counts as on.
     */
    public static boolean isAirplaneModeOn() {
        return Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }
    
    public static boolean isBluetoothOn() {
        return Settings.Secure.getInt(getContentResolver(), Settings.Secure.BLUETOOTH_ON, 0) != 0;
    }
    
    public static boolean isWiFiOn() {
        return Settings.Secure.getInt(getContentResolver(), Settings.Secure.WIFI_ON, 0) != 0;
    }

    
    /**
     * Returns the raw stored string rather than a boolean, and null when the key is unset; the
     * reports print whatever comes back.
     */
    public static String isStaticIPAddressOn() {
    	return Settings.System.getString(getContentResolver(), Settings.System.WIFI_STATIC_IP);
    }

    
    public static int screenOffTimeout() {
        // The stored timeout is in milliseconds and integer division truncates it to whole
        // seconds, so 30000 gives 30 and 1500 gives 1.
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0) / 1000;
    }
    
    /**
     * The int readers from here on return the stored value unchanged. A missing or non-numeric key
     * gives the default 0, which a report can't tell apart from a stored 0.
     */
    public static int dimScreen() {
    	return Settings.System.getInt(getContentResolver(), Settings.System.DIM_SCREEN, 0);
    }
    
    public static int volumeNotification() {
    	return Settings.System.getInt(getContentResolver(), Settings.System.VOLUME_NOTIFICATION, 0);
    }
    
    /**
     * The string readers return null when the key is absent, and string concatenation in the
     * reports prints that as "null".
     */
    public static String ringMode() {
    	return Settings.System.getString(getContentResolver(), Settings.System.MODE_RINGER);
    }
    
    public static String ringtone() {
    	return Settings.System.getString(getContentResolver(), Settings.System.RINGTONE);
    }
    
    public static int vibrate() {
    	return Settings.System.getInt(getContentResolver(), Settings.System.VIBRATE_ON, 0);
    }
    
    public static int voiceCallVolume() {
    	return Settings.System.getInt(getContentResolver(), Settings.System.VOLUME_VOICE, 0);
    }
    
    public static boolean isWiFiWatchDogOn() {
        return Settings.Secure.getInt(getContentResolver(), Settings.Secure.WIFI_WATCHDOG_ON, 0) != 0;
    }
    
    public static boolean isADBEnabled() {
        return Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0;
    }
    
    public static boolean isDeviceProvisioned() {
        return Settings.Secure.getInt(getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 0) != 0;
    }
    
    public static int wifiWakelockTimeOut() {
    	// Read by a literal key from the system table; it yields 0 whenever that key isn't present
    	// on the device.
    	return Settings.System.getInt(getContentResolver(), "wifi_mobile_data_transition_wakelock_timeout_ms", 0);
    }
    
    public static int wifiSleepPolicy() {
    	// Returned as stored; the reports add "(0-2)" after it as a hint at the range.
    	return Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, 0);
    }
    
    /**
     * Walks the interfaces and their addresses in enumeration order and returns the first address
     * that isn't loopback, of any address family. It returns null when there are no interfaces,
     * when every address is loopback, or when enumeration throws.
     */
    public static String getLocalIpAddress() {
    	try {
	        // NetworkInterface.getNetworkInterfaces can return null when the machine has no
	        // interfaces, so the null check stops the loop instead of throwing.
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()) {
	                    return inetAddress.getHostAddress().toString();
	                }
	            }
	        }
    	} 
    	catch (SocketException e) {
    		// The failure is only logged; control falls through to the null return, so callers see
    		// the same result as "no address found".
    		Log.e(TAG, e.toString());
    	}
    	
        return null;
    }
    
    /**
     * Logs generic info about device and application.
     */
    synchronized public static void logGeneralInfo() {
        // Each line is built with + and then appended, so each getter runs once, in order. If any
        // getter throws, the whole report is lost. The initial capacity of 768 only presizes the
        // builder, and it grows if needed.
        String info = new StringBuilder(768)
            .append("[General info] Brand            : " + Utils.getBrandName()).append("\n")
            .append("[General info] Vendor name      : " + Utils.getVendorName() + " (" + Utils.getLongVendorName() + ")").append("\n")
            .append("[General info] Application name : " + Utils.getApplicationName() + " (" + Utils.getLongApplicationName() + ")").append("\n")
            .append("[General info] Version          : " + Utils.getFullVersion()).append("\n")
            .append("[General info] Build job        : " + Utils.getBuildJobName()).append("\n")
            .append("[General info] Build date       : " + Utils.getBuildDate()).append("\n")
            .append("[General info] Build type       : " + Utils.getBuildType()).append("\n")
            .append("[General info] Build SDK        : " + Utils.getBuildPlatform()).append("\n")
            .append("[General info] Device model     : " + Utils.getDevice().getDeviceModelVerbose()).append("\n")
            .append("[General info] Device firmware  : " + Utils.getDevice().getFirmwareVersion() + " (API Level " + Utils.getApiLevel() + ")").append("\n")
            .append("[General info] Device ID        : " + Utils.getDeviceId()).append("\n")
            .append("[General info] Manufacturer     : " + Utils.getDevice().getManufacturer()).append("\n")
            .append("[General info] CPU frequency    : " + Utils.getCPUMaxFrequencyKHz() / 1000 + " MHz (" + Utils.getCPUCountDesc() + ")").append("\n")
            .append("[General info] Display metrics  : " + Utils.getDevice().getScreen().getDisplayMetrics()).append("\n")
            .append("[General info] Resol. supported : " + Utils.isDisplayResolutionSupported())
        .toString();
        // The finished report goes out in one Log.d call under TAG, so its lines stay together in
        // the log.
        Log.d(TAG, info);
    }
    
    /**
     * Only enabled accounts are logged, and only those of type Sip or Xmpp; accounts of any other
     * type are passed over silently. A null list throws on the loop.
     */
    synchronized public static void logAllAccounts(List<Account> accounts) {
        for (Account account : accounts) {
            if (account.isEnabled()) {
                // Types are compared with ==, which matches the enum constants directly. Both
                // branches call synchronized methods, and they re-enter the class lock this method
                // already holds.
                if (account.getType() == EAccountType.Sip) {
                    logSipAccountInfo(account);
                }
                else if (account.getType() == EAccountType.Xmpp) {
                    logXmppAccountInfo(account);
                }
            }
        }
    }
    
    synchronized public static void logSipAccountInfo(Account account) {
        // Each field goes through string concatenation, so a null getter result prints as "null"
        // rather than failing.
        String sip1 = "[Login Settings] *** Account nickname     : " + account.getNickname();
        String sip2 = "[Login Settings] Account name             : " + account.getAccountName();
        String sip3 = "[Login Settings] Display name             : " + account.getDisplayName();
        String sip4 = "[Login Settings] User name                : " + account.getUserName();
        String sip5 = "[Login Settings] Sip Domain               : " + account.getDomain();
        String sip6 = "[Login Settings] Outbound proxy           : " + account.getOutboundProxy();
        String sip7 = "[Login Settings] Authorization name       : " + account.getAuthorizationName();
        String sip8 = "[Login Settings] Voice Mail               : " + account.getVoiceMailNumber();
        String sip9 = "[Login Settings] SIP Registration interval: " + account.getSipRegistrationInterval();
        String sip10 = "[Login Settings] SIP Transport            : " + account.getSipTransportType();
        String sip11 = "[Login Settings] SIP Keep alive           : " + account.getKeepAliveWifi();
        String sip12 = "[Login Settings] Global IP                : " + account.getGlobalIp();
        String sip13 = "[Login Settings] SIP Keep Alive 3G        : " + account.getKeepAlive3G();
        String sip14 = "[Login Settings] Global IP 3G             : " + account.getGlobalIp3G();
        String sip15 = "[Login Settings] Presence                 : " + account.getIsIMPresence();
        String sip16 = "[Login Settings] Presence Agent           : " + account.getIsPresenceAgent();
        
        // The fixed "Account type : SIP" line is placed second, after the nickname, and the other
        // fields follow in numbered order, all in one Log.d call.
        Log.d(TAG, sip1 + "\n[Login Settings] Account type             : SIP\n" + sip2 + "\n" + sip3 + "\n" + sip4 + "\n" + sip5
                + "\n" + sip6 + "\n" + sip7 + "\n" + sip8 + "\n" + sip9 + "\n" + sip10
                + "\n" + sip11 + "\n" + sip12 + "\n" + sip13 + "\n" + sip14 + "\n" + sip15 + "\n" + sip16);
    }
    
    synchronized public static void logXmppAccountInfo(Account account) {
        // Unlike the SIP report, this one opens with the account name and also logs the enabled
        // flag. Through logAllAccounts that flag is always true.
        String xmpp1 = "[Login Settings] *** Account name         : " + account.getAccountName();
        String xmpp2 = "[Login Settings] Enabled                  : " + account.isEnabled();
        String xmpp3 = "[Login Settings] User name                : " + account.getUserName();
        String xmpp4 = "[Login Settings] Xmpp Domain              : " + account.getDomain();
        String xmpp5 = "[Login Settings] Outbound proxy           : " + account.getOutboundProxy();
        String xmpp6 = "[Login Settings] XMPP Keep alive          : " + account.getXmppKeepalive();
        String xmpp7 = "[Login Settings] XMPP Priority            : " + account.getXmppPriority();
        String xmpp8 = "[Login Settings] XMPP Resource            : " + account.getXmppResource();
        
        // The "Account type : XMPP" line is inserted second, as in the SIP report, before the
        // remaining seven fields.
        Log.d(TAG, xmpp1 + "\n[Login Settings] Account type             : XMPP\n" + xmpp2 + "\n" + xmpp3 + "\n" + xmpp4 + "\n" + xmpp5
                + "\n" + xmpp6 + "\n" + xmpp7 + "\n" + xmpp8);
    }
    
    /**
     * Logs Network info
     * @param connController
     */
    synchronized public static void logNetworkInfo(IConnectivityController connController) {
    	// Reads the connection type and cell mode from the supplied controller, and every other
    	// value from the readers above. A null controller throws at the second line, before
    	// anything is logged.
    	String generalInfo = new StringBuilder(768)
	    		.append("[Network Connectivity] isAirplaneModeOn    : " + isAirplaneModeOn()).append("\n")
                .append("[Network Connectivity] getConnectionType   : " + connController.getConnectionType()).append("\n")
                .append("[Network Connectivity] getCellModeType     : " + connController.getCellModeType()).append("\n")
                .append("[Network Connectivity] isWiFiOn            : " + isWiFiOn()).append("\n")
                .append("[Network Connectivity] wifiWakelockTimeOut : " + wifiWakelockTimeOut()).append("\n")
                .append("[Network Connectivity] wifiSleepPolicy     : " + wifiSleepPolicy() + " (0-2)").append("\n")
                .append("[Network Connectivity] isWiFiWatchDogOn    : " + isWiFiWatchDogOn()).append("\n")
                .append("[Network Connectivity] getLocalIpAddress   : " + getLocalIpAddress()).append("\n")
                .append("[Network Connectivity] isADBEnabled        : " + isADBEnabled()).append("\n")
                .append("[Network Connectivity] screenOffTimeout    : " + screenOffTimeout()).append("\n")
                .append("[Network Connectivity] isBluetoothOn       : " + isBluetoothOn()).append("\n")
                .append("[Network Connectivity] isDeviceProvisioned : " + isDeviceProvisioned()).append("\n")
                .append("[Network Connectivity] isStaticIPAddressOn : " + isStaticIPAddressOn()).append("\n")
                .append("[Volume] volumeNotification : " + volumeNotification()).append("\n")
                .append("[Volume] voiceCallVolume    : " + voiceCallVolume())
                .toString();
    	// Log.d is called once, after every value has been read.
    	Log.d(TAG, generalInfo);
    }
    
    /**
     * Logs base Network info
     */
    synchronized public static void logBaseNetworkInfo() {
    	// Prints the same lines as logNetworkInfo, minus the two controller-backed ones, so it can
    	// run without an IConnectivityController.
    	String generalInfo = new StringBuilder(768)
	    		.append("[Network Connectivity] isAirplaneModeOn    : " + isAirplaneModeOn()).append("\n")
                .append("[Network Connectivity] isWiFiOn            : " + isWiFiOn()).append("\n")
                .append("[Network Connectivity] wifiWakelockTimeOut : " + wifiWakelockTimeOut()).append("\n")
                .append("[Network Connectivity] wifiSleepPolicy     : " + wifiSleepPolicy() + " (0-2)").append("\n")
                .append("[Network Connectivity] isWiFiWatchDogOn    : " + isWiFiWatchDogOn()).append("\n")
                .append("[Network Connectivity] getLocalIpAddress   : " + getLocalIpAddress()).append("\n")
                .append("[Network Connectivity] isADBEnabled        : " + isADBEnabled()).append("\n")
                .append("[Network Connectivity] screenOffTimeout    : " + screenOffTimeout()).append("\n")
                .append("[Network Connectivity] isBluetoothOn       : " + isBluetoothOn()).append("\n")
                .append("[Network Connectivity] isDeviceProvisioned : " + isDeviceProvisioned()).append("\n")
                .append("[Network Connectivity] isStaticIPAddressOn : " + isStaticIPAddressOn()).append("\n")
                .append("[Volume] volumeNotification : " + volumeNotification()).append("\n")
                .append("[Volume] voiceCallVolume    : " + voiceCallVolume())
                .toString();
    	Log.d(TAG, generalInfo);
    }
    
    /**
     * Logs memory-related info.
     */
    synchronized public static void logMemoryInfo() {
        // Each optional line appends its newline before its text, so skipping a version-gated line
        // leaves no blank line behind.
        StringBuilder storage = new StringBuilder(512);
        
        // getMemoryInfo fills the MemoryInfo passed to it, so the object must be created before
        // the call and read only after it.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager)Utils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        am.getMemoryInfo(memory);;
        
        // Storage figures come from Utils in bytes and go through toMegaBytes, like the memory
        // figures below.
        storage.append("[Memory Info] Storage total    : " + toMegaBytes(Utils.getDataStorageTotal()));
        storage.append("\n");
        storage.append("[Memory Info] Storage free     : " + toMegaBytes(Utils.getDataStorageFree()));

        // totalMem only exists from API level 16, so the line is added only when
        // Utils.isCompatible accepts JELLY_BEAN.
        if (Utils.isCompatible(Build.VERSION_CODES.JELLY_BEAN)) {
            storage.append("\n");
            storage.append("[Memory Info] Total memory     : " + toMegaBytes(memory.totalMem));
        }
        storage.append("\n");
        storage.append("[Memory Info] Available memory : " + toMegaBytes(memory.availMem));
        storage.append("\n");
        storage.append("[Memory Info] Memory threshold : " + toMegaBytes(memory.threshold));
        storage.append("\n");
        storage.append("[Memory Info] Is memory low    : " + memory.lowMemory);
        storage.append("\n");
        // The memory class is already reported in megabytes, so it is printed directly instead of
        // going through toMegaBytes.
        storage.append("[Memory Info] Memory class     : " + am.getMemoryClass() + " MB");
        // getLargeMemoryClass exists from API level 11 on, which this check guards.
        if (Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)) {
            storage.append("\n");
            storage.append("[Memory Info] Large memory     : " + am.getLargeMemoryClass() + " MB");
        }
        storage.append("\n");
        // The native heap figures come from three separate Debug calls, so size may not equal used
        // plus free exactly.
        storage.append("[Memory Info] Native heap size : " + toMegaBytes(Debug.getNativeHeapSize()));
        storage.append("\n");
        storage.append("[Memory Info] Native used heap : " + toMegaBytes(Debug.getNativeHeapAllocatedSize()));
        storage.append("\n");
        storage.append("[Memory Info] Native free heap : " + toMegaBytes(Debug.getNativeHeapFreeSize()));
        storage.append("\n");
        storage.append("[Memory Info] Java heap size   : " + toMegaBytes(Runtime.getRuntime().totalMemory()));
        storage.append("\n");
        // Used heap is derived as total minus free; for example, 64 MB total and 16 MB free print
        // as 48.0 MB. Runtime is queried for each line, so values can shift between lines.
        storage.append("[Memory Info] Java used heap   : " + toMegaBytes(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        storage.append("\n");
        storage.append("[Memory Info] Java free heap   : " + toMegaBytes(Runtime.getRuntime().freeMemory()));
        storage.append("\n");
        storage.append("[Memory Info] Java max heap    : " + toMegaBytes(Runtime.getRuntime().maxMemory()));
        storage.append("\n");
        // Counts the threads in the calling thread's group, not every thread in the process.
        storage.append("[Memory Info] Active threads   : " + Thread.activeCount());
        Log.d(TAG, storage.toString());
    }
    
    /**
     * Logs debug info.
     */
    synchronized public static void logDebugInfo() {
        // Every line ends with its own newline except the last, so the version-gated Pss block
        // adds its own newline and the layout holds either way.
        StringBuilder info = new StringBuilder(1024);
        
        // Unlike logMemoryInfo, these values are printed raw: counts as counts and sizes in bytes,
        // with no conversion.
        info.append("[Debug Info] BinderDeathObjectCount     : " + Debug.getBinderDeathObjectCount());
        info.append("\n");
        info.append("[Debug Info] BinderLocalObjectCount     : " + Debug.getBinderLocalObjectCount());
        info.append("\n");
        info.append("[Debug Info] BinderProxyObjectCount     : " + Debug.getBinderProxyObjectCount());
        info.append("\n");
        info.append("[Debug Info] BinderReceivedTransactions : " + Debug.getBinderReceivedTransactions());
        info.append("\n");
        info.append("[Debug Info] BinderSentTransactions     : " + Debug.getBinderSentTransactions());
        info.append("\n");
        info.append("[Debug Info] GlobalAllocCount           : " + Debug.getGlobalAllocCount());
        info.append("\n");
        info.append("[Debug Info] GlobalAllocSize            : " + Debug.getGlobalAllocSize());
        info.append("\n");
        info.append("[Debug Info] GlobalClassInitCount       : " + Debug.getGlobalClassInitCount());
        info.append("\n");
        info.append("[Debug Info] GlobalClassInitTime        : " + Debug.getGlobalClassInitTime());
        info.append("\n");
        info.append("[Debug Info] GlobalFreedCount           : " + Debug.getGlobalFreedCount());
        info.append("\n");
        info.append("[Debug Info] GlobalFreedSize            : " + Debug.getGlobalFreedSize());
        info.append("\n");
        info.append("[Debug Info] GlobalGcInvocationCount    : " + Debug.getGlobalGcInvocationCount());
        info.append("\n");
        info.append("[Debug Info] LoadedClassCount           : " + Debug.getLoadedClassCount());
        info.append("\n");
        info.append("[Debug Info] NativeHeapAllocatedSize    : " + Debug.getNativeHeapAllocatedSize());
        info.append("\n");
        info.append("[Debug Info] NativeHeapFreeSize         : " + Debug.getNativeHeapFreeSize());
        info.append("\n");
        info.append("[Debug Info] NativeHeapSize             : " + Debug.getNativeHeapSize());
        info.append("\n");
        // Debug.getPss is read only when Utils.isCompatible accepts ICE_CREAM_SANDWICH.
        if (Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            info.append("[Debug Info] Pss                        : " + Debug.getPss());
            info.append("\n");
        }
        info.append("[Debug Info] ThreadAllocCount           : " + Debug.getThreadAllocCount());
        info.append("\n");
        info.append("[Debug Info] ThreadAllocSize            : " + Debug.getThreadAllocSize());
        info.append("\n");
        info.append("[Debug Info] ThreadGcInvocationCount    : " + Debug.getThreadGcInvocationCount());
        info.append("\n");
        info.append("[Debug Info] DebuggerConnected          : " + Debug.isDebuggerConnected());
        Log.d(TAG, info.toString());
    }
    
    /**
     * Logs loaded Dalvik classes in log file.
     */
    synchronized public static void logLoadedClasses(int flags) {
        // The start and end markers bracket the class dump, and they are written through
        // one-argument Log.d calls without TAG.
        Log.d("***** Loaded classes START *****");
        // Debug.printLoadedClasses writes the class list to the system log itself, not into a
        // string here. flags selects which details it prints for each class.
        Debug.printLoadedClasses(flags);
        Log.d("***** Loaded classes END *****");
    }
    
    /**
     * Logs all loaded Dalvik classes in log file.
     */
    synchronized public static void logLoadedClasses() {
        // Passes 0, which requests no extra detail flags from Debug.printLoadedClasses.
        logLoadedClasses(0);
    }
    
    
    
    /**
     * Logs application settings which we add to Simplified Client log.
     */
    synchronized public static void logAppSettingsToSimplifiedClientLog() {
        // The capacity of 100 is far below the final length, so the builder grows as lines are
        // added; every line, the last included, ends with a newline.
        StringBuilder info = new StringBuilder(100);
        info.append("--- Misc Info ---").append("\n");
        info.append("[Info] ").append("\n");
        // Uses getVersion and getRevision, not the getFullVersion value that logGeneralInfo
        // prints.
        info.append("[Info] Application: " + Utils.getApplicationName() + " " + Utils.getVersion() + " " + Utils.getRevision()).append("\n");
        info.append("[Info] Dim Screen: " + dimScreen()).append("\n");
        info.append("[Info] Ring mode: " + ringMode() + ", Vibrate: " + vibrate() + ", Ringtone: " + ringtone()).append("\n");
        info.append("[Info] Device model: " + Utils.getDevice().getDeviceModelVerbose()).append("\n");
        info.append("[Info] Device firmware: " + Utils.getDevice().getFirmwareVersion() + " (API Level " + Utils.getApiLevel() + ")").append("\n");
        info.append("[Info] Device ID: " + Utils.getDeviceId()).append("\n");
        // Same integer kHz-to-MHz step as in logGeneralInfo: 1512000 prints as 1512 MHz.
        info.append("[Info] CPU frequency: " + Utils.getCPUMaxFrequencyKHz() / 1000 + " MHz (" + Utils.getCPUCountDesc() + ")").append("\n");
        info.append("[Info] Display metrics: " + Utils.getDevice().getScreen().getDisplayMetrics()).append("\n");
        info.append("[Info] WiFi is on: " + LogUtils.isWiFiOn()).append("\n");
        info.append("[Info] WiFi Wakelock Time Out: " + LogUtils.wifiWakelockTimeOut()).append("\n");
        info.append("[Info] WiFi Sleep Policy: " + LogUtils.wifiSleepPolicy() + " (0-2)").append("\n");
        info.append("[Info] ADB Enabled: " + LogUtils.isADBEnabled()).append("\n");
        info.append("[Info] ScreenOff Timeout: " + LogUtils.screenOffTimeout()).append("\n");
        info.append("[Info] Bluetooth On: " + LogUtils.isBluetoothOn()).append("\n");
        info.append("[Info] Data storage total: " + toMegaBytes(Utils.getDataStorageTotal())).append("\n");
        info.append("[Info] Data storage free: " + toMegaBytes(Utils.getDataStorageFree())).append("\n");
        
        // Unlike the other reports, this one is written through printlnSimplified at the
        // android.util.Log INFO level with an empty tag, rather than through Log.d under TAG.
        Log.printlnSimplified(android.util.Log.INFO, "", info.toString());
    }

    
}
