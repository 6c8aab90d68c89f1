package sipstack;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Part of the native stand-in: Robolectric calls a shadow's @Resetter after each test only through
 * a ShadowProvider (which its annotation processor would generate). This one runs the resetters of
 * the stand-in's shadows; the shadows themselves are registered in robolectric.properties.
 */
public class StandInResets implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        ShadowSipMain_swigJNI.reset();
        ShadowTrieWrapper_swigJNI.reset();
        ShadowPhoneNumberParser_swigJNI.reset();
        ShadowLdapJni_swigJNI.reset();
        xmpp.ShadowXmppJni_swigJNI.reset();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
