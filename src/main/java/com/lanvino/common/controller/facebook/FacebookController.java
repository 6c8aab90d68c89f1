/*
 * Wraps a Facebook SDK session: doLogin opens a read session, doLogout closes it and clears its
 * tokens, and login changes are passed to observers through notifyObserver. The user counts as
 * logged in only when the FeatureFacebook setting is on and the held session is open, and the
 * query methods check that first. Friend statuses are fetched asynchronously with an FQL query and
 * cached per contact id, so getFriendsStatuses has data only after requestFriendsStatuses
 * completes and fires onFacebookFriendStatusesDelivered. The feed dialog reports its outcome as a
 * FacebookPublishState, and the class's own observer handlers only log.
 */
package com.lanvino.common.controller.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.billing.EBillingType;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Utils;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of the facebook feature
 */
public class FacebookController extends RCtrlBase<IFacebookCtrlObserver, IFacebookCtrlActions> implements
		IFacebookCtrlActions, IFacebookCtrlObserver {
    private final String LOG_TAG = "FacebookController";

    private final int IMAGE_CACHE_SIZE = 10;

    private IController controller;
	private ISettingsCtrlActions settingsController;
    
    private Map<String, FacebookStatus> friendStatus;
    /**
     * Picture cache emptied by clearMemory.
     */
    private Map<String, Bitmap> friendPicture;

    /**
     * Status lists keyed by contact id, written by the request callback and read by
     * getFriendsStatuses; a non-empty response replaces the entry, and an empty one leaves the
     * previous list in place.
     */
    private Map<String, List<FacebookStatus>> statusesById;
    

    /**
     * Assigned in doLogin before the open finishes, so a non-null value does not mean open;
     * isLoggedIn also checks isOpened.
     */
    private Session session;

    private String packageName;
    
    /**
     * Either package being present makes isFacebookAppInstalledReal return true.
     */
    private final String[] PACKAGE_NAMES =
            new String[]
        {
            "com.facebook.android",
            "com.facebook.katana"
        };
    
    /**
     * Read permissions passed to the open request in doLogin; no publish permission is asked for
     * here.
     */
    private final String[] READ_PERMISSIONS =
        new String[] {
            "user_about_me",
            "user_status",
            "friends_about_me",
            "friends_status",
            "friends_online_presence",
            "read_stream"
        };

    public FacebookController(IController c) {
        this.controller = c;
        // The settings controller is read once from the supplied controller, so its settings
        // controller must already exist when this is constructed.
        this.settingsController = ((ISettingsCtrlActions) c.getSettingsCtrl().getEvents());
        this.friendStatus = new HashMap<String, FacebookStatus>();
        this.friendPicture = new HashMap<String, Bitmap>();
        this.statusesById = new HashMap<String, List<FacebookStatus>>();
        this.packageName = this.controller.getContext().getPackageName();
    }
    
    // drops the cached friend pictures
    public void clearMemory(){
    	friendPicture.clear();
    }

    public Session getSession() {
    	// Returns null whenever the feature setting is off, even if a session is open.
    	if (!isLoggedIn())
    		return null;
    	
    	return this.session;
    }

    /**
     * Asks PackageManager for each known package; NameNotFoundException means absent, and the
     * first package found ends the loop.
     */
    private boolean isFacebookAppInstalledReal(Context context){
    	boolean installed = false;
    	
    	for (String packageName : PACKAGE_NAMES) {
    		
    		PackageManager pm = context.getPackageManager();
    		try {
    			pm.getApplicationInfo(packageName,0);
    			installed = true;
    			break;
    		} catch (PackageManager.NameNotFoundException e) {
    			// continue
    		}
    	}
    	
    	return installed;
    }
    
    @Override
	public boolean isFacebookAppInstalled(Context context) {
    	// always reported as installed
    	return true;
    }

    @Override
    public boolean isLoggedIn() {
        // Example: setting on, session built but still opening, gives false.
        boolean returnFlag = this.settingsController.getBool(ESetting.FeatureFacebook) && (this.session != null)
                        && this.session.isOpened();
        return returnFlag;
    }

    @Override
    public void doLogout() {
    	doLogoutWithoutFiringEvent();
        this.fireOnFacebookLoginStateChanged();
    }
    
    /**
     * Clears the session without notifying observers; the field ends up null even when it was
     * already null.
     */
    public void doLogoutWithoutFiringEvent(){
        if (this.session != null) {
        	// The session is made active before its tokens are cleared, and the active session is
        	// reset afterward, so none outlives logout.
        	Session.setActiveSession(this.session);
        	this.session.closeAndClearTokenInformation();
        	this.session.close();
        	Session.setActiveSession(null);
        }
        this.session = null;
    }

    @Override
    public void doLogin(Activity activity) {
        // Does nothing when already logged in.
        if (!isLoggedIn()) {
            
        	Session.OpenRequest openRequest = new Session.OpenRequest(activity);
            if (openRequest != null) {
                openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                
				// Uses the installed app for single sign-on only when present; otherwise sign-on
				// goes through the SDK's own login screen.
				if (isFacebookAppInstalledReal(activity)) {
					openRequest.setLoginBehavior(SessionLoginBehavior.SSO_ONLY);
				} else {
					openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
				}
                
                openRequest.setPermissions(Arrays.asList(READ_PERMISSIONS));
                
                openRequest.setCallback(new Session.StatusCallback() {
                    @Override
					public void call(Session sess, SessionState state, Exception ex) {

                        // Only an opened session is stored and announced; a failure is just
                        // logged, so observers get no event when login fails.
                        if (sess.isOpened()) {
                            FacebookController.this.session = sess;
                            Session.setActiveSession(FacebookController.this.session);

                            FacebookController.this.fireOnFacebookLoginStateChanged();
                        } else if(ex != null) {
                            Log.e(LOG_TAG, LOG_TAG, ex);
                        }
                    }
                });
                
                // A fresh session is built and made active before openForRead; the callback above
                // later re-stores it once open.
                this.session = new Session.Builder(activity).build();
                Session.setActiveSession(this.session);
        		this.session.openForRead(openRequest);
            }
        }
        
    }

    @Override
    public void requestFriendsStatuses(final String contactId, int num) {
        if (isLoggedIn()) {
            // Caps the count: 20 becomes 15, while zero or negative values pass through unchanged.
            num = num > 15 ? 15 : num;
        	String fql = "SELECT message, time FROM status WHERE uid = " + contactId + " LIMIT " + String.valueOf(num);
            Bundle params = new Bundle();
            params.putString("q", fql);
            Request request = new Request(this.session, "/fql", params, HttpMethod.GET, new Request.Callback() {
                @Override
                public void onCompleted(Response response) {
	            	List<FacebookStatus> ret = new ArrayList<FacebookStatus>();
                	try {
	                    // A missing graph object, "data" array or field lands in the catch,
	                    // keeping whatever statuses were parsed before the failure.
	                    JSONObject jsonObject = response.getGraphObject().getInnerJSONObject();
	                    JSONArray array = jsonObject.getJSONArray("data");
	
	                    int counter = array.length();
	                    for (int i = 0; i < counter; i++) {
	                        JSONObject file = array.getJSONObject(i);
	                        String str = file.getString("message");
	                        String time = file.getString("time");
	                        // Blank or whitespace-only messages are skipped; kept ones are
	                        // trimmed.
	                        if (str == null || str.trim().length() == 0) {
	                        } else {
	                            ret.add(new FacebookStatus(str.trim(), time));
	                        }
	                    }
	                } catch (Exception e) {
	                	if (e != null)
	                		Log.e(LOG_TAG, e.getMessage(), e);
	                }
                	
                	// The delivered event fires even when nothing was cached or parsing failed, so
                	// observers must expect an unchanged or missing entry.
                	if (ret.size() > 0)
                		statusesById.put(contactId, ret);
    				fireOnFacebookFriendStatusesDelivered();
                }
            });
            // Runs asynchronously; the cache changes only after this method has returned.
            request.executeAsync();
        }
    }
    
    /**
     * 
     * This function returns a list of statuses for a specific user.
     * requestFriendsStatuses function must be called before, otherwise
     * this function will always return null.
     */
	@Override
	public List<FacebookStatus> getFriendsStatuses(String jidWithoutAddress) {

    	// Null when logged out, when the id is null, or when no non-empty response was cached for
    	// it.
    	if (isLoggedIn() && jidWithoutAddress != null)
    		return statusesById.get(jidWithoutAddress);
    	
    	return null;
    }
	
    @Override
    public void createPublishDialog(Activity activity) {
    	Bundle params = new Bundle();
    	
    	String appPlayStoreLink;
    	// The shared link is either a store URL resource used as is, or the play store URL
    	// resource with the app's package name appended.
    	if(BillingUtils.getBillingType() ==  EBillingType.Amazon){
    		appPlayStoreLink = Utils.getResourceString("tAmazonStoreUrl");
		} else {
			appPlayStoreLink = Utils.getResourceString("tGooglePlayUrl") + Utils.getPackageName();
		}
    	
    	params.putString("description", Utils.getResourceString("tSocialMediaShareFacebookText"));
    	params.putString("link", appPlayStoreLink);
    	
    	// The dialog result arrives later in the listener and is mapped to one of the four
    	// FacebookPublishState values.
    	WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity, this.getSession(), params)).setOnCompleteListener(
    	new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
					// a post id means the story was posted
					final String postId = values.getString("post_id");
					if (postId != null) {
						fireOnFacebookPublishCompleted(FacebookPublishState.SUCCESS);
					} else {
						// User clicked the Cancel button
						fireOnFacebookPublishCompleted(FacebookPublishState.CANCELLED);
					}
				} else if (error instanceof FacebookOperationCanceledException) {
					// User clicked the "x" button
					fireOnFacebookPublishCompleted(FacebookPublishState.CLOSED);
				} else {
					// any other error
					fireOnFacebookPublishCompleted(FacebookPublishState.ERROR);
				}
			}
		}).build();
    	feedDialog.show();
    }
    
    @Override
    public void shutDown() throws Throwable {
    }
    
    /**
     * Outcomes of the feed dialog, passed to onFacebookPublishCompleted.
     */
    public enum FacebookPublishState {
        SUCCESS,
        CANCELLED,
        CLOSED,
        ERROR
    }

    @Override
	public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> controller) {
    }

	@Override
	public IFacebookCtrlActions getEvents() {
		// The controller itself is its actions interface.
		return this;
	}

	@Override
	public void onFacebookLoginStateChanged() {
		Log.d(LOG_TAG, "Facebook Controller login state changed");
	}

	@Override
	public void onFacebookFriendStatusesDelivered() {
		Log.d(LOG_TAG, "Facebook Controller friend's statuses delivered");
	}

	@Override
	public void onFacebookPublishCompleted(FacebookPublishState state) {
		Log.d(LOG_TAG, "Facebook Controller Facebook Publish completed");
	}

	private void fireOnFacebookLoginStateChanged() {
        // Each fire helper hands notifyObserver an action that invokes one observer method.
        notifyObserver(new INotificationAction<IFacebookCtrlObserver>() {
            @Override
            public void execute(IFacebookCtrlObserver observer) {
                observer.onFacebookLoginStateChanged();
            }
        });
    }

	private void fireOnFacebookFriendStatusesDelivered() {
        notifyObserver(new INotificationAction<IFacebookCtrlObserver>() {
            @Override
            public void execute(IFacebookCtrlObserver observer) {
                observer.onFacebookFriendStatusesDelivered();
            }
        });
    }
	
	/**
	 * The state is final so the anonymous action can capture it.
	 */
	private void fireOnFacebookPublishCompleted(final FacebookPublishState state) {
        notifyObserver(new INotificationAction<IFacebookCtrlObserver>() {
            @Override
            public void execute(IFacebookCtrlObserver observer) {
                observer.onFacebookPublishCompleted(state);
            }
        });
    }
}
