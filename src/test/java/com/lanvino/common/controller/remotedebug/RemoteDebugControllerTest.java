/*
 * Exercises remote debugging through the hub against a local help-desk server that checks the
 * phone's login, talks over a web socket and queues each message the phone sends. setUp turns the
 * feature on, points the auth and socket URLs at that server, and sets the login user plus the
 * provisioning user and service-provider id that the phone reports. It also records each status
 * message, exit request and log-settings request as one string in a synchronized list. Tests send
 * commands through answer, read the phone's further messages in order through next, and check both
 * the replies and the recorded events; tearDown disconnects before it shuts the controller down
 * and stops the server.
 */
package com.lanvino.common.controller.remotedebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.testsupport.Hub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import helpdesk.HelpDeskServer;
import logserver.LogServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteDebugControllerTest {
	private Hub mHub;
	private HelpDeskServer mHelpDesk;
	private IRemoteDebugCtrlActions mRemoteDebug;
	/**
	 * Entries read "TYPE message", "exit" or "log settings", and idleUntil conditions poll the
	 * list while observer callbacks add to it.
	 */
	private final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() throws Exception {
		mHub = new Hub(RuntimeEnvironment.getApplication());
		mHelpDesk = new HelpDeskServer("helpdesk", "letmein");
		mHub.settings.set(ESetting.FeatureRemoteDebug, true);
		mHub.settings.set(ESetting.RemoteDebugAuthUrl, mHelpDesk.authUrl());
		mHub.settings.set(ESetting.RemoteDebugUrl, mHelpDesk.webSocketUrl());
		mHub.settings.set(ESetting.RemoteDebugAuthUser, "helpdesk");
		mHub.settings.set(ESetting.ProvisioningUsername, "alice");
		mHub.settings.set(ESetting.ProvisioningSPID, "sp7");
		mRemoteDebug = mHub.controller.getRemoteDebugCtrl().getEvents();
		mHub.controller.getRemoteDebugCtrl().getObservable().attachObserver(new IRemoteDebugCtrlObserver() {
			@Override
			public void onStatusChanged(RemoteDebugStatusMessage msg) {
				mEvents.add(msg.getType() + " " + msg.getMessage());
			}

			@Override
			public void onAppExit() {
				mEvents.add("exit");
			}

			@Override
			public void onLogSettingsToLog() {
				mEvents.add("log settings");
			}

			@Override
			public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> ctrl) {
			}
		});
	}

	@After
	public void tearDown() throws Throwable {
		mRemoteDebug.disconnect();
		mHub.controller.shutDown();
		mHelpDesk.stop();
	}

	private JSONObject next() throws Exception {
		final JSONObject[] message = new JSONObject[1];
		// The assignment sits inside the condition so the first non-null message is kept, since
		// nextMessage gives null while nothing is queued.
		Hub.idleUntil("no message from the phone", () -> (message[0] = mHelpDesk.nextMessage()) != null);
		return message[0];
	}

	private String answer(String command) throws Exception {
		mHelpDesk.send(command);
		// Each reply is a JSON object whose content field carries the text.
		return next().getString("content");
	}

	private void connect() throws Exception {
		// The right password is set only here, so wrongLoginIsReportedUnauthorized can start with
		// another one.
		mHub.settings.set(ESetting.RemoteDebugAuthPassword, "letmein");
		mRemoteDebug.start();
		JSONObject init = next();
		// The phone's first message after start is a REQUEST of type init carrying the
		// provisioning user; three fields are joined to check them in one comparison.
		assertEquals("REQUEST init alice", init.getString("type") + " " + init.getString("content") + " " + init.getString("user"));
		// The service-provider id from ESetting.ProvisioningSPID comes with the login that the
		// server accepted.
		assertEquals("sp7", mHelpDesk.connectedLogin().get("spid"));
		assertEquals(RemoteDebugConnectionStatus.Connected, mRemoteDebug.getStatus());
	}

	@Test
	public void sessionAnswersEachCommandAndReportsCallEvents() throws Exception {
		mHub.registeredAccount("Work", "alice");
		connect();

		// "init 600" is answered with "ready\n", and the Connected status is read only after an
		// idle.
		assertEquals("ready\n", answer("init 600"));
		Hub.idle();
		assertEquals("INFO Connected to the help desk.", mEvents.get(0));
		assertEquals("ping", answer("ping"));
		String snapshot = answer("snapshot");
		// One registered account Work and no calls give a snapshot that starts "Accounts:\nWork:
		// Registered\nCalls: 0\n".
		assertTrue(snapshot, snapshot.startsWith("Accounts:\nWork: Registered\nCalls: 0\n") && snapshot.contains("Location info:"));
		assertTrue(answer("system").contains("Android: "));
		// config set writes the setting and echoes "name = value\n", and the next line checks that
		// the store went from sp7 to sp8.
		assertEquals("ProvisioningSPID = sp8\n", answer("config set ProvisioningSPID sp8"));
		assertEquals("sp8", mHub.settings.getStr(ESetting.ProvisioningSPID));
		// The same command also fires onLogSettingsToLog, which becomes the second recorded event.
		assertEquals("settings written to the log\n", answer("log settings"));
		assertEquals("No such command: dance\n", answer("dance"));

		// the answer and the call's first event may reach the help desk in either order
		List<String> call = new ArrayList<String>(Arrays.asList(answer("call bob"), next().getString("content")));
		// answer reads one message and next reads the other, and sorting makes the check
		// independent of which one arrived first.
		Collections.sort(call);
		assertEquals(Arrays.asList("call ringing\n", "calling bob\n"), call);
		assertEquals("exiting\n", answer("app exit"));
		// The three events are the connect status, the log-settings request and the exit request.
		Hub.idleUntil("no exit", () -> mEvents.size() == 3);
		assertEquals(Arrays.asList("INFO Connected to the help desk.", "log settings", "exit"), mEvents);

		// Closing the socket from the server side adds a WARNING status as the fourth event and
		// leaves the status Closed.
		mHelpDesk.hangUp();
		Hub.idleUntil("no disconnect", () -> mEvents.size() == 4);
		assertEquals("WARNING Disconnected from the help desk.", mEvents.get(3));
		assertEquals(RemoteDebugConnectionStatus.Closed, mRemoteDebug.getStatus());
	}

	@Test
	public void wrongLoginIsReportedUnauthorized() throws Exception {
		mHub.settings.set(ESetting.RemoteDebugAuthPassword, "guess");
		mRemoteDebug.start();

		Hub.idleUntil("no status", () -> !mEvents.isEmpty());
		assertEquals("WARNING The help desk refused the login.", mEvents.get(0));
		// null shows that the server never accepted a login.
		assertEquals(null, mHelpDesk.connectedLogin());
	}

	@Test
	public void logIsUploadedOnRequestAndARefusalReported() throws Exception {
		LogServer logServer = new LogServer();
		try {
			mHub.settings.set(ESetting.SendLogServerUrl, logServer.url());
			mHub.registeredAccount("Work", "alice");
			// Writes a line so the log file exists and has content before it is uploaded.
			Log.d("Test", "a line for the log");
			connect();

			assertEquals("sending the log\n", answer("log send"));
			String sent = next().getString("content");
			assertTrue(sent, sent.startsWith("The log has been sent. Ref#: "));
			// The reference that follows the fixed prefix must also end the uploaded file's name.
			String token = sent.substring("The log has been sent. Ref#: ".length());
			Map<String, byte[]> files = logServer.files();
			assertEquals(1, files.size());
			String path = files.keySet().iterator().next();
			// The path is the application name with spaces turned into underscores, then the host,
			// then the user name with an underscore, and it ends in _<reference>.zip.
			assertTrue(path, path.startsWith(Utils.getApplicationName().replace(' ', '_') + "/127.0.0.1/alice_") && path.endsWith("_" + token + ".zip"));
			// ISO-8859-1 maps each byte to one char, so the log file's name can be searched as
			// text inside the zip bytes.
			assertTrue(new String(files.get(path), StandardCharsets.ISO_8859_1).contains(Log.getFileName()));

			// With uploads refused, the phone still acknowledges "log send" and then reports the
			// failure as its next message.
			logServer.refuseUploads(true);
			assertEquals("sending the log\n", answer("log send"));
			assertEquals("Sending the log failed.", next().getString("content"));
		} finally {
			logServer.stop();
		}
	}
}
