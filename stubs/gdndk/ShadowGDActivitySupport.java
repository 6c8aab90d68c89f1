/* Stand-in for the native GD runtime "gdndk": Robolectric shadow of the natives of GDActivitySupport (see Container). */
package gdndk;

import com.solmetro.gd.ndkproxy.GDActivitySupport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GDActivitySupport.class, isInAndroidSdk = false)
public class ShadowGDActivitySupport {

    @Implementation
    protected static boolean isLocked() {
        return Container.isLocked();
    }
}
