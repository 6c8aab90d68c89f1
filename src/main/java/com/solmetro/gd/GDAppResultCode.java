package com.solmetro.gd;

/**
 * Result code of a GDAppEvent. No codes are raised in this build.
 */
public enum GDAppResultCode {
}
