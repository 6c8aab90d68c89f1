package com.solmetro.gd;

import java.util.Vector;

/**
 * Details about a service exposed by a GD enabled application.
 */
public final class GDAppDetail {

	private String applicationId;
	private String applicationVersion;
	private String address;
	private String versionId;
	private String name;
	private GDServiceProviderType providerType;
	private Vector<GDAppServer> serverList;

	/**
	 * Leaves providerType and serverList null, so their getters return null for objects built
	 * here.
	 */
	public GDAppDetail(String applicationId, String applicationVersion, String address, String versionId, String name) {
		this.applicationId = applicationId;
		this.applicationVersion = applicationVersion;
		this.address = address;
		this.versionId = versionId;
		this.name = name;
	}

	public GDAppDetail(String applicationId, String applicationVersion, String address, String versionId, String name,
            int providerType, Object[] servers) {
		this.applicationId = applicationId;
		this.applicationVersion = applicationVersion;
		this.address = address;
		this.versionId = versionId;
		this.name = name;
		// 0 maps to an application provider; any other value, such as 1 or -1, maps to a server.
		this.providerType = (providerType == 0 ? GDServiceProviderType.GDSERVICEPROVIDERAPPLICATION : GDServiceProviderType.GDSERVICEPROVIDERSERVER);
		this.serverList = new Vector<GDAppServer>();
		// A null array yields an empty list, not null.
		if (servers != null) {
			for (int i=0; i<servers.length; i++) {
				// Each element must be a non-null GDAppServer, or this cast or the field reads
				// throw.
				GDAppServer s = (GDAppServer) servers[i];
				this.serverList.add(new GDAppServer(s.server, s.port, s.priority));
			}
		}
	}

	/**
     * @return  The address of the service as a string.
     */
	public final String getAddress() {
		return address;
	}

	/**
	 * @return The application id
	 */
	public final String getApplicationId() {
		return applicationId;
	}

	/**
	 * @return The application version
	 */
	public final String getApplicationVersion() {
		return applicationVersion;
	}

	/**
	 * @return The name of the service.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @return The service GDServiceProviderType. See {@link GDServiceProviderType}.
	 */
	public final GDServiceProviderType getProviderType() {
		return providerType;
	}

    /**
     * @return  A Vector containing copies of the servers of the service.
     */
	public final Vector<GDAppServer> getServerList() {
		// Returns the internal Vector itself; changes made through it change this object.
		return serverList;
	}

	/**
	 * @return The version id of the application.
	 */
	public final String getVersionId() {
		return versionId;
	}

}
