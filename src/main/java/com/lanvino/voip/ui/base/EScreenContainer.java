package com.lanvino.voip.ui.base;

import com.solmetro.gd.R;

/** Places of the main layout a screen can be shown in. */
public enum EScreenContainer {
    NavigationScreen(R.id.flNavigationContainer),
    DetailsScreen(R.id.flDetailsContainer),
    /** Has no view of its own in the main layout. */
    OverlayScreen(-1);

    private final int mContainerResourceId;

    private EScreenContainer(int containerResourceId) {
        mContainerResourceId = containerResourceId;
    }

    /** @return id of the container view in the main layout, or -1 when it has none */
    public int getContainerResourceId() {
        return mContainerResourceId;
    }
}
