/* Stand-in for the native GD runtime "gdndk": Robolectric shadow of the natives of ApplicationService (see Container). */
package gdndk;

import android.content.Context;

import com.solmetro.gd.GDAppDetail;
import com.solmetro.gd.GDServiceProviderType;
import com.solmetro.gd.ndkproxy.ApplicationService;
import com.solmetro.gt.gfe.util.GTServiceDiscovery;
import com.solmetro.gt.gfe.util.ServiceItem;
import com.solmetro.gt.gfe.util.ServicesRegistryEntry;
import com.solmetro.gt.gfe.util.ServicesRegistryException;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = ApplicationService.class, isInAndroidSdk = false)
public class ShadowApplicationService {
    @RealObject
    private ApplicationService realService;

    /** Discovery starts with a refresh of the service list. */
    @Implementation
    protected void _initGfeDiscovery(Object peer) {
        ((ApplicationService) peer).refreshServiceList();
    }

    @Implementation
    protected void _gfeChanged() {
        realService.refreshServiceList();
    }

    /**
     * The applications whose registry entry offers the service in that version. Server providers
     * come from the enterprise directory, which is not part of this build, so there are none.
     */
    @Implementation
    protected Object[] _getApplicationDetailsForService(String name, String version, int type)
            throws ServicesRegistryException, IllegalAccessException {
        final List<GDAppDetail> details = new ArrayList<GDAppDetail>();
        if (type == GDServiceProviderType.GDSERVICEPROVIDERAPPLICATION.ordinal()) {
            final Context context = (Context) Container.field(realService, "context").get(realService);
            final ServiceItem wanted = new ServiceItem(name, version);
            for (ServicesRegistryEntry entry : GTServiceDiscovery.getServicesRegistry(context)) {
                if (entry.getServiceItems().contains(wanted)) {
                    details.add(new GDAppDetail((String) Container.field(entry, "appId").get(entry),
                            (String) Container.field(entry, "appVersion").get(entry), entry.getAppAddress(), version,
                            entry.getAppName(), type, null));
                }
            }
        }
        return details.toArray();
    }
}
