/* Stand-in for the native GD runtime "gdndk": Robolectric shadow of the natives of GTInit (see Container). */
package gdndk;

import com.solmetro.gt.ndkproxy.GTInit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GTInit.class, isInAndroidSdk = false)
public class ShadowGTInit {

    /** The stand-in's crypto needs no set-up. */
    @Implementation
    protected static void initGTCrypto() {
    }
}
