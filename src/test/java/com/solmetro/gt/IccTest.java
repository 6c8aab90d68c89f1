/*
 * Runs ICC between two GD applications inside one Robolectric process, with this application as
 * both client and provider. Each intent that one side starts is taken from SdkTestSupport and
 * handed by deliver to the activity it names. The ICC tests get an IccManager, wait on its
 * readiness latch, register callbacks that record into lists and count down latches, then
 * alternate between starting a step and delivering the next started intent. Other tests check that
 * side-channel annotations survive a round trip and that destroying IccManagerService ends its
 * thread.
 */
package com.solmetro.gt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.solmetro.SdkTestSupport;
import com.solmetro.gd.GDIccReceivingActivity;
import com.solmetro.gd.ndkproxy.ui.ActivationRequestSender;
import com.solmetro.gd.service.activation.ActivationDelegateRequest;
import com.solmetro.gt.delegation.ActivationClient;
import com.solmetro.gt.delegation.ActivationServer;
import com.solmetro.gt.delegation.IccManager;
import com.solmetro.gt.delegation.IccManagerFactory;
import com.solmetro.gt.delegation.IntHolder;
import com.solmetro.gt.delegation.ServiceCallback;
import com.solmetro.gt.ndkproxy.icc.IccActivity;
import com.solmetro.gt.ndkproxy.icc.IccManagerService;
import com.solmetro.gt.sidechannel.SideChannelService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.http.util.ByteArrayBuffer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * ICC between two GD applications. This application plays both: the intents that one side sends
 * are handed to the receiving activity named in them, as Android would deliver them to the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class IccTest {
    private Application app;

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
        SdkTestSupport.installIccService();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Only IccActivity and GDIccReceivingActivity are accepted as targets; any other component
     * fails the assertEquals instead of being silently dropped.
     */
    private static void deliver(Intent intent) {
        if (IccActivity.class.getName().equals(intent.getComponent().getClassName())) {
            Robolectric.buildActivity(IccActivity.class, intent).create();
        } else {
            assertEquals(GDIccReceivingActivity.class.getName(), intent.getComponent().getClassName());
            Robolectric.buildActivity(GDIccReceivingActivity.class, intent).create();
        }
    }

    @Test
    public void serviceRequestReachesTheProviderAndItsResponseTheCaller() throws Exception {
        final CountDownLatch ready = new CountDownLatch(1);
        // getInstance signals readiness through the callback, and the test waits on it before
        // using the manager's server or client.
        final IccManager manager = IccManagerFactory.getInstance(app, ready::countDown);
        SdkTestSupport.await(ready);
        final List<String> requests = new ArrayList<String>();
        final CountDownLatch requested = new CountDownLatch(1);
        // The authorizer records sender and descriptor text and returns true, so the provider
        // accepts the request.
        manager.getServiceServer().setAuthorizer((sender, descriptor, parameters, appcode) -> {
            requests.add(sender + " " + new String(descriptor.toByteArray()));
            requested.countDown();
            return true;
        });
        final List<String> responses = new ArrayList<String>();
        final CountDownLatch responded = new CountDownLatch(1);
        manager.getServiceClient().setServiceCallback(new ServiceCallback() {
            public void onResponse(String chatId, int result, String data, String method) {
                responses.add(chatId + " " + result + " " + method + " " + data);
                responded.countDown();
            }

            public boolean authorize(String sender, ByteArrayBuffer descriptor, ByteArrayBuffer parameters, IntHolder appcode) {
                return true;
            }
        });
        final Bundle question = new Bundle();
        question.putString("name", "Ann");

        // The returned id is what the provider's answer and the caller's onResponse are matched
        // by.
        final String id = manager.getServiceClient().callService(app.getPackageName(), "com.example.greeting", "hello",
                "1.0.0", question, null, IccManager.ForegroundPreference.NoForegroundPreference);
        // A second started intent follows the request on the provider side and is delivered before
        // the answer; the order of nextStartedActivity calls must match the order in which the SDK
        // starts them.
        deliver(SdkTestSupport.nextStartedActivity());
        SdkTestSupport.await(requested);
        deliver(SdkTestSupport.nextStartedActivity());
        final Bundle answer = new Bundle();
        answer.putString("greeting", "Hello Ann");
        manager.getServiceServer().sendRequest(id, answer, IccManager.ForegroundPreference.NoForegroundPreference, null,
                app.getPackageName());
        deliver(SdkTestSupport.nextStartedActivity());
        SdkTestSupport.await(responded);

        // The descriptor is expected to be JSON naming the service-id, and the response to carry
        // result 0 and the method hello.
        assertTrue(requests.get(0), requests.get(0).startsWith(app.getPackageName() + " "));
        assertTrue(requests.get(0), requests.get(0).contains("\"service-id\":\"com.example.greeting\""));
        assertTrue(requests.get(0), requests.get(0).contains("Ann"));
        assertTrue(responses.get(0), responses.get(0).startsWith(id + " 0 hello "));
        assertTrue(responses.get(0), responses.get(0).contains("Hello Ann"));
    }

    @Test
    public void activationRequestReachesTheDelegateAndItsAnswerTheRequester() throws Exception {
        // Unlike the service test, both callbacks are set before the wait for readiness.
        final CountDownLatch ready = new CountDownLatch(1);
        final IccManager manager = IccManagerFactory.getInstance(app, ready::countDown);
        final List<String> requests = new ArrayList<String>();
        final CountDownLatch requested = new CountDownLatch(1);
        final ActivationServer delegate = manager.getActivationServer();
        delegate.setCallback((sender, serviceId, opCode, clientApp, params, certFingerprint) -> {
            requests.add(sender + " " + serviceId + " " + certFingerprint);
            requested.countDown();
            return true;
        });
        final List<String> answers = new ArrayList<String>();
        final CountDownLatch answered = new CountDownLatch(1);
        final ActivationClient requester = manager.getActivationClient();
        requester.setCallback((status, params, details, fingerprint, valid) -> {
            answers.add(status + " " + params + " " + valid);
            answered.countDown();
        });
        SdkTestSupport.await(ready);

        // The payload reaches the delegate's callback in its last argument, certFingerprint, as
        // the assertion below checks.
        ActivationRequestSender.sendActivationRequest(new ActivationDelegateRequest(app, app.getPackageName(), "payload-1"));
        deliver(SdkTestSupport.nextStartedActivity());
        SdkTestSupport.await(requested);
        // Status 200 and "access-key" come back to the requester as status and params, with valid
        // true.
        delegate.sendActivationResponse2(app.getPackageName(), 200, "access-key", null);
        deliver(SdkTestSupport.nextStartedActivity());
        SdkTestSupport.await(answered);

        assertEquals(List.of(app.getPackageName() + " " + app.getPackageName() + " payload-1"), requests);
        assertEquals(List.of("200 access-key true"), answers);
    }

    @Test
    public void sideChannelAnnotationsOfTheSentTypesReadBackAndOthersAreDropped() throws Exception {
        // The annotations cover String, Long, Integer, Boolean, a nested map with a list and a
        // Double, a byte array and a Date.
        final HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("name", "Ann");
        params.put("names", new ArrayList<String>(List.of("Ann", "Bob")));
        params.put("weight", Double.valueOf(2.5));
        final Map<String, Object> annotations = new HashMap<String, Object>();
        annotations.put("requestId", "r1");
        annotations.put("timestampKey", Long.valueOf(7));
        annotations.put("status", Integer.valueOf(200));
        annotations.put("authorize", Boolean.TRUE);
        annotations.put("params", params);
        annotations.put("clientCert", new byte[] {1, 2});
        annotations.put("when", new Date(0));

        new SideChannelService(app).sendSideChannelData(app.getPackageName(), app.getPackageName(), null, "sc2", "1",
                "CON_REQ", annotations);
        // The started intent is parsed directly rather than delivered to an activity.
        final Map<String, Object> read = SideChannelService.parseIncomingIntent(SdkTestSupport.nextStartedActivity(),
                null).annotations;

        // Arrays compare by identity in map equality, so the bytes are checked by content and
        // removed first.
        assertArrayEquals(new byte[] {1, 2}, (byte[]) read.remove("clientCert"));
        annotations.remove("clientCert");
        // The Date is expected to be dropped; the map comparison then also proves no extra keys
        // came back.
        annotations.remove("when");
        assertEquals(annotations, read);
    }

    @Test
    public void destroyedServiceEndsItsThread() throws Exception {
        final ServiceController<IccManagerService> service = Robolectric.buildService(IccManagerService.class).create();
        // Reflection reaches the service's controller and its handlerThread by field name, so
        // renaming either field breaks this test.
        final Thread thread = ReflectionHelpers.getField(ReflectionHelpers.getField(service.get(), "controller"),
                "handlerThread");

        service.destroy();
        // The join is bounded at five seconds so a thread that never ends fails the test instead
        // of hanging it.
        thread.join(5000);

        assertFalse(thread.isAlive());
    }
}
