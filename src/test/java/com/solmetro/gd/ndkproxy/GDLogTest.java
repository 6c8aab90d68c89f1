/*
 * Checks that a message logged through GDLog ends up in the log file that GDFileSystem exports to
 * the application's files folder, starting each test from a reset SDK.
 */
package com.solmetro.gd.ndkproxy;

import static org.junit.Assert.assertTrue;

import com.solmetro.SdkTestSupport;
import com.solmetro.gd.file.GDFileSystem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GDLogTest {

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
    }

    @Test
    public void loggedMessageIsInTheExportedLog() throws Exception {
        // The assertion below expects the three text parts joined with single spaces as "greeting
        // sent to Ann".
        GDLog.logMessageParts(14, "greeting", "sent to ", "Ann");

        // The export runs after logging, so the copied gd.log already holds the message.
        GDFileSystem.exportLogFileToFilesFolder();

        final File exported = new File(RuntimeEnvironment.getApplication().getFilesDir(), "gd.log");
        assertTrue(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8).contains("greeting sent to Ann"));
    }
}
