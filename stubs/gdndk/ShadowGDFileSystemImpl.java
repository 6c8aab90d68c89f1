/* Stand-in for the native GD runtime "gdndk": Robolectric shadow of the natives of GDFileSystemImpl (see Container). */
package gdndk;

import com.solmetro.gd.ndkproxy.file.GDFileSystemImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GDFileSystemImpl.class, isInAndroidSdk = false)
public class ShadowGDFileSystemImpl {

    /**
     * A path's place in the container. Relative paths and paths in the application's files
     * directory name the same container file; other absolute paths keep their whole path.
     */
    @Implementation
    protected static String NDK_getAbsoluteEncryptedPath(String path) {
        final String filesDir = Container.context().getFilesDir().getAbsolutePath();
        String inside = path;
        if (inside.startsWith(filesDir + "/")) {
            inside = inside.substring(filesDir.length() + 1);
        } else if (inside.equals(filesDir)) {
            inside = "";
        }
        return new File(Container.root(), inside).getAbsolutePath();
    }

    /** Copies the runtime's log into the given folder as gd.log. */
    @Implementation
    protected static void NDK_exportLogFileToDataFolder(String folder) {
        final File log = Container.logFile();
        if (log.exists()) {
            try {
                Files.copy(log.toPath(), new File(folder, log.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                android.util.Log.w("gdndk", "log not exported: " + e);
            }
        }
    }

    /** There is no log-upload server in this build, so nothing is sent. */
    @Implementation
    protected static void NDK_uploadLogs() {
    }
}
