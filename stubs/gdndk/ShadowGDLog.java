/* Stand-in for the native GD runtime "gdndk": Robolectric shadow of the natives of GDLog (see Container). */
package gdndk;

import android.util.Log;

import com.solmetro.gd.ndkproxy.GDLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GDLog.class, isInAndroidSdk = false)
public class ShadowGDLog {

    /** Writes to the runtime's log file and to the Android log. */
    @Implementation
    protected static void log(int level, String message) {
        Log.println(level <= 12 ? Log.ERROR : level == 13 ? Log.WARN : level <= 15 ? Log.INFO : Log.DEBUG, "GD", message);
        Container.appendLog(message);
    }
}
