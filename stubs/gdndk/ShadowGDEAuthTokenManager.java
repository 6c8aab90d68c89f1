/* Stand-in for the native GD runtime "gdndk": Robolectric shadow of the natives of GDEAuthTokenManager (see Container). */
package gdndk;

import com.solmetro.gd.ndkproxy.enterprise.GDEAuthTokenManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = GDEAuthTokenManager.class, isInAndroidSdk = false)
public class ShadowGDEAuthTokenManager {
    @RealObject
    private GDEAuthTokenManager realManager;

    /** The token server stand-in issues a fresh token unless the container is locked. */
    @Implementation
    protected void ndkGetAuthToken(int requestId, String serviceId, String challenge, String password) {
        if (Container.isLocked()) {
            Container.call(realManager, "onAuthTokenError", new Class<?>[] {int.class, int.class, String.class}, requestId,
                    403, "Application is locked");
        } else {
            Container.call(realManager, "onAuthToken", new Class<?>[] {int.class, String.class}, requestId,
                    Container.issueToken());
        }
    }
}
