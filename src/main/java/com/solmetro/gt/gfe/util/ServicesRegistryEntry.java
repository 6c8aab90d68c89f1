package com.solmetro.gt.gfe.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registry entry provided as part of calling *registerServices*.
 * It contains data on the current application and on services registered by the application.
 */
public class ServicesRegistryEntry implements Serializable, Cloneable {

    /**
     * Version of the application
     */
    private final String appVersion;
    /**
     * Application ID for current application
     * Set upon registration
     */
    private String appId;
    /**
     * Name of application
     */
    private String appName;
    /**
     * The application's entry point (as tied to a specific UI Activity)
     */
    private final String appAddress;
    /**
     * List of services currently registered by application
     */
    private List<ServiceItem> serviceItems;

    /**
     * Part of the stored file format. Changing it makes registry files written earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID= 1L;

    /**
     * Creates a new ServicesRegistryEntry object. <br/>
     *
     * @param appName String containing application name
     * @param appVersion String containing application version
     * @param appAddress String containing the name of the application Activity class
     */
    public ServicesRegistryEntry(final String appName, final String appVersion, final String appAddress) {

        // No argument is checked here. registerServices rejects a null address and an empty
        // service list.
        this.appName = appName;
        this.appVersion = appVersion;
        this.appAddress = appAddress;
        this.serviceItems = new ArrayList<ServiceItem>();
    }

    /**
     * Adds a new service to the registry entry.
     *
     * @param serviceItem Input service item
     */
    public synchronized void addServiceItem(ServiceItem serviceItem) {
        // Null items are ignored. An item equal in both id and version to one already present is
        // not added again, but the same id with another version is added as a separate item.
        if (serviceItem != null) {
            // The other methods treat a null list as empty, and this one recreates it.
            if (this.serviceItems == null) {
                this.serviceItems = new ArrayList<ServiceItem>();
            }
            if (this.serviceItems.contains(serviceItem) == false) {
                this.serviceItems.add(serviceItem);
            }
        }
    }

    /**
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() {

        // Deep copy: the list and its items are new objects, so changing the clone's services does
        // not affect this entry.
        ServicesRegistryEntry retValue = new ServicesRegistryEntry(this.appName, this.appVersion, this.appAddress);
        retValue.appId = this.appId;

        if (this.serviceItems != null) {
            List<ServiceItem> clonedItemsList = new ArrayList<ServiceItem>();
            for (ServiceItem item : this.serviceItems) {
               clonedItemsList.add((ServiceItem)item.clone());
            }
            retValue.serviceItems = clonedItemsList;
        }

        return retValue;
    }

    /**
     * Returns entry point address.
     * @return application's entry point address.
     */
    public String getAppAddress() {
        return appAddress;
    }

    /**
     * returns application name.
     * @return application name
     */
    public String getAppName() {
        return appName;
    }

    /**
     * Returns list of service items for application
     *
     * @return list of service items (cannot be updated)
     */
    public synchronized List<ServiceItem> getServiceItems() {
        // Ensure that serviceItems is never null.
        if (serviceItems == null) {
            serviceItems = new ArrayList<ServiceItem>();
        }

        // The view reflects later changes to this entry but cannot be modified. Callers change
        // services through the add, remove and update methods.
        return Collections.unmodifiableList(serviceItems);
    }

    /**
     * Removes a service item from the entry.
     *
     * @param service Service item to remove
     * @return boolean value (true - item removed, false - no such item)
     */
    public synchronized boolean removeServiceItem(ServiceItem service) {
        boolean retValue = false;

        if (this.serviceItems != null && service != null) {
            // List.remove uses ServiceItem.equals, so both the id and the version must match.
            retValue = this.serviceItems.remove(service);
        }

        return retValue;
    }

    /**
     * Sets the application Id.
     *
     * @param appId String containing application Id
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * @return String containing object description
     */
    @Override
    public String toString() {
        StringBuilder retValue = new StringBuilder("ServicesRegistryEntry: ");
        retValue.append("appId=").append(appId)
                .append(", appVersion=").append(appVersion)
                .append(", appName=").append(appName)
                .append(", appAddress=").append(appAddress)
                .append(", serviceItems=").append(serviceItems);

        return retValue.toString();
    }

    /**
     * Updates registry entry with new application name.
     *
     * @param appName String containing new appName property value
     */
    public void updateAppName(String appName) {

        this.appName = appName;
    }

    /*
     *  Updates service item.
     *
     * @param serviceItem ServiceItem to update
     * @return boolean value (true - item updated, false - item not updated as it did not exist)
     */
    public synchronized boolean updateServiceItem(ServiceItem serviceItem) {
        boolean retValue = false;

        if (this.serviceItems != null && serviceItem != null) {
            // Replaces only the first item with the same id, whatever its version. The new item's
            // id must not be null.
            String theId = serviceItem.getServiceId();
            for (int i = 0; i< this.serviceItems.size() ; i++) {
                if (theId.equals(this.serviceItems.get(i).getServiceId()) ) {
                    // Found old element and replace it with new one.
                    this.serviceItems.set(i, serviceItem);
                    retValue = true;
                    break;
                }
            }
        }
        return retValue;
    }
}
