package com.solmetro.gd.icc;

/**
 * Failure of a GD service call.
 */
public class GDServiceException extends Exception {

    public GDServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
