package com.solmetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.solmetro.gt.ndkproxy.icc.IccManagerService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Starts each test with fresh SDK singletons and plays Android's part for the ICC service. */
public final class SdkTestSupport {

    /** The SDK's singletons outlive a test in Robolectric's sandbox; each test gets new ones. */
    public static void resetSdk() {
        gdndk.Container.reset();
        for (String name : new String[] {"com.solmetro.gd.GDAndroid", "com.solmetro.gd.service.ui.UIStateManager",
                "com.solmetro.gd.ui.UiController", "com.solmetro.gd.context.AppContextManager",
                "com.solmetro.gd.ndkproxy.ApplicationService", "com.solmetro.gd.ui.ActivityTracker",
                "com.solmetro.gt.delegation.IccManagerFactory", "com.solmetro.gt.ndkproxy.icc.IccConnectionRegistry",
                "com.solmetro.gd.icc.activation.ActivationDelegateClient"}) {
            ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(SdkTestSupport.class.getClassLoader(), name),
                    "instance", null);
        }
        ReflectionHelpers.setStaticField(com.solmetro.gd.utils.GDInit.class, "application", null);
        ReflectionHelpers.setStaticField(com.solmetro.gt.delegate.IccControllerImpl.class, "authDelegationClient", null);
        ReflectionHelpers.setStaticField(com.solmetro.gt.delegate.IccControllerImpl.class, "authDelegationServer", null);
    }

    /** Starts IccManagerService and has bindService hand out its binder, as Android would. */
    public static void installIccService() {
        final Application app = RuntimeEnvironment.getApplication();
        final IccManagerService service = Robolectric.setupService(IccManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IccManagerService.class),
                service.onBind(new Intent(app, IccManagerService.class)));
    }

    /** Runs the main looper until the latch opens. */
    public static void await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 500 && latch.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            latch.await(10, TimeUnit.MILLISECONDS);
        }
        if (latch.getCount() > 0) {
            throw new AssertionError("timed out");
        }
    }

    /** The next activity start, made on the ICC service thread. */
    public static Intent nextStartedActivity() throws InterruptedException {
        final Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no activity started");
    }
}
