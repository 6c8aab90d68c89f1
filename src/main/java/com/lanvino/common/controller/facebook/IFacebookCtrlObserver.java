package com.lanvino.common.controller.facebook;

import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IFacebookCtrlObserver extends IRealCtrlObserver {
    /**
     * Notification sent when login or logout becomes known to controller. It is
     * triggered by user managing login state via {@link IFacebookCtrlActions#doLogin(android.app.Activity)}
     * and {@link IFacebookCtrlActions#doLogout()}.
     */
    void onFacebookLoginStateChanged();

    /**
     * Notification sent after the status request completes and statuses can be
     * retrieved and displayed.
     * Use {@link IFacebookCtrlActions#requestFriendsStatuses(String, int)} to request during login state.
     */
    void onFacebookFriendStatusesDelivered();
    
    /**
     * Called once per feed dialog outcome: SUCCESS when a post id comes back, CANCELLED without
     * one, CLOSED on the SDK cancel, ERROR otherwise.
     */
    void onFacebookPublishCompleted(FacebookController.FacebookPublishState state);
}
