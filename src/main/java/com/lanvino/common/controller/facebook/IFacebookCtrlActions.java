package com.lanvino.common.controller.facebook;

import android.app.Activity;
import android.content.Context;

import java.util.List;

/**
 * Actions on the Facebook feature. The FeatureFacebook setting gates login state: with it off,
 * isLoggedIn is false and status lookups return null, even without a logout.
 */
public interface IFacebookCtrlActions {

   /**
    * Indicates if Facebook application is installed or not.
    * @return true if facebook application is installed in the phone
    */
    public boolean isFacebookAppInstalled(Context context);

    /**
     * Indicates if we are currently logged in against the Facebook service. If true,
     * we can make authenticated requests to it.
     * @return true if user logged in facebook
     */
    public boolean isLoggedIn();

    /**
     * Method initiating login, causing the Facebook service to open a new screen. It is
     * used to authenticate the user
     */
    public void doLogin(Activity activity);

    /**
     * Method initiating logout and freeing Facebook tokens
     */
    public void doLogout();

    /**
     * Method initiating request for friend's Facebook status messages given his jidWithoutAddress.
     * When the request completes, a notification will be fired indicating that statuses can be retrieved and displayed.
     * @param contactId jidWithoutAddress of the friend in Facebook correlating with one of more Bria's contacts
     * @param num number of statuses to return, no more than 15
     */
    public void requestFriendsStatuses(String contactId, int num);
    
    /**
     * returns the statuses of contact ID by jid without address if previously requested by requestFriendsStatuses function
     * @param jidWithoutAddress friend's Facebook ID (must be requested first (cached table))
     * @return list of facebook statuses
     */
    public List<FacebookStatus> getFriendsStatuses(String jidWithoutAddress);
    
    /**
     * creates and publishes to a dialog box made by facebook sdk. at the end of the action observer functions are triggered with user action(success, cancel ...)
     * @param ac
     */
    public void createPublishDialog(Activity ac);
    
    /**
     * In FacebookController this frees cached friend pictures only. Status lists stored by
     * requestFriendsStatuses are kept until a later non-empty reply replaces them.
     */
    public void clearMemory();
}
