package com.solmetro.gt.gfe.util;

/**
 * Failure to read, validate or write the services registry.
 */
public class ServicesRegistryException extends Exception {

    public ServicesRegistryException(String message) {
        super(message);
    }

    public ServicesRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
