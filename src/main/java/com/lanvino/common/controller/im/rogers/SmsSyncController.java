package com.lanvino.common.controller.im.rogers;

import android.net.Uri;
import android.os.Handler;
import android.util.Base64;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the SMS conversations in step with the carrier's message store (ESetting.SmsSyncUrl), read
 * as the provisioned user (the provisioning credentials as HTTP Basic authentication):
 * GET threads?messages=N gives the threads with their newest N messages (SmsThreadsParsedResult),
 * GET threads/{thread}/messages?olderOrEqual={message}&count=N a page of older messages
 * (SmsMessagesParsedResult). Answers are reported to the observers on the main thread.
 */
public class SmsSyncController extends RCtrlBase<ISmsSyncCtrlObserver, ISmsSyncCtrlActions> implements ISmsSyncCtrlActions {
	private static final String TAG = "SmsSyncController";
	/** Messages asked for per thread, and per page of older messages. */
	private static final int MESSAGES_REQUESTED = 20;

	public enum ESmsSyncFailureReason {
		eNoConnection, eNotAuthorized, eServerError, eInvalidResponse
	}

	public enum ESmsMessageDirection {
		eSMSMessageDirectionSent, eSMSMessageDirectionReceived
	}

	private final ISettingsCtrlActions mSettingsCtrl;
	private final Handler mMainHandler;
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private boolean mPaused = false;
	private boolean mSyncRunning = false;
	private Date mSmsSyncRequestDate;

	public SmsSyncController(IController controller) {
		mSettingsCtrl = controller.getSettingsCtrl().getEvents();
		mMainHandler = new Handler(controller.getContext().getMainLooper());
	}

	@Override
	public ISmsSyncCtrlActions getEvents() {
		return this;
	}

	@Override
	public void shutDown() {
		mExecutor.shutdownNow();
	}

	@Override
	public void startSmsSync() {
		if (mPaused) {
			mPaused = false;
			notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
				@Override
				public void execute(ISmsSyncCtrlObserver observer) {
					observer.onSmsSyncResumed();
				}
			});
		}
		if (mSyncRunning)
			return;
		mSyncRunning = true;
		final Date requestDate = new Date();
		final String url = mSettingsCtrl.getStr(ESetting.SmsSyncUrl) + "threads?messages=" + MESSAGES_REQUESTED;
		final String credentials = credentials();
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				ESmsSyncFailureReason reason;
				try {
					final SmsThreadsParsedResult result = SmsThreadsParsedResult.parse(get(url, credentials), MESSAGES_REQUESTED);
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							mSyncRunning = false;
							if (mPaused)
								return;
							mSmsSyncRequestDate = requestDate;
							notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
								@Override
								public void execute(ISmsSyncCtrlObserver observer) {
									observer.onSmsThreadsRetrieved(result);
								}
							});
						}
					});
					return;
				} catch (SmsSyncFailure e) {
					reason = e.mReason;
				} catch (Exception e) {
					Log.e(TAG, "startSmsSync() - unreadable answer", e);
					reason = ESmsSyncFailureReason.eInvalidResponse;
				}
				final ESmsSyncFailureReason failureReason = reason;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mSyncRunning = false;
						notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
							@Override
							public void execute(ISmsSyncCtrlObserver observer) {
								observer.onSmsSyncFailed(failureReason);
							}
						});
					}
				});
			}
		});
	}

	@Override
	public void pauseSmsSync() {
		mPaused = true;
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver observer) {
				observer.onSmsSyncPaused();
			}
		});
	}

	@Override
	public Date getSmsSyncRequestDate() {
		return mSmsSyncRequestDate;
	}

	@Override
	public void smsSyncSucceeded(Date aDate) {
		Log.d(TAG, "SMS sync merged at " + aDate);
		notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
			@Override
			public void execute(ISmsSyncCtrlObserver observer) {
				observer.onSmsSyncSucceeded();
			}
		});
	}

	@Override
	public void getSmsMessagesOlderOrEqual(final String aThreadId, String aMessageId) {
		final String url = mSettingsCtrl.getStr(ESetting.SmsSyncUrl) + "threads/" + Uri.encode(aThreadId)
				+ "/messages?olderOrEqual=" + Uri.encode(aMessageId) + "&count=" + MESSAGES_REQUESTED;
		final String credentials = credentials();
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				SmsMessagesParsedResult result = null;
				try {
					result = SmsMessagesParsedResult.parse(get(url, credentials), MESSAGES_REQUESTED);
				} catch (Exception e) {
					Log.e(TAG, "getSmsMessagesOlderOrEqual() - no answer for thread " + aThreadId, e);
				}
				final SmsMessagesParsedResult answer = result;
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						notifyObserver(new INotificationAction<ISmsSyncCtrlObserver>() {
							@Override
							public void execute(ISmsSyncCtrlObserver observer) {
								if (answer != null)
									observer.onSmsMessagesOlderOrEqualRetrieved(answer, aThreadId);
								else
									observer.onFailedToRetrieveSmsMessagesOlderOrEqual(aThreadId);
							}
						});
					}
				});
			}
		});
	}

	private String credentials() {
		return mSettingsCtrl.getStr(ESetting.ProvisioningUsername) + ":" + mSettingsCtrl.getStr(ESetting.ProvisioningPassword);
	}

	/**
	 * The body of the store's answer; anything but a 200 answer fails with its reason.
	 */
	private static String get(String aUrl, String aCredentials) throws SmsSyncFailure {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(aUrl).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(aCredentials.getBytes("UTF-8"), Base64.NO_WRAP));
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN)
				throw new SmsSyncFailure(ESmsSyncFailureReason.eNotAuthorized);
			if (code != HttpURLConnection.HTTP_OK)
				throw new SmsSyncFailure(ESmsSyncFailureReason.eServerError);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				body.write(buffer, 0, n);
			return body.toString("UTF-8");
		} catch (IOException e) {
			Log.e(TAG, "no answer from " + aUrl, e);
			throw new SmsSyncFailure(ESmsSyncFailureReason.eNoConnection);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	private static class SmsSyncFailure extends Exception {
		private final ESmsSyncFailureReason mReason;

		SmsSyncFailure(ESmsSyncFailureReason aReason) {
			super(aReason.name());
			mReason = aReason;
		}
	}
}
