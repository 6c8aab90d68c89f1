/* Stand-in for the native GD runtime "gdndk": Robolectric shadow of the natives of GDDLPControl (see Container). */
package gdndk;

import com.solmetro.gd.ndkproxy.GDDLPControl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = GDDLPControl.class, isInAndroidSdk = false)
public class ShadowGDDLPControl {
    @RealObject
    private GDDLPControl realControl;

    /** Reports the data leakage policy's screen-capture setting. */
    @Implementation
    protected void ndkInit() {
        Container.call(realControl, "setScreenCaptureDisabledStatus", new Class<?>[] {boolean.class},
                Container.isScreenCaptureDisabled());
    }
}
