/*
 * Checks that GDUtility issues an auth token while the container is unlocked and reports failure
 * once it is locked. Both outcomes go, in call order, into one shared results list through a
 * single callback.
 */
package com.solmetro.gd.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solmetro.SdkTestSupport;

import gdndk.Container;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GDUtilityTest {
    /**
     * Each outcome is stored as a short string, so the test can compare the order and content of
     * both.
     */
    private final List<String> results = new ArrayList<String>();
    private final GDAuthTokenCallback callback = new GDAuthTokenCallback() {
        public void onGDAuthTokenSuccess(String token) {
            results.add("token " + token);
        }

        public void onGDAuthTokenFailure(int errorCode, String errorMessage) {
            results.add("failure " + errorCode);
        }
    };

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
    }

    @Test
    public void authTokenIsIssuedToAnUnlockedApplicationOnly() {
        // The assertions follow with no wait, so the test relies on each callback having run
        // before getGDAuthToken returns.
        new GDUtility().getGDAuthToken("com.example.greeting", "challenge", callback);
        Container.setLocked(true);
        new GDUtility().getGDAuthToken("com.example.greeting", "challenge", callback);

        assertEquals(2, results.size());
        // Only the token's shape is checked: exactly 32 letters, digits, underscores or hyphens;
        // the message argument shows the actual value on failure.
        assertTrue(results.get(0), results.get(0).matches("token [A-Za-z0-9_-]{32}"));
        assertEquals("failure 403", results.get(1));
    }
}
