/*
 * Stand-in for the outside measurement library's measurement (not served): the object a churn
 * measurement is made with. Nothing in the application creates one or reads it.
 */
package com.dorrivan;

public class AppMeasurement {
}
