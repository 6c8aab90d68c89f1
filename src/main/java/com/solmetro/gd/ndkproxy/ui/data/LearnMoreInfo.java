package com.solmetro.gd.ndkproxy.ui.data;

/**
 * Content of a learn-more screen.
 */
public final class LearnMoreInfo {
}
