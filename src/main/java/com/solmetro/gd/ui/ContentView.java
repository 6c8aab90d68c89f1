package com.solmetro.gd.ui;

/**
 * The content shown by a content screen.
 */
public interface ContentView {
}
