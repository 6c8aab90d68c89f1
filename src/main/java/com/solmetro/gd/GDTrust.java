package com.solmetro.gd;

/**
 * The trust object handed to a GDTrustListener.
 */
public final class GDTrust {
}
