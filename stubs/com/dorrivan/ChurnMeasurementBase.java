/*
 * Stand-in for the outside measurement library's churn measurement base (not served): it keeps
 * the measurement it is made with. Nothing in the application creates a churn measurement.
 */
package com.dorrivan;

public class ChurnMeasurementBase {
	protected final AppMeasurement appMeasurement;

	protected ChurnMeasurementBase(AppMeasurement measurement) {
		appMeasurement = measurement;
	}
}
