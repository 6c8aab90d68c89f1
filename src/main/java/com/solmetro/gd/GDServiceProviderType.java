package com.solmetro.gd;

/**
 * Kind of a service provider. The ordinal is the type number passed to native code.
 */
public enum GDServiceProviderType {
    GDSERVICEPROVIDERAPPLICATION,
    GDSERVICEPROVIDERSERVER;
}
