package com.lanvino.common.observers;

/**
 * Observer of VideoManager's video streams.
 */
public interface IVideoStateObserver {
}
