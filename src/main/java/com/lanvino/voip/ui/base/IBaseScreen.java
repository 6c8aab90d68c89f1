package com.lanvino.voip.ui.base;

public interface IBaseScreen {

    /** Lifecycle states of a screen, see BaseScreen. */
    public enum EScreenState {
        Unknown,
        Created,
        Started,
        Stopped,
        Destroyed
    }
}
