/*
 * Checks how GDAndroid.activityInit reports container state under Robolectric, using an activity
 * that records each state callback as a word in a list. Each test clears the SDK singletons, sets
 * the Container's lock or policy, builds the activity so that onCreate calls activityInit, and
 * idles the main looper so queued callbacks run. The three tests cover an authorized start that
 * reaches both the activity and the application listener, a locked container that opens
 * GDInternalActivity showing "Locked", and a policy whose copy-paste setting reaches the config
 * and FLAG_SECURE, both cleared when the policy changes.
 */
package com.solmetro.gd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import com.solmetro.SdkTestSupport;
import com.solmetro.gd.ui.GDInternalActivity;

import gdndk.Container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GDAndroidTest {

    /** An application activity that starts GD as MainActivity does. */
    public static class ListeningActivity extends Activity implements GDStateListener {
        /**
         * Callback names in arrival order; the update callbacks add nothing, so only authorized,
         * locked and wiped entries can appear.
         */
        final List<String> events = new ArrayList<String>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // activityInit runs from onCreate, so building the activity with create() is what
            // starts GD for it.
            GDAndroid.getInstance().activityInit(this);
        }

        public void onAuthorized() { events.add("authorized"); }
        public void onLocked() { events.add("locked"); }
        public void onWiped() { events.add("wiped"); }
        public void onUpdateConfig(Map<String, Object> settings) { }
        public void onUpdatePolicy(Map<String, Object> settings) { }
        public void onUpdateServices() { }
    }

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
    }

    @Test
    public void activityInitAuthorizesTheActivityAndTheApplicationListener() {
        // Built with new rather than through Robolectric, so its onCreate never runs; it serves
        // only as the application-wide listener.
        final ListeningActivity appListener = new ListeningActivity();
        GDAndroid.getInstance().setGDStateListener(appListener);

        final ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class).create().get();
        // Runs the work queued on the main looper before the lists are read.
        shadowOf(Looper.getMainLooper()).idle();

        // Each listener receives exactly one authorized callback and nothing else.
        assertEquals(List.of("authorized"), activity.events);
        assertEquals(List.of("authorized"), appListener.events);
    }

    @Test
    public void lockedContainerOpensTheUnlockScreen() {
        // With the container locked, the activity receives locked instead of authorized, and the
        // SDK starts its own screen.
        Container.setLocked(true);

        final ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("locked"), activity.events);
        final Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GDInternalActivity.class.getName(), shown.getComponent().getClassName());
        // The started intent is used to build GDInternalActivity, so its views can be searched for
        // the "Locked" text.
        final GDInternalActivity screen = Robolectric.buildActivity(GDInternalActivity.class, shown).create().get();
        final List<CharSequence> texts = new ArrayList<CharSequence>();
        collectTexts(screen.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("Locked"));
    }

    @Test
    public void dataLeakagePolicyReachesConfigAndWindowAndFollowsUpdates() {
        Container.setPolicy("{\"copyPasteOn\":true}");

        final ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Boolean.TRUE, GDAndroid.getInstance().getApplicationConfig().get("copyPasteOn"));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // An empty policy object removes the copyPasteOn key and clears FLAG_SECURE once the
        // looper has run.
        Container.setPolicy("{}");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(null, GDAndroid.getInstance().getApplicationConfig().get("copyPasteOn"));
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Walks the view tree depth first and adds the text of every TextView; a view that is neither
     * a TextView nor a ViewGroup is skipped.
     */
    private static void collectTexts(android.view.View view, List<CharSequence> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            final android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
