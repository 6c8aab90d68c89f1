/*
 * Reads the application id and version from GDAndroid and the app's display label from the package
 * manager. It sends these, with the current enterprise activation info and the request's delegate
 * address and payload, to the activation delegate client. If the package lookup or the service
 * call throws, the exception is caught and the method returns normally, reporting nothing to the
 * caller.
 */
package com.solmetro.gd.ndkproxy.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.solmetro.gd.GDAndroid;
import com.solmetro.gd.icc.GDServiceException;
import com.solmetro.gd.icc.activation.ActivationDelegateClient;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.enterprise.GDEActivationManager;
import com.solmetro.gd.service.activation.ActivationDelegateRequest;
import com.solmetro.gd.service.ui.ViewController;
import com.solmetro.gd.utils.UiMessage;

public final class ActivationRequestSender implements ViewController {
    @Override
    public final void setOpenInstruction(UiMessage.ScreenMessage instruction) {
    
    }

    private static ActivationRequestSender instance = null;
    
    /**
     * Creates the instance lazily; because the method is synchronized, concurrent first callers
     * share one object.
     */
    public static synchronized ActivationRequestSender getInstance()
    {
        if (instance == null) {
            instance = new ActivationRequestSender();
        }
        return instance;
    }

    public static void sendActivationRequest(ActivationDelegateRequest d) {
        try {
            String appId=GDAndroid.getInstance().getApplicationId();
            String appVersion=GDAndroid.getInstance().getAppVersion();
            PackageManager pm=d.context.getPackageManager();
            PackageInfo pInfo=pm.getPackageInfo(d.context.getPackageName(), 0);
            // The label comes from the request's own context, so it is the name shown for the
            // package that made the request.
            String appLabel=(String)pInfo.applicationInfo.loadLabel(pm);
            
            GDLog.log(16, "GDActivationDelegateView.: calling sendActivationRequest: \n");
            // The enterprise activation info is read at send time, so the delegate receives
            // whatever state the activation manager holds at that moment.
            ActivationDelegateClient.getInstance(d.context).sendActivationRequest(d.delegateAddress, appId, appLabel, appVersion, GDEActivationManager.getInstance().getActivationInfo(), d.payload);
        }
        catch (GDServiceException e){
        }
        catch (PackageManager.NameNotFoundException e){
        }                
    }
    

}
