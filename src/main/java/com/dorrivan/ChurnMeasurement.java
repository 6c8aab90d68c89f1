/*
 * Subclass of ChurnMeasurementBase that passes its AppMeasurement to the parent and also keeps its
 * own reference.
 */
package com.dorrivan;

public class ChurnMeasurement extends ChurnMeasurementBase {
    private static String currentContextString = null;
    private AppMeasurement measurement = null;

    protected ChurnMeasurement(AppMeasurement measurement) {
        super(measurement);
        this.measurement = measurement;
    }
}
