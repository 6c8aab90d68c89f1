/*
 * Checks how the bluetooth controller moves call audio when a headset connects or disconnects.
 * setUp installs a Robolectric shadow headset profile proxy and a fixed remote device before the
 * hub starts, then registers an account. headsetState broadcasts a connection change and idles, so
 * the controller's receiver has handled it before the test asserts. connectedCall places a call
 * and has the SIP server answer it, which gives the controller a live call whose audio it can
 * route.
 */
package com.lanvino.common.controller.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.testsupport.Hub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import sipstack.SipServer;

@RunWith(RobolectricTestRunner.class)
public class BluetoothControllerTest {
	private Context mContext;
	private Hub mHub;
	private IPhoneCtrlEvents mPhone;
	private BluetoothHeadset mHeadset;
	private BluetoothDevice mDevice;

	@Before
	public void setUp() {
		mContext = RuntimeEnvironment.getApplication();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		mHeadset = Shadow.newInstanceOf(BluetoothHeadset.class);
		// The proxy has to be set before init runs, so that the controller is handed this headset
		// object.
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, mHeadset);
		mDevice = adapter.getRemoteDevice("00:11:22:33:44:55");
		mHub = new Hub(mContext);
		mHub.registeredAccount("Work", "alice");
		mPhone = mHub.controller.getPhoneCtrl().getEvents();
		// As the service does when it starts.
		mHub.controller.getBluetoothCtrl().getEvents().init(mContext);
	}

	@After
	public void tearDown() throws Throwable {
		mHub.controller.shutDown();
	}

	private void headsetState(int state) {
		mContext.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, mDevice));
		Hub.idle();
	}

	private void connectedCall() {
		assertTrue(mPhone.call("bob", "Work"));
		Hub.idle();
		// Answers the first entry in the call list, the one call just placed, by its id.
		SipServer.answer(mPhone.getCallListCopy().get(0).getCallId());
		Hub.idle();
	}

	@Test
	public void aHeadsetThatConnectsDuringACallTakesTheAudioUntilItGoes() {
		connectedCall();
		// The headset must list the device as connected as well as receive the broadcast. The
		// device is removed again before the disconnect broadcast.
		shadowOf(mHeadset).addConnectedDevice(mDevice);
		headsetState(BluetoothProfile.STATE_CONNECTED);
		assertEquals(EPhoneAudioOutput.eBluetooth, mPhone.getPhoneAudioOutput());

		shadowOf(mHeadset).removeDevice(mDevice);
		headsetState(BluetoothProfile.STATE_DISCONNECTED);
		assertEquals(EPhoneAudioOutput.eEarpiece, mPhone.getPhoneAudioOutput());
	}

	@Test
	public void aHeadsetConnectedOutsideACallLeavesTheAudioAlone() {
		// With no call in progress, a connecting headset leaves the output on the earpiece.
		headsetState(BluetoothProfile.STATE_CONNECTED);
		assertEquals(EPhoneAudioOutput.eEarpiece, mPhone.getPhoneAudioOutput());
	}

	@Test
	public void releasingBluetoothTakesTheAudioOffTheHeadset() {
		connectedCall();
		headsetState(BluetoothProfile.STATE_CONNECTED);
		// Once bluetooth is released, a later connect broadcast no longer moves the audio to the
		// headset.
		mHub.controller.getBluetoothCtrl().getEvents().releaseBluetooth(true);
		assertEquals(EPhoneAudioOutput.eEarpiece, mPhone.getPhoneAudioOutput());

		headsetState(BluetoothProfile.STATE_CONNECTED);
		assertEquals(EPhoneAudioOutput.eEarpiece, mPhone.getPhoneAudioOutput());
	}
}
