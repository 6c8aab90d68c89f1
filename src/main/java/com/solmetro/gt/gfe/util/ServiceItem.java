package com.solmetro.gt.gfe.util;

import java.io.Serializable;

/**
 * Service entry to be registered to services registry.
 */
public class ServiceItem implements Serializable, Cloneable {

    /**
     * Service identifier.
     */
    private String serviceId;
    /**
     * Version of service.
     */
    private String serviceVersion;

    /**
     * Part of the stored file format. Changing it makes registry files written earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID= 1L;

    /**
     * Default constructor.
     */
    public ServiceItem() {
        // Leaves both fields null. clone relies on this constructor and then fills them in.
        super();
    }

    /**
     * Convenience constructor.
     *
     * @param serviceId String containing service Id
     * @param serviceVersion String containing service version
     * @throws ServicesRegistryException Input is invalid
     */
    public ServiceItem(final String serviceId, final String serviceVersion) throws ServicesRegistryException {

        // Service Id is mandatory
        if (serviceId == null) {
            // Only the id is required. The version may be null.
            throw new ServicesRegistryException("Null input parameter");
        }

        this.serviceId = serviceId;
        this.serviceVersion = serviceVersion;
    }

    /**
     * @return object clone
     */
    @Override
    public Object clone() {

        ServiceItem retValue = new ServiceItem();
        retValue.serviceId = serviceId;
        retValue.serviceVersion = serviceVersion;
        return retValue;
    }

    /**
     * @return <code>true</code> if input object equals current object, otherwise <code>false</code>
     */
    @Override
    public boolean equals(Object obj) {
        boolean retValue = false;
        if (obj != null) {
            // Exact class comparison, so a subclass instance never equals a ServiceItem.
            if (getClass() == obj.getClass()) {
                // OK to cast
                ServiceItem rightSide = (ServiceItem)obj;

                // Null-safe: two null ids, or two null versions, count as equal.
                if (((serviceId == rightSide.serviceId) || (serviceId != null && serviceId.equals(rightSide.serviceId))) &&
                    ((serviceVersion == rightSide.serviceVersion) || (serviceVersion != null && serviceVersion.equals(rightSide.serviceVersion)))
                ) {
                    retValue = true;
                }
            }
        }
        return retValue;
    }

    /**
     * Returns service id.
     * @return String serviceId - the service unique identifier
     */
    public String getServiceId() {
        return serviceId;
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {

        int retValue;

        int hashServiceId= 0;

        if (serviceId != null) {
            hashServiceId= serviceId.hashCode();
        }

        // Uses the same two fields as equals, so equal items hash equally. Example: id "a" (hash
        // 97) and a null version give 89 * (267 + 97) + 0 = 32396.
        retValue= 267 + hashServiceId;

        int hashServiceVersion= 0;

        if (serviceVersion != null) {
            hashServiceVersion= serviceVersion.hashCode();
        }

        return 89 * retValue + hashServiceVersion;
    }

    /**
     * @return String containing representation of the object
     */
    @Override
    public String toString() {
        StringBuilder retValue = new StringBuilder("ServiceItem: ");
        retValue.append("serviceId=").append(serviceId)
                .append(", serviceVersion=").append(serviceVersion)
                ;

        return retValue.toString();
    }
}
