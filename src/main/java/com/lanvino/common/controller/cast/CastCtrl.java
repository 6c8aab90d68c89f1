/*
 * Casts the state of the current phone call to a receiver app on a Cast device: call details,
 * received video, call statistics, recent chat messages and Facebook statuses. The constructor
 * registers a media router callback. Selecting a route builds a GoogleApiClient, and its
 * onConnected launches the receiver app; once the launch succeeds, it opens a message channel and
 * pushes the current state through updateAppState. After that, phone, IM and Facebook observer
 * callbacks refresh parts of the state, record them in mAppState and mCastData and forward them
 * through mMessageStream, while a handler re-polls call statistics every two seconds. Unselecting
 * the route clears the app state, and that, a failed connection or launch, or a stopped receiver
 * app runs teardown.
 */
package com.lanvino.common.controller.cast;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.cast.video.VideoFrameBuffer;
import com.lanvino.common.controller.cast.video.VideoFrameStreamer;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.facebook.FacebookController;
import com.lanvino.common.controller.facebook.FacebookStatus;
import com.lanvino.common.controller.facebook.IFacebookCtrlActions;
import com.lanvino.common.controller.facebook.IFacebookCtrlObserver;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.im.protocols.IImManager;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.suainterface.CallData;
import com.lanvino.common.suainterface.CallManager;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.Log;
import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * Serves as the action interface it hands out from getEvents and also observes the phone, IM and
 * Facebook controllers and its own video streamer; the fields below are the state all these
 * callbacks share.
 */
public class CastCtrl extends RCtrlBase<ICastCtrlObserver, ICastCtrlActions>
	implements ICastCtrlActions,
			   VideoFrameStreamer.IVideoStreamReadyObserver,
			   IFacebookCtrlObserver,
			   IImCtrlObserver,
			   IPhoneCtrlObserver {
	/**
	 * The streamer is created with this port and the stream URL sent to the receiver uses it too,
	 * so the two always name the same port, 8080.
	 */
	private final int mPort = 8080;
	
	private GoogleApiClient       mApiClient;
	private HelloWorldChannel     mHelloWorldChannel;
	/**
	 * Set true only in the launch result callback after a successful launch and cleared by
	 * teardown; phone callbacks push updates only while it is true and the client is connected.
	 */
	private boolean               mApplicationStarted;
	/**
	 * Set by onConnectionSuspended so that the next onConnected re-registers the channel instead
	 * of launching the receiver app again.
	 */
	private boolean               mWaitingForReconnect;
	private VideoFrameStreamer    mVideoFrameStreamer = null;
	private CastDevice            mSelectedDevice;
	private Cast.Listener         mCastListener;
	private ConnectionCallbacks   mConnectionCallbacks;
	private ConnectionFailedListener mConnectionFailedListener;
	private IController           mController;
	private ISettingsCtrlActions  mSettingsCtrl;
	private IPhoneCtrlEvents      mPhoneCtrl;
	private IImCtrlEvents         mImCtrl;
	private IFacebookCtrlActions  mFacebookCtrl;
	private MediaRouteSelector    mMediaRouteSelector;
	private MediaRouter           mMediaRouter;
	private MediaRouter.Callback  mMediaRouterCallback;
	/**
	 * Holds the values last pushed for call, video, statistics and IM session; the boolean results
	 * of its setters decide whether the update methods do any further work.
	 */
	private final CastAppState    mAppState = new CastAppState();
	private String                mIpAddress;
	/**
	 * Holds the payload objects last built for the receiver, so onVideoStreamReady can read the
	 * video data that was stored before the streamer was started.
	 */
	private final CastData        mCastData = new CastData();
	private CastMessageStream     mMessageStream;
	/**
	 * A Handler built with no arguments binds to the constructing thread's looper; in this class
	 * it carries only the statistics poll, which shutDown cancels by removing all its callbacks.
	 */
	private final Handler         mHandler = new Handler();
	
	/**
	 * The four controller interfaces are read before the feature flag is checked, so the getters
	 * and shutDown can always consult mSettingsCtrl even when casting is off.
	 */
	public CastCtrl(IController controller) {
		mController = controller;
		
		mSettingsCtrl = (ISettingsCtrlActions) mController.getSettingsCtrl().getEvents();
		mPhoneCtrl = (IPhoneCtrlEvents) mController.getPhoneCtrl().getEvents();
		mImCtrl = (IImCtrlEvents) mController.getImCtrl().getEvents();
		mFacebookCtrl = (IFacebookCtrlActions) mController.getFacebookCtrl().getEvents();
		
		// With the feature off, no observers are attached and the streamer, message stream and
		// media router stay null. The getters repeat the same check; shutDown looks at what was
		// set up here, as the setting may have changed since.
		if (!mSettingsCtrl.getBool(ESetting.FeatureChromecast)) {
			Log.i("CastCtrl", "Chromecast feature not enabled.");
			return;
		}
		
		mController.getPhoneCtrl().getObservable().attachObserver(this);
		mController.getImCtrl().getObservable().attachObserver(this);
		mController.getFacebookCtrl().getObservable().attachObserver(this);

		// Created once and reused; updateVideoState starts and stops it as a call's received video
		// comes and goes.
		mVideoFrameStreamer = new VideoFrameStreamer(mPort, 50);
		mMessageStream = new CastMessageStream(this, "com.cp.chromecast_test");
		
		mMediaRouter = MediaRouter.getInstance(mController.getContext());
		mMediaRouteSelector = new MediaRouteSelector.Builder()
									.addControlCategory(CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID"))
									.build();
		mMediaRouterCallback = new CustomMediaRouterCallback();
		// The address is read once here, so the stream URL keeps this address even if the device's
		// network changes later.
		mIpAddress = getInternalIpAddress();
		// Registering with the active scan flag makes the router search for matching devices;
		// route selection then drives CustomMediaRouterCallback.
		mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
	}
	
	/**
	 * A null media router means the constructor returned early, so no observers or router callback
	 * exist to remove. Otherwise the order is: detach observers so no further event rebuilds
	 * state, stop the streamer, cancel the pending statistics poll, disconnect from the device,
	 * then drop the router callback.
	 */
	@Override
	public void shutDown() throws Throwable {
		if (mMediaRouter == null) {
			Log.i("CastCtrl", "Chromecast feature not enabled.");
			return;
		}
		
		mController.getPhoneCtrl().getObservable().detachObserver(this);
		mController.getImCtrl().getObservable().detachObserver(this);
		mController.getFacebookCtrl().getObservable().detachObserver(this);
		
		// The streamer runs only while a call's video is cast; stopping it otherwise throws.
		if (mVideoFrameStreamer != null && mAppState.setVideoActive(false)) {
			mVideoFrameStreamer.stop();
		}
		mHandler.removeCallbacksAndMessages(null);
		teardown();
		mMediaRouter.removeCallback(mMediaRouterCallback);
	}

	@Override
	public ICastCtrlActions getEvents() {
		return this;
	}

	/**
	 * Returns null when the setting is off now, and also when it was off at construction, because
	 * the selector is then never built.
	 */
	@Override
	public MediaRouteSelector getMediaRouteSelector() {
		if (!mSettingsCtrl.getBool(ESetting.FeatureChromecast)) {
			Log.e("CastCtrl", "Chromecast feature not enabled.");
			return null;
		}
		
		return mMediaRouteSelector;
	}

	/**
	 * The null check covers the setting being switched on after construction, when no streamer was
	 * created.
	 */
	@Override
	public VideoFrameBuffer getVideoFrameBuffer() {
		if (!mSettingsCtrl.getBool(ESetting.FeatureChromecast) || mVideoFrameStreamer == null) {
			Log.e("CastCtrl", "Chromecast feature not enabled.");
			return null;
		}
		
		return mVideoFrameStreamer.getVideoFrameBuffer();
	}
	
	//-----------------------------------
	// Implementation
	//-----------------------------------
	
	private void launchReceiver() {
		// Builds a fresh GoogleApiClient for mSelectedDevice and starts connecting; the launch
		// continues in ConnectionCallbacks.onConnected or ends in ConnectionFailedListener. An
		// exception while building or connecting is only logged.
		try {
			// When the receiver app disconnects, the client is torn down, so the next route
			// selection starts from a new client.
			mCastListener = new Cast.Listener() {
				@Override
				public void onApplicationDisconnected(int errorCode) {
					Log.d("CastCtrl", "application has stopped");
					teardown();
				}
				
				@Override
				public void onApplicationStatusChanged() {
					super.onApplicationStatusChanged();
					Log.d("CastCtrl", "onApplicationStatusChanged");
				}
				
			};
			// Connect to Google Play services
			mConnectionCallbacks = new ConnectionCallbacks();
			mConnectionFailedListener = new ConnectionFailedListener();
			Cast.CastOptions.Builder apiOptionsBuilder = Cast.CastOptions.builder(mSelectedDevice, mCastListener);
			mApiClient = new GoogleApiClient.Builder(mController.getContext())
				.addApi(Cast.API, apiOptionsBuilder.build())
				.addConnectionCallbacks(mConnectionCallbacks)
				.addOnConnectionFailedListener(mConnectionFailedListener)
				.build();

			mApiClient.connect();
		} catch (Exception e) {
			Log.e("CastCtrl", "Failed launchReceiver", e);
		}
	}

	/**
	 * Each step is guarded and mApiClient is nulled at the end, so a second call only clears
	 * mSelectedDevice and mWaitingForReconnect. The message callbacks are removed before the app
	 * is stopped, and the app is stopped and the client disconnected only while the client is
	 * still connected.
	 */
	private void teardown() {
		if (mApiClient != null) {
			if (mApplicationStarted) {
				try {
					if (mHelloWorldChannel != null) {
						Cast.CastApi.removeMessageReceivedCallbacks(mApiClient,
							mHelloWorldChannel.getNamespace());
						mHelloWorldChannel = null;
					}
				} catch (IOException e) {
					Log.e("CastCtrl", "Exception while removing channel", e);
				}
				mApplicationStarted = false;
			}
			if (mApiClient.isConnected()) {
				Cast.CastApi.stopApplication(mApiClient);
				mApiClient.disconnect();
			}
			// With the client nulled, a late onConnected returns early and the phone callbacks
			// skip their updates.
			mApiClient = null;
		}
		mSelectedDevice = null;
		mWaitingForReconnect = false;
	}
	
	/**
	 * Sends only while connected with the channel registered; otherwise the field values are
	 * logged and nothing is sent. A failed asynchronous send is reported only through the log.
	 */
	public void sendMessage(String message) {
		if (mApiClient != null && mApiClient.isConnected() && mHelloWorldChannel != null) {
			try {
				Cast.CastApi.sendMessage(mApiClient, mHelloWorldChannel.getNamespace(), message)
					.setResultCallback(new ResultCallback<Status>() {
						@Override
						public void onResult(Status result) {
							if (!result.isSuccess()) {
								Log.e("CastCtrl", "Sending message failed");
							}
						}
					});
			} catch (Exception e) {
				Log.e("CastCtrl", "Exception while sending message", e);
			}
		} else {
			Log.e("CastCtrl", "mApiClient: " + mApiClient + ", mHelloWorldChannel: " + mHelloWorldChannel);
		}
	}
	
	//---------------------------------------------------
	// VideoFrameStreamer.IVideoStreamReadyObserver implementation
	//---------------------------------------------------
	
	@Override
	public void onVideoStreamReady() {
		// VideoFrameStreamer says that its HTTP stream is ready.
		mMessageStream.startVideo(mCastData.getVideoData());
	}

	/**
	 * Receives messages from the receiver app on the namespace returned by getNamespace; incoming
	 * messages are only logged.
	 */
	class HelloWorldChannel implements Cast.MessageReceivedCallback {

		/**
		 * @return custom namespace
		 */
		public String getNamespace() {
			return "urn:x-cast:com.google.cast.sample.helloworld";
		}

		/*
		 * Receive message from the receiver app
		 */
		@Override
		public void onMessageReceived(CastDevice castDevice, String namespace,
				String message) {
			Log.d("CastCtrl", "onMessageReceived: " + message);
		}
	}
	
	/**
	 * Route selection and unselection drive the whole connection lifecycle; the added, changed and
	 * removed callbacks only log.
	 */
	private class CustomMediaRouterCallback extends MediaRouter.Callback {
	    @Override
	    public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
	        super.onRouteSelected(router, info);
	        
			Log.d("CastCtrl", "onRouteSelected");
            // The device is read from the route extras before launchReceiver uses it to build the
            // cast options.
            mSelectedDevice = CastDevice.getFromBundle(info.getExtras());
            launchReceiver();
	    }

	    @Override
	    public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
	        super.onRouteUnselected(router, info);
	        
			Log.d("CastCtrl", "onRouteUnselected: info=" + info);
			// The app state is cleared before teardown, so call, video, statistics and IM values
			// kept for the previous device are not carried into the next selection.
			resetAppState();
        	teardown();
        	mSelectedDevice = null;
	    }
	    

	    @Override
	    public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
	        super.onRouteAdded(router, info);
			Log.d("CastCtrl", "onRouteAdded: info=" + info);	        
	    }

	    @Override
	    public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
	        super.onRouteChanged(router, info);
			Log.d("CastCtrl", "onRouteChanged: info=" + info);
	    }

	    @Override
	    public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
	        super.onRouteRemoved(router, info);
			Log.d("CastCtrl", "onRouteRemoved: info=" + info);
	    }
	}
	
	/**
	 * A connection failure ends the attempt through teardown, which also clears the selected
	 * device, so only a new route selection retries.
	 */
	private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
		
		@Override
		public void onConnectionFailed(ConnectionResult result) {
			Log.e("CastCtrl", "onConnectionFailed ");
			teardown();
		}
	}
	
	/**
	 * onConnectionSuspended only marks a reconnect; onConnected then either re-registers the
	 * channel or launches the receiver app.
	 */
	private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

		@Override
		public void onConnected(Bundle connectionHint) {
			Log.d("CastCtrl", "onConnected");
			
			if (mApiClient == null) {
				// The client was torn down before the connection completed
				return;
			}

			try {
				// Set by onConnectionSuspended. A reconnect after the channel was created reuses the
				// running receiver app and only re-registers the channel on the new connection
				// instead of launching again.
				if (mWaitingForReconnect && mHelloWorldChannel != null) {
					mWaitingForReconnect = false;

					// Check if the receiver app is still running
					if ((connectionHint != null)
							&& connectionHint
									.getBoolean("com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING")) {
						Log.d("CastCtrl", "App  is no longer running");
						teardown();
					} else {
						// Re-create the custom message channel
						try {
							Cast.CastApi.setMessageReceivedCallbacks(
									mApiClient,
									mHelloWorldChannel.getNamespace(),
									mHelloWorldChannel);
						} catch (IOException e) {
							Log.e("CastCtrl",
									"Exception while creating channel",
									e);
						}
					}
				} else {
					// The first connection, or a reconnect that came before any channel existed,
					// launches the receiver app; clearing the flag keeps a later connect from
					// being taken for a reconnect.
					mWaitingForReconnect = false;
					// Launch the receiver app
					Cast.CastApi.launchApplication(mApiClient, "YOUR_CAST_APP_ID", false)
						.setResultCallback(
							new ResultCallback<Cast.ApplicationConnectionResult>() {
								@Override
								public void onResult(
										Cast.ApplicationConnectionResult result) {
									Status status = result.getStatus();
									Log.d("CastCtrl",
											"ApplicationConnectionResultCallback.onResult: statusCode"
													+ status.getStatusCode());
									if (status.isSuccess()) {
										ApplicationMetadata applicationMetadata = result.getApplicationMetadata();
										String sessionId = result.getSessionId();
										String applicationStatus = result.getApplicationStatus();
										boolean wasLaunched = result .getWasLaunched();
										Log.d("CastCtrl",
												"application name: "
														+ applicationMetadata.getName()
														+ ", status: "
														+ applicationStatus
														+ ", sessionId: "
														+ sessionId
														+ ", wasLaunched: "
														+ wasLaunched);

										// Set before the channel is registered, so teardown still
										// removes the channel callbacks if registration throws.
										mApplicationStarted = true;

										// Create the custom message channel
										mHelloWorldChannel =
												new HelloWorldChannel();
										try {
											Cast.CastApi.setMessageReceivedCallbacks(
													mApiClient,
													mHelloWorldChannel
															.getNamespace(),
													mHelloWorldChannel);
										} catch (IOException e) {
											Log.e("CastCtrl",
													"Exception while creating channel",
													e);
										}
										// For a fresh launch, state is pushed only here, after the
										// channel exists; until then the phone callbacks skip
										// updates because mApplicationStarted is false.
										updateAppState();
									} else {
										Log.e("CastCtrl",
												"application could not launch");
										// A failed launch disconnects and clears the device, so
										// casting restarts only on a new route selection.
										teardown();
									}
								}
							});
				}
			} catch (Exception e) {
				Log.e("CastCtrl", "Failed to launch application", e);
			}
			
			// Runs after a reconnect while the receiver app is still started. A launch updates
			// from its result callback once the channel exists.
			if (mApplicationStarted) {
				updateAppState();
			}
		}

		@Override
		public void onConnectionSuspended(int cause) {
			Log.d("CastCtrl", "onConnectionSuspended, cause: " + cause);	
			// Only the flag changes; mApplicationStarted and the channel are kept so the next
			// onConnected can reuse them.
			mWaitingForReconnect = true;
		}
	}
	
	/**
	 * Walks every interface and address in enumeration order and returns the first non-loopback
	 * address whose text is IPv4; an exception, or no such address, gives an empty string.
	 */
	private String getInternalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ip = inetAddress.getHostAddress().toUpperCase();
						if (InetAddressUtils.isIPv4Address(ip)) {
							return ip;
						}
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
	
	/**
	 * Clears the call, video, statistics and IM values in both mAppState and mCastData, pairing
	 * each state setter with the matching payload setter.
	 */
	private void resetAppState() {
		mAppState.setActiveCall(null);
		mCastData.setCallData(null);
		mAppState.setVideoActive(false);
		mCastData.setVideoData(null);
		mAppState.setCallStatsStr(null);
		mCastData.setCallStatsData(null);
		mAppState.setActiveImSession(null);
		mCastData.setMessagingData(null);
	}
	
	/**
	 * Call state goes first because updateVideoState reads the active call that updateCallState
	 * stores.
	 */
	private void updateAppState() {
		updateCallState();
		updateVideoState();
	}
	
	private void updateCallState() {
		// Find the last call which has ECallStates.STATE_CONFIRMED,
		// not onHold nor remoteHold, and not inConference
		CallData callData = null;
		// Iterates a copy of the call list and keeps overwriting the match: with call A held and
		// calls B and C both connected and free, C becomes active; with no match, null is passed
		// on, which stops the call on the receiver.
		for (CallData c : mPhoneCtrl.getCallListCopy()) {
			if (c.getCallState() == ICallStateObserver.ECallStates.STATE_CONFIRMED
					&& !c.getOnHold()
					&& !c.getRemoteHold() 
					&& !c.getInConference()) {
				callData = c;
			}
		}
		
		// Nothing below runs unless setActiveCall returns true; the call payload, messages,
		// statistics and social request are then rebuilt for the new call, or, for null, the call
		// is stopped on the receiver.
		if (mAppState.setActiveCall(callData)) {
			if (callData != null) {
				CastData.CastCallData castCallData = new CastData.CastCallData();
				
				// The formatted display name is tried first; a null or empty result falls back to
				// the formatted remote user.
				castCallData.contactName = mPhoneCtrl.getFormattedNumber(callData.getRemoteDisplayName(), false);
				if (castCallData.contactName == null || castCallData.contactName.equals("")) {
					castCallData.contactName = mPhoneCtrl.getFormattedNumber(callData.getRemoteUser(), false);
				}

				// The photo is fetched only when the call has a remote photo id; it is sent as a
				// full-quality JPEG encoded with Base64.DEFAULT, which puts line breaks into the
				// text.
				Bitmap bitmap = callData.getRemotePhotoId() != null ? callData.getPhoto() : null;
				if (bitmap != null) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				    byte[] bytes = bos.toByteArray();
				    castCallData.contactAvatarBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
				} else {
				    castCallData.contactAvatarBase64 = null;
				}
				// Elapsed seconds rounded to the nearest second, with getCallTimer taken on the
				// SystemClock.uptimeMillis clock: the int cast applies to the millisecond sum
				// before dividing, so 25700 ms gives (25700 + 500) / 1000 = 26, while 25400 ms
				// gives 25.
				castCallData.callTime = (int) (SystemClock.uptimeMillis() - callData.getCallTimer() + 500L) / 1000;
				
				castCallData.localIp = "203.0.113.10";
				castCallData.remoteIp = "203.0.113.20";
				
				// The fixed addresses are used unless the settings hold non-empty values; each
				// setting is read once to test it and again to assign it.
				if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.ChromecastLoacalIp))) {
					castCallData.localIp = mSettingsCtrl.getStr(ESetting.ChromecastLoacalIp);
				}
				
				if (!TextUtils.isEmpty(mSettingsCtrl.getStr(ESetting.ChromecastRemoteIp))) {
					castCallData.remoteIp = mSettingsCtrl.getStr(ESetting.ChromecastRemoteIp);
				}
				
				// mCastData is updated before the receiver is told to start the call; messages,
				// statistics and the social request then follow, and updateCallStatistics also
				// starts the two-second poll.
				mCastData.setCallData(castCallData);
				mMessageStream.startCall(castCallData);
				
				updateMessages();
				updateCallStatistics();
				updateSocialData();

			} else {
				// The pending statistics poll reposts itself only while getActiveCall returns a
				// call, so after this it ends at its next run.
				mCastData.setCallData(null);
				mMessageStream.stopCall();
			}
		}
	}
	
	/**
	 * Received video counts as active only when the active call's video state is Started and the
	 * call is receiving video; with no active call, video is forced off.
	 */
	private void updateVideoState() {
		CallData mCallData = mAppState.getActiveCall();

		if (mCallData != null) {
			boolean videoState = (mCallData.getVideoData().getState() == CallData.EVideoState.Started)
					&& (mCallData.getVideoData().getReceivingVideo());

			// Start and stop happen only when setVideoActive returns true, which keeps the
			// streamer calls matched to the video state mAppState records.
			if (mAppState.setVideoActive(videoState)) {
				if (videoState) {
					CastData.CastVideoData castVideoData = new CastData.CastVideoData();
					
					castVideoData.streamUrl = "http://" + mIpAddress + ":" + mPort;
					// Rotate is true only for a remote rotation of Ninety; height and width come
					// from the call's render size.
					castVideoData.rotate = mCallData.getVideoData().getRemoteRotation() == CallData.ERotation.Ninety ? true : false;
					castVideoData.height = mCallData.getVideoData().getRenderHeight();
					castVideoData.width = mCallData.getVideoData().getRenderWidth();
					
					mCastData.setVideoData(castVideoData);
					// The video data is stored before start because the receiver is told to start
					// video only later, when the streamer calls onVideoStreamReady, which reads
					// mCastData.
					mVideoFrameStreamer.start(this);
				} else {
					mCastData.setVideoData(null);
					// The receiver is told to stop first, and then the HTTP streamer stops.
					mMessageStream.stopVideo();
					mVideoFrameStreamer.stop();
				}
			}
		} else if (mAppState.setVideoActive(false)) {
			mCastData.setVideoData(null);
			mMessageStream.stopVideo();
			mVideoFrameStreamer.stop();
		}
	}
	
	/**
	 * Reads the statistics string for the active call, stores it in both state objects and sends
	 * it, then reschedules itself in 2000 ms; once no call is active it posts nothing, which ends
	 * the poll.
	 */
	private void updateCallStatistics() {
		CallData mCallData = mAppState.getActiveCall();
		
		// Only one statistics poll is kept pending at a time.
		mHandler.removeCallbacksAndMessages(null);
		if (mCallData != null) {
			// The statistics come from the CallManager singleton, looked up by the active call's
			// id.
			String callStats = CallManager.getInstance().getCallStatistics(mCallData.getCallId());
			mAppState.setCallStatsStr(callStats);
			mCastData.setCallStatsData(callStats);
			
			mMessageStream.sendCallStats(callStats);
			
			// Re-trigger the poll for the latest statistics
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					updateCallStatistics();
				}
			}, 2000);
		}
	}

	/**
	 * Called from updateCallState and from the IM callbacks; it does nothing without an active
	 * call and sends only when setActiveImSession returns true.
	 */
	private void updateMessages() {
		CallData mCallData = mAppState.getActiveCall();

		if (mCallData != null) {
			String remoteUri = mCallData.getRemoteUri();
			ImSession activeImSession = null;
			Collection<ImSession> allSessions = mImCtrl.getAllSessions();

			// Try to find a session corresponding with the incoming call
			for (ImSession s : allSessions) {
				// The first session whose remote address equals the call's remote URI is chosen.
				if (s.getRemoteAddress().equals(remoteUri)) {
					activeImSession = s;
					break;
				}
			}

			// If that didn't work, just grab the first one
			if (activeImSession == null && !allSessions.isEmpty()) {
				// Otherwise the first session in the collection's iteration order is used; with no
				// sessions at all the active session stays null.
				activeImSession = allSessions.toArray(new ImSession[allSessions
						.size()])[0];
			}

			if (mAppState.setActiveImSession(activeImSession)) {
				if (activeImSession != null) {
					List<InstantMessage> imMessages = activeImSession
							.getReadOnlyList();
					CastData.CastMessagingData castMessagingData = new CastData.CastMessagingData();

					// Walks back from the newest message over at most nine indexes: with 12
					// messages i runs from 11 down to 3, with 3 messages from 2 down to 0.
					// Messages of other types are skipped but still use up one of the nine places.
					for (int i = imMessages.size() - 1; i > imMessages.size() - 10 && i >= 0; i--) {
						InstantMessage msg = imMessages.get(i);

						if (msg.getMessageType() == InstantMessage.EInstantMessageType.Incoming
								|| msg.getMessageType() == InstantMessage.EInstantMessageType.Outgoing) {
							CastData.CastMessagingItem item = new CastData.CastMessagingItem();
							item.text = msg.getMessage();
							// The direction is the enum name lower-cased, so Incoming is sent as
							// incoming.
							item.direction = msg.getMessageType().toString().toLowerCase();
							item.time = msg.getDeliveredDateString();
							castMessagingData.messages.add(item);
						}
					}

					mCastData.setMessagingData(castMessagingData);
				} else {
					// Without a session an empty messaging payload is stored, so sendMessages
					// still receives a payload object.
					CastData.CastMessagingData castMessagingData = new CastData.CastMessagingData();

					mCastData.setMessagingData(castMessagingData);
				}

				mMessageStream.sendMessages(mCastData.getMessagingData());
			}
		}
	}

	/**
	 * Only issues the request; the statuses arrive later in onFacebookFriendStatusesDelivered,
	 * which builds and sends the social payload. A call without a Facebook uid sends no request.
	 */
	private void updateSocialData() {
		CallData mCallData = mAppState.getActiveCall();
		
		if (mCallData != null) {
			String fbId = mCallData.getRemoteUserFacebookUid();
			// Trigger social data update
			if (!TextUtils.isEmpty(fbId)) {
				mFacebookCtrl.requestFriendsStatuses(fbId, 5);
			}
		}
	}
	
	//---------------------------------------------------
	// IPhoneCtrlObserver implementation
	//---------------------------------------------------
	
	@Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> sender) {
	}

	@Override
	public void OnDisplayMessage(String message) {
	}

	@Override
	public void OnDisplayMessage(String message, ICallStateObserver.EMessageFormatHint title) {
	}

	/**
	 * Phone state changes reach the receiver only while the client is connected and the app is
	 * launched; call state is refreshed before video because video reads the active call.
	 */
	@Override
	public void OnPhoneStateChanged(IPhoneCtrlEvents.EPhoneState state) {
		if (mApiClient != null && mApiClient.isConnected() && mApplicationStarted) {
			updateCallState();
			updateVideoState();
		}
	}

	/**
	 * Refreshes only the video state, against the call already recorded as active.
	 */
	@Override
	public void OnCallVideoStateChanged(CallData call) {
		if (mApiClient != null && mApiClient.isConnected() && mApplicationStarted) {
			updateVideoState();
		}
	}

	@Override
	public void OnPktLossInfo(int pct) {
	}

	@Override
	public void OnNewCommLog(ICommLog commLog) {
	}

	@Override
	public void OnMissedCall() {
	}

	@Override
	public void OnGoodQualityProven() {
	}

	@Override
	public void onNoAudioFix(CallData call, INetworkCtrlObserver.EConnType connType) {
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
	public void OnManualHandoff(boolean b) {
	}

	@Override
	public void OnWiredHeadsetStateChanged(boolean pluggedIn) {
	}

	@Override
	public void OnPoorNetworkQuality(boolean poor) {
	}

	@Override
	public void OnCallDataUpdated(CallData callData) {
	}

	@Override
	public void OnNativeCallTerminated() {
	}

	@Override
	public void OnVQmonAlert(int callId, int reportId, int color, String displayText) {
	}

	@Override
	public void OnVQmonServerPostFinished(boolean success, Exception e) {
	}

	@Override
	public void onMicrophoneMuteChanged() {
	}
	
	//---------------------------------------------------
	// IImCtrlObserver implementation
	//---------------------------------------------------

	@Override
	public void onPresenceUpdate(Presence presence) {
	}

	@Override
	public void onRemotePartyPresenceUpdate(Presence presence) {
	}

	@Override
	public void onMessageQueued(InstantMessage message, String messageAsStringReceipt) {
		// These IM callbacks run without the connection check the phone callbacks use;
		// updateMessages returns at once when no call is active.
		updateMessages();
	}

	@Override
	public void onMessageDeliveryFailed(InstantMessage message) {
	}

	@Override
	public void onUserTyping(ImSession session) {
	}

	@Override
	public void onMessageReceived(InstantMessage message) {
		// A received message rebuilds the messaging payload through the same path as a queued one.
		updateMessages();
	}

	@Override
	public void onImSessionListChanged() {
		// A change to the session list can change which session matches the call, so the messages
		// are rebuilt.
		updateMessages();
	}

	@Override
	public void onUnreadMessageNumberUpdated(int number, ImSession.ESessionType type) {
	}

	@Override
	public void onError(IImManager.EImErrorType eImErrorType, BriaError error, Object additionalInfo) {
	}

	@Override
	public void onMessagesAddedToSession() {
	}

	@Override
	public void onMessageRead(InstantMessage message) {
	}

	@Override
	public void onMessageDeleted(InstantMessage message) {
	}

	@Override
	public void onImSessionRead(ImSession session) {
	}

	@Override
	public void onImSessionDeleted(ImSession session) {
	}
	
	//---------------------------------------------------
	// IFacebookCtrlObserver implementation
	//---------------------------------------------------
	
	@Override
	public void onFacebookLoginStateChanged() {
	}

	/**
	 * Runs for any delivery, but only the active call's uid is looked up; with no active call or
	 * no uid nothing is sent.
	 */
	@Override
	public void onFacebookFriendStatusesDelivered() {
		if (mAppState.getActiveCall() != null) {
			String fbUid = mAppState.getActiveCall().getRemoteUserFacebookUid();
			if (!TextUtils.isEmpty(fbUid)) {
				List<FacebookStatus> statuses = mFacebookCtrl.getFriendsStatuses(fbUid);
				CastData.CastSocialData castSocialData = new CastData.CastSocialData();
				
				// A null status list still stores and sends an empty social payload.
				if (statuses != null) {
					for (FacebookStatus status : statuses) {
				        CastData.CastTextItem item = new CastData.CastTextItem();
				        item.text = status.getMessage();
				        item.time = status.getFuzzyTime();
				        
						castSocialData.items.add(item);
					}
				}
				
				mCastData.setSocialData(castSocialData);
				mMessageStream.sendSocialData(castSocialData);
			}
		}
	}

	@Override
	public void onFacebookPublishCompleted(
			FacebookController.FacebookPublishState publishState) {
	}

	@Override
	public void onAudioStreamChanged(int audioStream) {
	}

	@Override
	public void onMessageSend(InstantMessage message) {
	}
}
