/*
 * Checks that ApplicationService keeps the registry read by GTServiceDiscovery: an added service
 * appears under the app's package name, and removing it takes the item out. initGfeDiscovery is
 * called with the application before any add or remove. The second test renames the registry file
 * to its .bak name, as an interrupted write would leave it, and expects the following removal to
 * still succeed.
 */
package com.solmetro.gd.ndkproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solmetro.SdkTestSupport;
import com.solmetro.gt.gfe.util.GTServiceDiscovery;
import com.solmetro.gt.gfe.util.ServiceItem;
import com.solmetro.gt.gfe.util.ServicesRegistryEntry;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationServiceTest {

    @Before
    public void setUp() {
        SdkTestSupport.resetSdk();
    }

    @Test
    public void addedServiceIsDiscoveredAndRemoved() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ApplicationService services = ApplicationService.getInstance();
        services.initGfeDiscovery(app);
        // List.contains compares with ServiceItem.equals, so this item must have the same id and
        // version as the one added.
        final ServiceItem greeting = new ServiceItem("com.example.greeting", "1.0.0");

        assertTrue(services.addNewService("com.example.greeting", "1.0.0"));
        final List<ServicesRegistryEntry> registry = GTServiceDiscovery.getServicesRegistry(app);
        assertEquals(1, registry.size());
        assertEquals(app.getPackageName(), registry.get(0).getAppName());
        assertTrue(registry.get(0).getServiceItems().contains(greeting));

        assertTrue(services.removeService("com.example.greeting", "1.0.0"));
        // The app's registry entry remains after the removal; only the service item is gone from
        // it.
        assertFalse(GTServiceDiscovery.getServicesRegistry(app).get(0).getServiceItems().contains(greeting));
    }

    @Test
    public void backUpLeftByAnInterruptedWriteIsRestored() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ApplicationService services = ApplicationService.getInstance();
        services.initGfeDiscovery(app);
        assertTrue(services.addNewService("com.example.greeting", "1.0.0"));
        // A write cut off right after it kept the old file as the back-up.
        final File dir = new File(app.getFilesDir(), ".Dcontainer");
        // The registry is the file ServicesRegistry in the .Dcontainer folder of filesDir; after
        // the rename only ServicesRegistry.bak exists.
        assertTrue(new File(dir, "ServicesRegistry").renameTo(new File(dir, "ServicesRegistry.bak")));

        // The removal is expected to find the service added before the rename, which is now
        // present only in the back-up file.
        assertTrue(services.removeService("com.example.greeting", "1.0.0"));
    }
}
