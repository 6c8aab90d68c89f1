package com.lanvino.common.suainterface;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.suainterface.jni.CallManager_swig;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

/**
 * The audio side of calls: which audio device the stack uses, the Android audio mode and streams
 * during a call, and the audio processing the settings ask for.
 */
public class SoundManager {
	private static final String LOG_TAG = "SoundManager";

	private final ISettingsCtrlActions mSettingsCtrl;
	private final IController mController;
	private int mAudioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	private int mModeBeforeCall = AudioManager.MODE_NORMAL;

	public SoundManager(ISettingsCtrlActions settingsCtrl, IController controller) {
		mSettingsCtrl = settingsCtrl;
		mController = controller;
	}

	private AudioManager getAudioManager() {
		return (AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE);
	}

	/**
	 * Gives the stack the device's audio for a call; false when the stack could not open it.
	 */
	public boolean setDevice() {
		return CallManager_swig.setDevice();
	}

	/**
	 * A device that plays and records nothing, for calls without audio.
	 */
	public void setNullDevice() {
		CallManager_swig.setNullDevice();
	}

	/**
	 * Releases the audio device.
	 */
	public void setNoDevice() {
		CallManager_swig.setNoDevice();
	}

	public int getAudioSource() {
		return mAudioSource;
	}

	public void setAudioSource(int source) {
		mAudioSource = source;
	}

	public int getPlaybackStream() {
		return AudioManager.STREAM_VOICE_CALL;
	}

	/**
	 * Puts Android audio into communication mode for the call, remembering the mode before it.
	 */
	public void initAudioForCall() {
		AudioManager am = getAudioManager();
		mModeBeforeCall = am.getMode();
		am.setMode(AudioManager.MODE_IN_COMMUNICATION);
		Log.d(LOG_TAG, "initAudioForCall - mode " + mModeBeforeCall + " -> in communication");
	}

	public void restoreAudioForCall() {
		AudioManager am = getAudioManager();
		am.setMode(mModeBeforeCall);
		am.setSpeakerphoneOn(false);
		Log.d(LOG_TAG, "restoreAudioForCall - mode " + mModeBeforeCall);
	}

	/**
	 * Stops routing call audio over Bluetooth SCO.
	 */
	public void unsetAudioForCallWithBluetooth() {
		AudioManager am = getAudioManager();
		am.setBluetoothScoOn(false);
		am.stopBluetoothSco();
	}

	public boolean isNoiseReductionEnabled() {
		return mSettingsCtrl.getBool(ESetting.NoiseReduction);
	}

	public boolean isAutoGainControlEnabled() {
		return mSettingsCtrl.getBool(ESetting.AutoGainControl);
	}

	public boolean isEchoCancelationEnabled() {
		return mSettingsCtrl.getBool(ESetting.EchoCancellation);
	}

	public boolean isLowLatencyControlEnabled() {
		return mSettingsCtrl.getBool(ESetting.LowLatencyControl);
	}

	public static int getLowLatencySampleRate() {
		String rate = ((AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE)).getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
		return (rate != null) ? Integer.parseInt(rate) : 0;
	}

	public static int getLowLatencyBufferSize() {
		String size = ((AudioManager) Utils.getContext().getSystemService(Context.AUDIO_SERVICE)).getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
		return (size != null) ? Integer.parseInt(size) : 0;
	}

	public int getAudioApiType() {
		return mSettingsCtrl.getInt(ESetting.AudioApiType);
	}

	public int getAECMode() {
		return mSettingsCtrl.getInt(ESetting.AECMode);
	}
}
