/* Stand-in for the native GD runtime "gdndk": Robolectric shadow of the natives of ApplicationPolicy (see Container). */
package gdndk;

import com.solmetro.gd.ndkproxy.ApplicationPolicy;

import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ApplicationPolicy.class, isInAndroidSdk = false)
public class ShadowApplicationPolicy {

    @Implementation
    protected byte[] getAppPolicyString() {
        return Container.getPolicy().getBytes(StandardCharsets.UTF_8);
    }
}
