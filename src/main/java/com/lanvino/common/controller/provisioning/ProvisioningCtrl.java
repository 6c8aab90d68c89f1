/*
 * logIn checks the brand feature, fetches and parses the server's XML on a thread of its own, then
 * goes back to the main thread to either report the error or apply the configuration. apply and
 * logOut share two lists, the settings and the account nicknames that apply added, so that logOut
 * undoes just those. The credentials kept by apply are not put in these lists unless the server's
 * configuration also names them, so they survive a log out and logInPush can use them.
 * saveAllCookies remembers its file name for getSavedCookies, and onboarding values live in a
 * private shared-preferences file.
 */
package com.lanvino.common.controller.provisioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.webkit.CookieManager;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountResult;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.BrandingXmlHandler;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.xml.parsers.SAXParserFactory;

/**
 * The provisioning controller. Logging in asks the provisioning server (ProvisioningServerUrl)
 * for the user's configuration with HTTP Basic authentication; the server answers with the
 * user's settings and accounts in the branding format (its templates are the accounts). The
 * settings are applied, the accounts created and the credentials kept, then the observers learn
 * of the new login state; a refused or failed log in goes to them as a ProvisioningError. Logging
 * out removes those accounts and puts those settings back to their defaults. Provisioning works
 * only where the brand has FeatureProvisioning.
 */
public class ProvisioningCtrl extends RCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> implements IProvisioningCtrlActions {
	/**
	 * Tag of every log line this class writes.
	 */
	private static final String THIS_FILE = "ProvisioningCtrl";
	/**
	 * Name of the private shared-preferences file holding the onboarding pages' key/value pairs.
	 */
	private static final String ONBOARDING_PREFERENCES = "ccs_onboarding";

	private final IController mController;
	private final ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Starts LoggedOut; volatile so that getLoginState, on any thread, sees the value
	 * setLoginState last wrote.
	 */
	private volatile EProvisioningLoginState mLoginState = EProvisioningLoginState.LoggedOut;
	/**
	 * Filled by apply and emptied by logOut, which puts each of these back to its brand default.
	 */
	private final List<ESetting> mProvisionedSettings = new ArrayList<ESetting>();
	/**
	 * Nicknames, not Account objects: logOut looks each account up again, so one removed meanwhile
	 * is skipped.
	 */
	private final List<String> mProvisionedAccounts = new ArrayList<String>();
	/**
	 * Null until saveAllCookies succeeds, and kept only in memory, so getSavedCookies answers ""
	 * for a new instance.
	 */
	private String mSavedCookiesFilename;

	public ProvisioningCtrl(IController controller) {
		mController = controller;
		// Fetched once; every setting read and write of this class goes through it.
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
	}

	@Override
	public IProvisioningCtrlActions getEvents() {
		return this;
	}

	@Override
	public void shutDown() {
	}

	@Override
	public EProvisioningLoginState getLoginState() {
		return mLoginState;
	}

	/**
	 * Logs in on a background thread. With reportErrors a failure is told to the observers; a log
	 * in the user did not ask for (logInPush) fails silently.
	 */
	@Override
	public void logIn(final String username, final String password, final String serverUrl, final boolean reportErrors) {
		// Checked before a thread is started; no observer hears of this refusal.
		if (!mSettingsCtrl.getBool(ESetting.FeatureProvisioning)) {
			Log.i(THIS_FILE, "logIn() - provisioning is not a feature of this brand");
			return;
		}
		// The HTTP request blocks, so it runs here rather than on the calling thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				ProvisioningError error = null;
				Branding configuration = null;
				try {
					configuration = fetch(username, password, serverUrl);
				} catch (ProvisioningException e) {
					error = e.mError;
				}
				// configuration and error are assigned more than once, so final copies are what
				// the main-thread runnable captures.
				final Branding received = configuration;
				final ProvisioningError failure = error;
				// The outcome is handled on the main thread, so apply, the settings, the accounts
				// and the observers are never touched from the network thread.
				Threading.executeOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (failure != null) {
							Log.e(THIS_FILE, "Provisioning log in failed: " + failure.getMessage());
							// Only logInPush passes false; either way a failure leaves the login
							// state and the provisioned lists as they were.
							if (reportErrors)
								fireOnProvisioningError(failure);
						} else {
							apply(username, password, serverUrl, received);
						}
					}
				});
			}
		}, "ProvisioningLogIn").start();
	}

	/**
	 * Logs in again with the kept credentials, when a push message arrives while logged out.
	 */
	@Override
	public void logInPush() {
		// Uses the credentials and URL that apply stored; before any log in, these are whatever
		// the settings hold.
		logIn(mSettingsCtrl.getStr(ESetting.ProvisioningUsername), mSettingsCtrl.getStr(ESetting.ProvisioningPassword),
				mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl), false);
	}

	@Override
	public void logOut() {
		// Only accounts that apply created and recorded are removed, so accounts added by the user
		// stay.
		IAccountsCtrlActions accounts = mController.getAccountsCtrl().getEvents();
		for (String nickname : mProvisionedAccounts) {
			Account account = accounts.getAccount(nickname);
			if (account != null)
				accounts.removeAccount(account);
		}
		mProvisionedAccounts.clear();
		// All resets go into one transaction and are committed together.
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		for (ESetting setting : mProvisionedSettings)
			transaction.set(setting, mSettingsCtrl.getDefaultValues().getSettingValue(setting));
		transaction.commitUpdates();
		mProvisionedSettings.clear();
		// Observers are told LoggedOut even when the state already was LoggedOut.
		setLoginState(EProvisioningLoginState.LoggedOut);
	}

	/**
	 * Carries a ProvisioningError out of fetch to the log in thread, which passes only mError on.
	 */
	private static class ProvisioningException extends Exception {
		private static final long serialVersionUID = 1L;
		final ProvisioningError mError;

		ProvisioningException(ProvisioningError.EErrorType type, String message) {
			super(message);
			mError = new ProvisioningError(type, message);
		}
	}

	private Branding fetch(String username, String password, String serverUrl) throws ProvisioningException {
		HttpURLConnection connection = null;
		try {
			// A malformed URL throws MalformedURLException, an IOException, so it ends up as
			// eConnectionFailed below.
			connection = (HttpURLConnection) new URL(serverUrl).openConnection();
			// 10 seconds each for connecting and for reading, so an unresponsive server fails the
			// log in instead of blocking the thread.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			String credentials = username + ":" + password;
			// HTTP Basic: "user:password" as UTF-8, Base64 on one line; for example "a:b" is sent
			// as "Basic YTpi".
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
			// This sends the request; an unreachable host throws an IOException here.
			int status = connection.getResponseCode();
			// 401 and 403 mean refused credentials; any other status but 200, such as 500, counts
			// as a failed connection.
			if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)
				throw new ProvisioningException(ProvisioningError.EErrorType.eWrongCredentials, status + " " + connection.getResponseMessage());
			if (status != HttpURLConnection.HTTP_OK)
				throw new ProvisioningException(ProvisioningError.EErrorType.eConnectionFailed, status + " " + connection.getResponseMessage());
			Branding configuration = new Branding();
			InputStream in = connection.getInputStream();
			try {
				XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				// The handler writes what it parses into configuration, which is returned once
				// parsing succeeds.
				reader.setContentHandler(new BrandingXmlHandler(configuration, true, true, null));
				reader.parse(new InputSource(in));
			} catch (Exception e) {
				throw new ProvisioningException(ProvisioningError.EErrorType.eBadResponse, e.toString());
			} finally {
				// An IOException from close goes to the outer catch.
				in.close();
			}
			return configuration;
		} catch (java.io.IOException e) {
			throw new ProvisioningException(ProvisioningError.EErrorType.eConnectionFailed, e.toString());
		} finally {
			// Runs on every path, whether fetch returns or throws.
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Keeps the credentials, applies the server's settings, creates its accounts and tells the
	 * observers that the user is logged in.
	 */
	private void apply(String username, String password, String serverUrl, Branding configuration) {
		// The credentials and every setting the server sent go into one transaction, committed
		// before any account is created.
		SettingsCtrl.SettingsUpdateTransaction transaction = mSettingsCtrl.startUpdateTransaction();
		transaction.set(ESetting.ProvisioningUsername, username);
		transaction.set(ESetting.ProvisioningPassword, password);
		transaction.set(ESetting.ProvisioningServerUrl, serverUrl);
		// Each ESetting is asked for; only those present in the configuration are set and
		// recorded.
		for (ESetting setting : ESetting.values()) {
			if (configuration.containsSetting(setting)) {
				transaction.set(setting, configuration.getSettingValue(setting));
				mProvisionedSettings.add(setting);
			}
		}
		transaction.commitUpdates();

		IAccountsCtrlActions accounts = mController.getAccountsCtrl().getEvents();
		for (AccTemplate template : configuration.getAccountTemplates()) {
			// Each template gets the generic template of its account type from the settings before
			// an Account is built from it.
			template.setGenericTemplate(mSettingsCtrl.getGenericTemplate(template.getAccountType()));
			Account account = new Account(template);
			// Only a created account is recorded; a failed one is logged and skipped, so logOut
			// will not try to remove it.
			EAccountResult result = accounts.createAccount(account);
			if (result == EAccountResult.Success)
				mProvisionedAccounts.add(account.getNickname());
			else
				Log.e(THIS_FILE, "Provisioned account " + template.getName() + " not created: " + result);
		}
		// LoggedIn is set even when some or all accounts failed to be created.
		setLoginState(EProvisioningLoginState.LoggedIn);
	}

	private void setLoginState(final EProvisioningLoginState state) {
		mLoginState = state;
		// Each observer is handed the same new state.
		notifyObserver(new INotificationAction<IProvisioningCtrlObserver>() {
			@Override
			public void execute(IProvisioningCtrlObserver observer) {
				observer.onProvisioningLoginStateChanged(state);
			}
		});
	}

	private void fireOnProvisioningError(final ProvisioningError error) {
		notifyObserver(new INotificationAction<IProvisioningCtrlObserver>() {
			@Override
			public void execute(IProvisioningCtrlObserver observer) {
				observer.onProvisioningError(error);
			}
		});
	}

	// ---- what the onboarding web pages keep ----

	/**
	 * The cookies last saved with saveAllCookies, "" when none were.
	 */
	@Override
	public String getSavedCookies() {
		// Null means nothing was saved during this object's lifetime.
		if (mSavedCookiesFilename == null)
			return "";
		try {
			FileInputStream in = mController.getContext().openFileInput(mSavedCookiesFilename);
			try {
				// The delimiter "\\A" matches only at the start of the input, so next() returns
				// the whole file; an empty file gives "".
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
				return scanner.hasNext() ? scanner.next() : "";
			} finally {
				in.close();
			}
		} catch (java.io.IOException e) {
			return "";
		}
	}

	/**
	 * Saves the web view's cookies of the provisioning server into the named file.
	 */
	@Override
	public void saveAllCookies(String savedCookiesFilename, Context context) {
		// Only the cookies of the provisioning server URL are read; getCookie returns null when
		// there are none, and that is saved as an empty file.
		String cookies = CookieManager.getInstance().getCookie(mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl));
		try {
			// MODE_PRIVATE replaces any earlier content of the file.
			FileOutputStream out = context.openFileOutput(savedCookiesFilename, Context.MODE_PRIVATE);
			out.write((cookies == null ? "" : cookies).getBytes("UTF-8"));
			out.close();
			// Recorded only after a successful write, so a failed save leaves the earlier file
			// name in use.
			mSavedCookiesFilename = savedCookiesFilename;
		} catch (java.io.IOException e) {
			Log.e(THIS_FILE, "saveAllCookies() - " + e);
		}
	}

	/**
	 * Puts saved cookies ("name=value; name=value") back into the web view for the provisioning
	 * server; false when there were none.
	 */
	@Override
	public boolean revertCookies(String allCookies, Context context) {
		// Null, empty or blank input changes nothing and returns false.
		if (allCookies == null || allCookies.trim().isEmpty())
			return false;
		String url = mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
		// For example "a=1; b=2" is set as "a=1" and then "b=2", both for the provisioning server
		// URL.
		for (String cookie : allCookies.split(";"))
			CookieManager.getInstance().setCookie(url, cookie.trim());
		// Writes the cookies to persistent storage now rather than later.
		CookieManager.getInstance().flush();
		return true;
	}

	@Override
	public void removeAllCookies() {
		// Removes the cookies of every site, not just the provisioning server; the null callback
		// means no notice when this is done.
		CookieManager.getInstance().removeAllCookies(null);
	}

	@Override
	public void saveCcsOnboardingData(String key, String value) {
		// apply() writes to disk in the background; the value can be read back at once.
		onboardingData().edit().putString(key, value).apply();
	}

	@Override
	public String getCcsOnboardingData(String key) {
		// A key that was never saved reads as "".
		return onboardingData().getString(key, "");
	}

	private SharedPreferences onboardingData() {
		return mController.getContext().getSharedPreferences(ONBOARDING_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The onboarding pages log in to the provisioning server.
	 */
	@Override
	public String getCcsOnboardingURL() {
		// The same URL that logIn uses, read when called.
		return mSettingsCtrl.getStr(ESetting.ProvisioningServerUrl);
	}

	@Override
	public String getLocalConnectingPageName() {
		return "connecting.html";
	}

	@Override
	public String getLocalFailedToConnectPageName() {
		return "failed_to_connect.html";
	}
}
