/*
 * Keeps this application's entry in the shared service registry and answers which applications or
 * servers provide a given service. initGfeDiscovery must run first: it stores the Context that
 * every registry and package lookup uses, and it hands this instance to native code.
 * refreshServiceList reads the registry and, through ensureEntryForThisApplication, fills
 * localName, localVersion, localAddress and localEntry. addNewService, removeService and
 * setLocalName then change the registry using those fields. getApplicationDetailsForService asks
 * native code for providers and replaces GFE entries with the installed GFE package's details. For
 * application providers it keeps only those whose package is installed.
 */
package com.solmetro.gd.ndkproxy;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.solmetro.gd.GDAppDetail;
import com.solmetro.gd.GDAppServer;
import com.solmetro.gd.GDServiceProviderType;
import com.solmetro.gd.error.GDNotAuthorizedError;
import com.solmetro.gd.utils.GDInit;
import com.solmetro.gt.gfe.util.GTServiceDiscovery;
import com.solmetro.gt.gfe.util.GfePackage;
import com.solmetro.gt.gfe.util.GfePackageFinder;
import com.solmetro.gt.gfe.util.ServiceItem;
import com.solmetro.gt.gfe.util.ServicesRegistryEntry;
import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.List;
import java.util.Vector;

/**
 * Supports Application Service.
 */
public class ApplicationService
{
	static {
		GDInit.initialize();
	}
    /**
     * Single shared instance, created lazily by getInstance; all the state below belongs to it.
     */
    private static ApplicationService instance = null;
    /**
     * Set only by initGfeDiscovery; registry calls and package lookups need it to be non-null.
     */
    Context context = null;
    /**
     * Name under which this app is registered; set by setLocalName or, when still null, defaulted
     * to the package name during a refresh.
     */
    String localName = null;
    String localVersion = null;
    /**
     * Either the class name of this package's activity that handles the ICC command intent, or the
     * package name when no such activity is found.
     */
    String localAddress = null;
    /**
     * This app's registry entry, taken from the registry when one with localName exists, otherwise
     * created locally; addNewService needs it non-null.
     */
    ServicesRegistryEntry localEntry = null;

    private ApplicationService() {}

    private native void _initGfeDiscovery(Object obj);

    private native void _gfeChanged();

    /**
     * Returns an array whose elements the caller casts to GDAppDetail; type is the ordinal of a
     * GDServiceProviderType.
     */
    private native Object[] _getApplicationDetailsForService(String name, String version, int type); 

    private static ServiceItem createServiceItem(String name, String version)
    {
        ServiceItem ret = null;
        // Any Throwable from the constructor is logged and turned into a null result, which
        // removeService treats as failure.
        try
        {
            ret = new ServiceItem(name,version);
        }
        catch(Throwable e)
        {
            GTLog.logMessage(12,"Application Service", "createServiceItem: " + e.getMessage() + "\n");
        }
        return ret;
    }

    /**
     * Requires context to be set; a failed package info lookup throws, and refreshServiceList
     * turns that into a false result.
     */
    private synchronized void ensureEntryForThisApplication(List<ServicesRegistryEntry> entries) throws Exception
    {
    	GTLog.logMessage(14,"Application Service", "ensureEntryForThisApplication " + this.localName + "\n");
        GTLog.logMessage(16,"Application Service", "ensureEntryForThisApplication localName = " + localName + "\n");
    	Context appcontext = context.getApplicationContext();
        // the package name is the default name of this application
    	PackageItemInfo ai = appcontext.getApplicationInfo();
        String strPkgName = ai.packageName;

        // A name already given through setLocalName is kept; only a missing name falls back to the
        // package name.
        if(this.localName == null)
        {
        	this.localName = strPkgName;
        }

        PackageManager packageManager = appcontext.getPackageManager();
        localVersion = packageManager.getPackageInfo(strPkgName, 0).versionName;

    	List<ResolveInfo> activities = packageManager.queryIntentActivities(
    			new Intent("com.solmetro.gd.intent.action.ACTION_ICC_COMMAND"), 0);

    	for(ResolveInfo ri : activities)
    	{
    		// Accepts only an activity that belongs to this package and whose class name contains
    		// the package name, e.g. package a.b with activity a.b.X; the first match wins.
    		if(ri.activityInfo.applicationInfo.packageName.equals(strPkgName) && ri.activityInfo.name.indexOf(strPkgName) != -1)
    		{
    			this.localAddress = ri.activityInfo.name;
    	        GTLog.logMessage(14,"Application Service", "Activity Name US is " + this.localAddress +  "\n");
    			break;
    		}
    	}

        // localAddress keeps any earlier value, so the package name is used only when no address
        // was ever found.
        if(this.localAddress == null)
        {
            this.localAddress = ai.packageName;
        }

        GTLog.logMessage(16,"Application Service", "pkg name name: " + localName + "\n");
        GTLog.logMessage(16,"Application Service", "pkg version: " + localVersion + "\n");

        // The loop does not stop on a match, so if several entries share localName the last one
        // becomes localEntry, replacing any entry held before.
        for ( ServicesRegistryEntry r : entries )
        {        	
        	GTLog.logMessage(14,"Application Service", "found pkg: " + r.getAppName() + "\n");
            if ( this.localName.equals(r.getAppName()) )
            {
            	GTLog.logMessage(14,"Application Service", "found this pkg\n");
                this.localEntry = r;
            }
        }

        // A newly created entry is not registered here; addNewService registers it when it first
        // adds a service.
        if ( this.localEntry == null )
        {
            GTLog.logMessage(16,"Application Service", "NOT found entry for this pkg so create. localName = " + this.localName + " localVersion = " + this.localVersion + " localAddress = " + this.localAddress  + "\n");
            this.localEntry = new ServicesRegistryEntry(this.localName,this.localVersion,this.localAddress);
        }
    }

    /**
     * Only NameNotFoundException counts as not installed; the fetched package info itself is
     * discarded.
     */
    private boolean isPackageInstalled(final String packagename)
    {
        boolean toReturn = true;
        PackageManager mgr = context.getPackageManager();
        try
        {
            mgr.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            toReturn = false;
        }

        return toReturn;
    }

    public static synchronized ApplicationService getInstance()
    {
        if(instance == null)
        {
            instance = new ApplicationService();
        }

        return instance;
    }

    /**
     * Adds a new service to the service discovery list.
     * @param name Service name to add.
     * @param version Service version to add.
     * @return <code>true</code> if service has been added, <code>false</code>
     *   otherwise.
     */
    public boolean addNewService(String name, String version)
    {
        GTLog.logMessage(14,"Application Service", "addNewService\n");
        GTLog.logMessage(16,"Application Service", "service name: " + name + "\n");
        GTLog.logMessage(16,"Application Service", "service version: " + version + "\n");

        boolean retval = true;

        // Short-circuit: the registry is read only when no local entry exists yet, and a failed
        // read means there is no entry to add the service to.
        if (this.localEntry == null && !refreshServiceList())
        {
            GTLog.logMessage(12,"Application Service", "localEntry not set\n");
            retval = false;
        }
        else
        {
            ServiceItem service = createServiceItem(name,version);
            if (service != null)
            {
                retval = false;
                try
                {
                    GTLog.logMessage(14,"Application Service", "addNewService try to update\n");
                    // Updating first covers a service already in the registry; a false result or
                    // any Throwable falls through to adding it.
                    retval = GTServiceDiscovery.updateService(context,service);
                }
                catch (Throwable e)
                {
                    retval = false;
                }
                if (!retval)
                {
                    GTLog.logMessage(14,"Application Service", "addNewService couldn't update as no entry so try to add\n");
                    // The item is added to localEntry before registering, so it stays in the local
                    // entry even if registerServices throws.
                    this.localEntry.addServiceItem(service);

                    try
                    {
                        // Registers the whole local entry, including every service item added to
                        // it so far.
                        GTServiceDiscovery.registerServices(context, this.localEntry);
                        retval = true;
                    }
                    catch(Throwable e)
                    {
                        retval = false;
                        GTLog.logMessage(12,"Application Service", "registerServices failed to add service" + e.getMessage() + "\n");
                    }
                }
            }
        }
        return retval;
    }

	/**
     * Gets a collection of GDAppDetail objects for applications that
     * provide the service requested.
     * @param serviceid Service identifier to find providers.
     * @param version Service version to find registered applications for.
     * @return A collection of GDAppDetail objects describing the applications
     *   providing the service; empty if none were found.
     */
	public Vector<GDAppDetail> getApplicationDetailsForService(String serviceid,
    		String version) throws GDNotAuthorizedError {
	    // Delegates with the application provider type, so results are filtered to installed
	    // packages.
	    return getApplicationDetailsForService(serviceid, version, GDServiceProviderType.GDSERVICEPROVIDERAPPLICATION);
    }
     
    @SuppressLint("DefaultLocale")
	public Vector<GDAppDetail> getApplicationDetailsForService(String serviceid,
    		String version, GDServiceProviderType serviceProviderType) throws GDNotAuthorizedError {
        GTLog.logMessage(14,"Application Service", "getApplicationDetailsForService ServiceProviderType=" + serviceProviderType+"\n");

        Vector<GDAppDetail> ret = new Vector<GDAppDetail>();

        int type;
        
        // Any provider type other than application, including null, is sent to native code as the
        // server ordinal.
        if (serviceProviderType == GDServiceProviderType.GDSERVICEPROVIDERAPPLICATION) {
        	type = GDServiceProviderType.GDSERVICEPROVIDERAPPLICATION.ordinal();
        } else {
        	type = GDServiceProviderType.GDSERVICEPROVIDERSERVER.ordinal();
        }
        
        
        // A null result leaves the returned vector empty.
        Object [] o = this._getApplicationDetailsForService(serviceid, version, type); 

        if (o!= null) {
            for (int i =0; i< o.length; i++)
            {
                GDAppDetail appDetail = (GDAppDetail) o[i];
                // An entry with the GFE application id is rebuilt from the GFE package found on
                // this device, keeping the native entry's name and application version; server
                // entries also keep their provider type and server list. If no GFE package is
                // found, the native entry is used as is.
                if("com.solmetro.gd.gfe".equals(appDetail.getApplicationId()))
                {
                    GfePackage gfe = this.getGfeNameAndVersion();
                    if ( gfe != null )
                    {
                        String name = appDetail.getName();
                        String appVersion = appDetail.getApplicationVersion();
                       
                        if (type == GDServiceProviderType.GDSERVICEPROVIDERAPPLICATION.ordinal()) {
                        	appDetail = new GDAppDetail(gfe.getPackageName(), appVersion, gfe.getIccReceivingActivityName(), gfe.getVersion(), name);
                        } else {
                        	GDServiceProviderType providerType = appDetail.getProviderType();
                        	Vector<GDAppServer> serverList = appDetail.getServerList();
                        	appDetail = new GDAppDetail(gfe.getPackageName(), appVersion, gfe.getIccReceivingActivityName(), gfe.getVersion(), name, providerType.ordinal(), serverList.toArray());
                        }
                    }
                }

                String address = appDetail.getAddress();

                if (type == GDServiceProviderType.GDSERVICEPROVIDERAPPLICATION.ordinal()) {

	                // Application providers are kept only when the address is an installed package
	                // name or an ICC receiving activity inside one.
	                if (isPackageInstalled(address)) {
	                    ret.add(appDetail);
	                } else {
	                    // check for ICC activity
	                    int pos = address.lastIndexOf(".");
	
	                    // pos > 0 skips addresses with no dot or only a leading dot. E.g.
	                    // x.y.IccReceivingActivity: the suffix .IccReceivingActivity matches
	                    // case-insensitively, so package x.y is checked.
	                    if (pos > 0) {
	                        if (".iccreceivingactivity".equals(address.substring(pos, address.length()).toLowerCase()))
	                        {
	                            String pkg = address.substring(0, pos);
	
	                            if (isPackageInstalled(pkg))
	                            {
	                                ret.add(appDetail);
	                            }
	                        }
	                    }
	                }
                }

                // Server providers are added without any installation check.
                if (type == GDServiceProviderType.GDSERVICEPROVIDERSERVER.ordinal()) {
                	ret.add(appDetail);
                }

            }

        }

        return ret;
    }
     
     /**
     * Finds the GFE package.
     * @return GfePackage, or <code>null</code> if no context has been set.
     */
    public GfePackage getGfeNameAndVersion()
    {
        GTLog.logMessage(14, "Application Service", "getGfeNameAndVersion\n");
        GfePackage pkg = null;
        // Without a context no lookup is attempted and null is returned.
        if ( this.context != null )
        {
            pkg = GfePackageFinder.findGfePackage(context);
        }

        return pkg;
    }

    public void gfeChanged()
    {
        GTLog.logMessage(14,"Application Service", "gfeChanged\n");
        // inform native code that GFE ( or pkg name) has changed
        this._gfeChanged();
    }

    /**
     * Stores the current Context, which is needed to gain access to app resources.
     * @param context Application context.
     */
    public void initGfeDiscovery(Context context)
    {
        GTLog.logMessage(14,"Application Service", "initGfeDiscovery\n");
        this.context = context;
        // The context is stored first so that it is already set when native code receives this
        // instance.
        _initGfeDiscovery(this);
    }

    /**
     * Refresh the cached list of services from the GFE
     * @return <code>true</code> if list was successfully retrieved,
     *   <code>false</code> otherwise.
     */
    public boolean refreshServiceList()
    {
        GTLog.logMessage(14,"Application Service", "refreshServiceList\n");
        boolean retval = true;

        try
        {
            // Any Throwable from reading the registry or from ensureEntryForThisApplication is
            // caught, logged and reported as false; the entries are only logged afterwards.
            List<ServicesRegistryEntry> entries = GTServiceDiscovery.getServicesRegistry(context);
            ensureEntryForThisApplication(entries);
            for (ServicesRegistryEntry entry : entries)
            {
            	GTLog.logMessage(16,"Application Service", "refreshServiceList service =" + entry.toString() + "\n");
            }
        }
        catch(Throwable e)
        {
            GTLog.logMessage(12,"Application Service", "refreshServiceList FAIL:" + e.getMessage() + "\n");
            retval = false;
        }
        if (retval)
        {
            GTLog.logMessage(14,"Application Service", "refreshServiceList SUCCESS\n");
        }
        return retval;
    }

    /**
     * Removes a service from the service discovery list.
     * @param name Service name to remove.
     * @param version Service version to remove.
     * @return <code>true</code> if service has been removed, <code>false</code>
     *   otherwise.
     */
    public boolean removeService(String name, String version)
    {
        GTLog.logMessage(14,"Application Service", "removeService\n");
        boolean retval = false;
        // Returns false when the item cannot be created, when unregisterService throws, or when it
        // returns false; localEntry is not changed here.
        ServiceItem service = createServiceItem(name,version);
        if (service != null)
        {
            try
            {
                retval = GTServiceDiscovery.unregisterService(context, service);

            }
            catch (Throwable e)
            {
                retval = false;
                GTLog.logMessage(12,"Application Service", "failed to remove service: " + e.getMessage() + "\n");
            }
        }
        if (!retval)
        {
            GTLog.logMessage(12,"Application Service", "failed to remove service\n");
        }
        return retval;
    }

    /**
     * Sets the identifier to be used for GfeDiscovery.
     * @param name Local application name
     * @return Always <code>true</code>.
     */
    public boolean setLocalName(String name)
    {
        boolean retval = true;
        GTLog.logMessage(14,"Application Service", "setLocalName name = " +name + " current stored name = " + this.localName + "\n");
        // A null, empty or unchanged name is ignored, yet the method still returns true.
        if (name != null && !name.equals(this.localName) && name.length() > 0)
        {
            this.localName = name;

            // Without a local entry the name is only stored and picked up on the next refresh;
            // with one, both the local entry and the registry are renamed, and a registry failure
            // is only logged.
            if (this.localEntry != null)
            {
                GTLog.logMessage(14,"Application Service", "setLocalName updating LocalDiscovery stored name\n");

                this.localEntry.updateAppName(this.localName);

                try
                {
                    GTServiceDiscovery.updateAppName(context, this.localName);
                }
                catch(Throwable e)
                {
                    GTLog.logMessage(12,"Application Service", "registerServices failed to update service" + e.getMessage() + "\n");
                }
            }
        }
        return retval;
    }
}
