/*
 * Registers the single validator that judges incoming authentication data.
 */
package com.solmetro.gt.delegation;

public interface AuthServer {

	void setValidator( AuthValidator authValidator ) throws GeneralServicesException;

}
