/*
 * Exercises the package's own File, FileOutputStream, FileInputStream and RandomAccessFile, which
 * keep files in the SDK container rather than on the app's plain path. The first test writes,
 * reads, seeks, lists and deletes a file, using java.io.File named in full to show the data is
 * absent from the plain files directory. The second test wipes the container and expects existing
 * files gone and further opens refused. Each test clears the SDK singletons first.
 */
package com.solmetro.gd.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solmetro.SdkTestSupport;

import gdndk.Container;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureFileSystemTest {

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
    }

    @Test
    public void fileWrittenInTheContainerReadsBackListsAndDeletes() throws Exception {
        // The unqualified File is this package's class, since java.io.File is not imported; its
        // relative path is resolved inside the container.
        final File dir = new File("notes");
        assertTrue(dir.mkdirs());
        try (OutputStream out = new FileOutputStream(new File(dir, "a.txt"))) {
            out.write("hello".getBytes(StandardCharsets.UTF_8));
        }

        final byte[] read = new byte[5];
        try (FileInputStream in = new FileInputStream(new File("notes/a.txt"))) {
            assertEquals(5, in.read(read));
        }
        assertEquals("hello", new String(read, StandardCharsets.UTF_8));
        // Seeking to offset 1 in "hello" makes read() return 'e'.
        final RandomAccessFile random = new RandomAccessFile(new File("notes/a.txt"), "r");
        random.seek(1);
        assertEquals('e', random.read());
        random.close();

        final java.io.File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        // java.io.File finds nothing under filesDir, while the container's File treats the
        // absolute filesDir path as the same file as the relative one.
        assertFalse("stored in the container, not in the plain path", new java.io.File(filesDir, "notes/a.txt").exists());
        assertTrue("a files-directory path names the same file", new File(filesDir.getPath() + "/notes/a.txt").exists());
        assertArrayEquals(new String[] {"a.txt"}, dir.list());
        // Once the only file is deleted, list() returns an empty array, not null.
        assertTrue(new File("notes/a.txt").delete());
        assertArrayEquals(new String[0], dir.list());
    }

    @Test
    public void wipedContainerRefusesFiles() throws Exception {
        try (OutputStream out = new FileOutputStream("kept.txt")) {
            out.write(1);
        }

        // The wipe removes existing files, and later opens throw FileNotFoundException with the
        // message checked below.
        Container.wipe();

        assertFalse(new File("kept.txt").exists());
        try {
            new FileOutputStream("kept.txt");
            fail("opened a file in a wiped container");
        } catch (FileNotFoundException expected) {
            assertEquals("container has been wiped", expected.getMessage());
        }
    }
}
