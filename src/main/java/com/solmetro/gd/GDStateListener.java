package com.solmetro.gd;

import java.util.Map;

/**
 * Receives notifications for events in Good Dynamics related to authorization, locking, wiping, and policy,
 * configuration and services updates.
  */
public interface GDStateListener {

	/**
	 * Notifies the GD application when it has been authorized.
	 */
	public void onAuthorized();

	/**
	 * Notifies the GD application when it has been locked.
	 */
	public void onLocked();

	/**
	 * Notifies the GD application when it has been wiped.
	 */
	public void onWiped();

	/**
	 * Notifies this GD application when its configuration values have been updated.
     *
     * @param   settings    A Map containing the settings.
	 */
	public void onUpdateConfig(Map<String, Object> settings);

	/**
	 * Notifies this GD application when its security policy has been updated.
     *
     * @param   settings   A Map containing the policy settings.
	 */
	public void onUpdatePolicy(Map<String, Object> settings);

	/**
	 * Notifies this GD application when the list of services has been updated.
	 */
	public void onUpdateServices();
}
