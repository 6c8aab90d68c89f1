package com.lanvino.voip.ui.base;

/**
 * How the overlay screen is aligned to the control named by its resource id (ScreenManager keeps
 * both in its saved state). No screen in the application sets an alignment.
 */
public enum EAlignType {
}
