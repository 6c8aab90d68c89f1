/*
 * Stand-in for the native GD runtime (library "gdndk"), which cannot be had. This class holds the
 * runtime's state; the Shadow* classes beside it are Robolectric shadows of the SDK's native
 * methods that answer from this state and call back into the SDK's Java entry points, as the
 * native library does. The enterprise servers behind the runtime (activation, policy, token,
 * log upload) are sign-in services and are not rebuilt: the container counts as activated, its
 * policy is what setPolicy last gave, and tokens are issued to any unlocked application.
 */
package gdndk;

import android.content.Context;

import com.solmetro.gd.context.AppContextManager;
import com.solmetro.gd.ndkproxy.GDDLPControl;
import com.solmetro.gd.state.ContainerState;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public final class Container {
    private static boolean locked = false;
    private static String policy = "{}";

    /** Locks the container, as the enterprise server does with a lock command. */
    public static synchronized void setLocked(boolean value) {
        locked = value;
    }

    static synchronized boolean isLocked() {
        return locked;
    }

    /**
     * The policy and configuration that the enterprise server sends, as JSON. A running data
     * leakage control is told the new screen-capture setting.
     */
    public static void setPolicy(String json) {
        synchronized (Container.class) {
            policy = json;
        }
        try {
            final Field instance = GDDLPControl.class.getDeclaredField("instance");
            instance.setAccessible(true);
            final Object control = instance.get(null);
            if (control != null) {
                call(control, "setScreenCaptureDisabledStatus", new Class<?>[] {boolean.class}, isScreenCaptureDisabled());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Data leakage protection ("copyPasteOn") disables screen capture too. */
    static boolean isScreenCaptureDisabled() {
        try {
            return new JSONObject(getPolicy()).optBoolean("copyPasteOn", false);
        } catch (JSONException e) {
            return false;
        }
    }

    static synchronized String getPolicy() {
        return policy;
    }

    /** Erases the container, as a wipe command from the enterprise server does. */
    public static void wipe() {
        delete(root());
        ContainerState.getInstance().setWiped(true);
    }

    /** Starts the runtime over: unlocked, unwiped, with an empty policy. */
    public static synchronized void reset() {
        locked = false;
        policy = "{}";
        ContainerState.getInstance().setWiped(false);
    }

    static Context context() {
        return AppContextManager.getInstance().getContext();
    }

    /** The container's files live under the application's files directory. */
    static File root() {
        final File root = new File(context().getFilesDir(), "gdcontainer");
        root.mkdirs();
        return root;
    }

    /** The runtime's own log, outside the container. */
    static File logFile() {
        return new File(context().getDir("gdndk", Context.MODE_PRIVATE), "gd.log");
    }

    static synchronized void appendLog(String line) {
        try (Writer writer = new FileWriter(logFile(), true)) {
            writer.write(line.endsWith("\n") ? line : line + "\n");
        } catch (IOException e) {
            android.util.Log.w("gdndk", "log not written: " + e);
        }
    }

    static String issueToken() {
        final byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void delete(File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Calls a Java method of the SDK, as native code does through JNI. */
    static void call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            final Method method = target.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads or writes a field of an SDK object, as native code does through JNI. */
    static Field field(Object target, String name) {
        try {
            final Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }
}
