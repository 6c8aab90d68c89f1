/*
 * Checks that GDFileUtils appends, rather than truncates, when a file is opened twice with
 * MODE_APPEND combined with other flag bits.
 */
package com.lanvino.common.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvino.common.mdm.gd.GDFileUtils;
import com.solmetro.SdkTestSupport;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GDFileUtilsTest {

    @Before
    public void setUp() {
        // Resets the SDK before each test so that no earlier test's state carries over.
        SdkTestSupport.resetSdk();
    }

    /** Log opens its file with MODE_APPEND combined with other flags; each write must add to it. */
    @Test
    public void appendModeWithOtherFlagsAppends() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final MdmFileUtils files = new GDFileUtils();
        for (String line : new String[] {"one\n", "two\n"}) {
            // Each loop opens, writes one 4-byte line and closes the file, so the second open is
            // the one that must append.
            try (OutputStream out = files.openOutputStream(context, "app.log", Context.MODE_APPEND | 3)) {
                out.write(line.getBytes("UTF-8"));
            }
        }

        assertTrue(files.newFile(context.getFilesDir() + "/app.log").exists());
        final byte[] read = new byte[8];
        try (InputStream in = files.openInputStream(context, "app.log")) {
            // Eight bytes means both lines are there: "one\n" and "two\n" are four each. A
            // truncating second open would leave only four bytes.
            assertEquals(8, in.read(read));
        }
        assertEquals("one\ntwo\n", new String(read, "UTF-8"));
    }
}
