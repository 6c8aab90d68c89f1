/*
 * Event kinds: authorization outcome, or remote settings, services or policy updates.
 */
package com.solmetro.gd;

/**
 * Type of a GDAppEvent.
 */
public enum GDAppEventType {
    GDAppEventAuthorized,
    GDAppEventNotAuthorized,
    GDAppEventRemoteSettingsUpdate,
    GDAppEventServicesUpdate,
    GDAppEventPolicyUpdate;
}
