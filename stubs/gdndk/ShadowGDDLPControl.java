/* Stand-in for the native GD runtime "gdndk": Robolectric shadow of the natives of GDDLPControl (see Container). */
package gdndk;

import com.solmetro.gd.ndkproxy.GDDLPControl;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = GDDLPControl.class, isInAndroidSdk = false)
public class ShadowGDDLPControl {
    @RealObject
    private GDDLPControl realControl;

    /**
     * Reports the data leakage policy: with "copyPasteOn" set, screen capture is disabled too.
     */
    @Implementation
    protected void ndkInit() {
        boolean disabled;
        try {
            disabled = new JSONObject(Container.getPolicy()).optBoolean("copyPasteOn", false);
        } catch (JSONException e) {
            disabled = false;
        }
        Container.call(realControl, "setScreenCaptureDisabledStatus", new Class<?>[] {boolean.class}, disabled);
    }
}
