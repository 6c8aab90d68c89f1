package com.solmetro.gt.gfe.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * API for services registry - for use in services provider applications.
 * Enables your application to:
 * <ul>
 * <li> register and update services
 * <li> provide a friendly name for your application
 * <li> know what services other applications support
 * <li> remove services
 * <li> retrieve the Services Registry
 * </ul>
 */
public class GTServiceDiscovery {

    /**
     * Lists the applications that have at least one activity for the ICC command action. Each
     * package appears once, in the order its first activity is reported.
     */
    private static List<ApplicationInfo> queryIccApplications(Context context) {

        List<ResolveInfo> list;
        List<ApplicationInfo> apps = new ArrayList<ApplicationInfo>();
        Set<String> nameSet = new HashSet<String>();
        PackageManager packageManager = context.getPackageManager();
        Intent iccIntent = new Intent("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND");
        list = packageManager.queryIntentActivities(iccIntent, 0);

        // Create list of applications without duplicates
        for(ResolveInfo element : list) {

            final ApplicationInfo appInfo = element.activityInfo.applicationInfo;
            // Set.add returns false for a package already seen, so an app with several ICC
            // activities is listed once.
            if (nameSet.add(appInfo.packageName)) {
                apps.add(appInfo);
            }
        }

        return apps;
    }

    /**
     * Retrieves services registry.<br/>
     * Registry information is read from the registry storage of each ICC application. <br/>
     *
     * @param context Android context of calling application
     * @return List of registry entries.
     */
    public static List<ServicesRegistryEntry> getServicesRegistry(final Context context) throws ServicesRegistryException {

        // Any exception from any package aborts the whole read and is wrapped. A package that is
        // not accessible or has no registry file yields null and is skipped.
        try {
            final List<ServicesRegistryEntry> registryList = new ArrayList<ServicesRegistryEntry>();
            final List<ApplicationInfo> apps = queryIccApplications(context);

            for (ApplicationInfo appInfo: apps) {
                ServicesRegistryEntry registryEntry = ServicesRegistryStorage.readRegistryFromPackage(context, appInfo.packageName);
                if (registryEntry != null) {
                    registryList.add(registryEntry);
                }
            }
            return registryList;
        } catch (Exception e) {
            throw new ServicesRegistryException("Failed to read services registry.", e);
        }
    }

    /**
     * Registers application services to registry. <br/>
     *		Application address and services must be defined in registry entry.
     * @param context Android context of calling application
     * @param registry Input services registry entry
     */
    public static void registerServices(final Context context, ServicesRegistryEntry registry) throws ServicesRegistryException {

        // Declared outside the try so the failure message can name the package. If the entry is
        // rejected before the package is looked up, the message shows null.
        String currentPackage = null;

        try {
            if (registry == null) {
                throw new ServicesRegistryException("null ServicesRegistryEntry parameter");
            }

            // An entry must carry at least one service to be registered.
            final List<ServiceItem> services = registry.getServiceItems();
            if ( (services == null) || (services.size() == 0)) {
                throw new ServicesRegistryException("No services specified in ServicesRegistryEntry");
            }

            final String appAddress = registry.getAppAddress();
            if (appAddress == null) {
                throw new ServicesRegistryException("No appAddress specified for activity in ServicesRegistryEntry");
            }
            // Surrounding whitespace is ignored only for the checks below. The stored entry keeps
            // the address exactly as given.
            final String trimmedAppAddress = appAddress.trim();

            currentPackage = context.getPackageName();
            // Verify that this is a GD application
            boolean isGoodApp = false;
            // Only a package that exposes an ICC command activity may register, so the caller's
            // manifest must declare one.
            final List<ApplicationInfo> apps = queryIccApplications(context);
            for (ApplicationInfo appInfo: apps) {
                if (currentPackage.equals(appInfo.packageName)) {
                    isGoodApp = true;
                    break;
                }
            }
            if (!isGoodApp) {
                throw new ServicesRegistryException("Application " + currentPackage + " is not a GD application." +
                        " Please verify that your Android manifest  complies" +
                        " with GD requirements.");
            }

            // An address equal to the package name is accepted as it is. Any other address must
            // equal the fully qualified class name of one of this package's activities.
            if (! trimmedAppAddress.equals(currentPackage)) {
                // appAddress and currentPackage (current application package) are not the same.
                // Use currentPackage to check that appAddress is a valid activity for app
                final PackageInfo packageInfo = context.getPackageManager()
                                                       .getPackageInfo(currentPackage, PackageManager.GET_ACTIVITIES);
                // activities is null when the package declares none.
                final ActivityInfo[] activities = packageInfo.activities;
                if ((activities == null) || (activities.length == 0)) {
                    throw new ServicesRegistryException("No activites found for application " + currentPackage);
                }

                boolean validActivity = false;
                for (ActivityInfo activityElement: activities) {
                    if (trimmedAppAddress.equals(activityElement.name)) {
                        validActivity = true;
                        break;
                    }
                }
                if (!validActivity) {
                    throw new ServicesRegistryException("appAddress " + trimmedAppAddress + " is not a valid" +
                                                       " activity for application " + currentPackage);
                }
            }

            // Set application id and write to storage
            ServicesRegistryEntry clonedEntry = (ServicesRegistryEntry)registry.clone();
            // The app id always comes from the package name and overrides any id the caller set.
            // Setting it on the clone leaves the caller's entry unchanged.
            clonedEntry.setAppId(currentPackage);
            ServicesRegistryStorage.writeRegistry(context, clonedEntry);
        }
        catch (Exception e) {
            // Validation failures raised inside the try are wrapped again, so callers see them as
            // the cause.
            throw new ServicesRegistryException("Failed to register service for " + currentPackage, e);
        }
    }

    /**
     * Unregisters application service.<br/>
     *     Removes service from registry.
     *
     * @param context Android context of calling application
     * @param service Service to unregister
     * @return Returns <code>true</code>, if service existed, otherwise <code>false</code>
     */
    public static boolean unregisterService(final Context context, ServiceItem service) throws ServicesRegistryException {

        // Works only on this app's own registry file. A null service, no stored registry or an
        // unknown service returns false and writes nothing.
        boolean retValue = false;
        try {
            if (service != null) {
                final ServicesRegistryEntry registryEntry = ServicesRegistryStorage.readRegistry(context);
                if (registryEntry != null) {
                    if (registryEntry.removeServiceItem(service) ) {
                        // Write registry, only if it was actually updated
                        ServicesRegistryStorage.writeRegistry(context, registryEntry);
                        retValue = true;
                    }
                }
            }
        }
        catch (Exception e) {
            throw new ServicesRegistryException("Failed to update services registry.", e);
        }
        return retValue;
    }

    /**
     * Updates application name.<br/>
     *     Name obtained from here might differ from real application name.
     *
     * @param context Android context of calling application
     * @param appName Application name
     * @return Returns <code>true</code>, if name update succeeded, otherwise <code>false</code>
     */
    public static boolean updateAppName(final Context context, final String appName) throws ServicesRegistryException {

        // Returns false without writing if appName is null or nothing is registered yet. Otherwise
        // the file is rewritten, even if the name is unchanged.
        boolean retValue = false;
        try {
            if (appName != null) {
                final ServicesRegistryEntry registryEntry = ServicesRegistryStorage.readRegistry(context);
                if (registryEntry != null) {
                    registryEntry.updateAppName(appName);
                    ServicesRegistryStorage.writeRegistry(context, registryEntry);
                    retValue = true;
                }
            }
        }
        catch (Exception e) {
            throw new ServicesRegistryException("Failed to update application name.", e);
        }
        return retValue;
    }

    /**
     * Updates service for specified application.
     *
     * @param context Android context of calling application
     * @param service Service (must already exist)
     * @return Returns <code>true</code>, if service existed, otherwise <code>false</code>
     */
    public static boolean updateService(final Context context, ServiceItem service) throws ServicesRegistryException {

        // Matching is by service id only, so this can change the version of a registered service.
        // An unknown id leaves the file untouched.
        boolean retValue = false;
        try {
            if (service != null) {
                final ServicesRegistryEntry registryEntry = ServicesRegistryStorage.readRegistry(context);
                if (registryEntry != null) {
                    if (registryEntry.updateServiceItem(service) ) {
                        ServicesRegistryStorage.writeRegistry(context, registryEntry);
                        retValue = true;
                    }
                }
            }
        }
        catch (Exception e) {
            throw new ServicesRegistryException("Failed to update services registry.", e);
        }
        return retValue;
    }
}
