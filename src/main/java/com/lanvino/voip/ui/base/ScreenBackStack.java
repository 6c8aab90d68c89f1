package com.lanvino.voip.ui.base;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;

import java.util.ArrayList;

/** Keys of the screens left within one screen group, newest on top. */
public class ScreenBackStack {
    private ArrayList<ScreenKey> mKeys = new ArrayList<ScreenKey>();

    public void push(ScreenKey screenKey) {
        mKeys.add(screenKey);
    }

    /** @return the newest key, or null when the stack is empty */
    public ScreenKey pop() {
        return mKeys.isEmpty() ? null : mKeys.remove(mKeys.size() - 1);
    }

    public void clear() {
        mKeys.clear();
    }
}
