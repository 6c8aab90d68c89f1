/* Stand-in for the native GD runtime "gdndk": Robolectric shadow of the natives of GTContainerCrypto (see Container). */
package gdndk;

import com.solmetro.gt.ndkproxy.icc.GTContainerCrypto;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = GTContainerCrypto.class, isInAndroidSdk = false)
public class ShadowGTContainerCrypto {
    @RealObject
    private GTContainerCrypto realCrypto;

    /** Makes an elliptic-curve P-521 key pair; the public key is X.509-encoded. */
    @Implementation
    protected void initWithP521() {
        try {
            final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp521r1"));
            final KeyPair pair = generator.generateKeyPair();
            Container.field(realCrypto, "_publicKey").set(realCrypto, pair.getPublic().getEncoded());
            Container.field(realCrypto, "_privateKey").set(realCrypto, pair.getPrivate().getEncoded());
        } catch (GeneralSecurityException | IllegalAccessException e) {
            throw new IllegalStateException("P-521 keys unavailable", e);
        }
    }
}
