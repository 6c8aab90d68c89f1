/*
 * Deprecated choice of dark gray, medium gray or white theme.
 */
package com.solmetro.gd;

/**
 * Available color themes.
 */

@Deprecated
public enum GDUIColorTheme
{
    GDUIDarkGrayTheme,

    GDUIMediumGrayTheme,

    GDUIWhiteTheme;
}
