package com.lanvino.common.customelements;

/**
 * Listener of the touches on an ObservableListView: finger down and up, the vertical distance
 * moved and a cancelled touch.
 */
public interface ScrollCallback {
    void onFingerDown();

    void onFingerUp();

    void onScrollChanged(float delta);

    void onCancel();
}
