/*
 * Drives the enterprise provisioning screens from native provisioning events. The singleton sets
 * up a native peer once, when it is constructed. Progress values become progress messages, and
 * provisioning errors become either a localized failure result or a call to an active
 * ProvisionErrorHandler. The instruction stored by setOpenInstruction later decides, in
 * acknowledgeProvisionFailure, whether to start the policy manager, open delegate selection or
 * reopen the provision screen. Every screen change goes through the UIStateManager singleton.
 */
package com.solmetro.gd.ndkproxy.ui;

import android.content.res.Resources;

import com.solmetro.gd.ndkproxy.EpmStatus;
import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.ndkproxy.NativeExecutionHandler;
import com.solmetro.gd.ndkproxy.net.NetworkStateMonitor;
import com.solmetro.gd.provision.ProvisionErrorHandler;
import com.solmetro.gd.service.ui.UIStateManager;
import com.solmetro.gd.service.ui.ViewController;
import com.solmetro.gd.ui.ProgressDialogController;
import com.solmetro.gd.utils.Localization;
import com.solmetro.gd.utils.UiMessage;

public class GDEnterpriseProvisionUI implements ViewController {
    
    @Override
    public void setOpenInstruction(UiMessage.ScreenMessage instruction) {
        // The cast accepts only a ProvisionProgressScreenMessage; any other ScreenMessage subtype
        // throws ClassCastException here.
        this.openInstruction =  (UiMessage.ProvisionProgressScreenMessage) instruction;
    }
   
    private final Resources                         resources = Resources.getSystem();
    private UiMessage.ProvisionProgressScreenMessage openInstruction = null;

    private static GDEnterpriseProvisionUI instance = null;

    /**
     * ndkInit runs under the shared native lock, so it can't overlap other native calls that take
     * the same lock. A failure is only logged, so the singleton still exists without a working
     * native peer.
     */
    private GDEnterpriseProvisionUI()
    {
        try {
            GDLog.log(16, "GDEnterpriseProvisionUI: Attempting to initialize C++ peer\n");
            synchronized (NativeExecutionHandler.nativeLock) {
                ndkInit();
            }
        } catch (Exception ex) {
            GDLog.logException(12, "GDEnterpriseProvisionUI: Cannot initialize C++ peer", ex);
        }
    }
    
    /**
     * The instance is never reset, so the constructor and its native initialization run at most
     * once per process.
     */
    public static synchronized GDEnterpriseProvisionUI getInstance()
    {   
        if (instance == null) {
            instance = new GDEnterpriseProvisionUI();
        }
        return instance;
    }
 
    
    native void ndkInit();

    /**
     * Dismisses the progress dialog first and then asks the UI state manager to close the current
     * view.
     */
    public void dismissProgressView() {
        GDLog.log(16, "GDEnterpriseProvisionUI.dismissProgressView()\n");
        ProgressDialogController.getInstance().dismiss();
        final UIStateManager manager = 
            UIStateManager.getInstance();
        final UiMessage.ScreenChangeMessage screen = 
            new UiMessage.ScreenChangeMessage(UiMessage.UiScreen.UI_SCREEN_PROVISION_PROGRESS);
        manager.closeView();
    }
    
    public void updateProgress(final int progress) {
        GDLog.log(16, "GDEnterpriseProvisionUI.updateProvisionUI(" + progress + ")\n");
        // A progress value with no matching message yields null and is skipped, so no UI update is
        // dispatched for it.
        final UiMessage.ProvisionProgressMessage message = EpmStatus.toProgressMessage(progress);
        if (message != null) {
            UIStateManager.getInstance().dispatch(message); 
        }
    }
    
    public void processUIOnProvisionError(int errorCode, int errorDetails){
        GDLog.log(16, "GDEnterpriseProvisionUI.processUIOnProvisionError("+errorCode+")\n");

        ProvisionErrorHandler handler = ProvisionErrorHandler.getInstance();
        // With no handler, or with one that is inactive, this class builds and dispatches the
        // failure result itself. Otherwise the raw codes are passed to the handler and nothing is
        // dispatched here.
        if (handler==null || !handler.isActive()) {
            final UiMessage.OperationResultMessage result;
            // The network check comes first, so with no network the user sees "Network Required"
            // whatever the error codes are.
            if(!NetworkStateMonitor.getInstance().isNetworkAvailable()){
                result = new UiMessage.OperationResultMessage(UiMessage.UiEvent.UI_PROVISION_PROGRESS_RESULT, 
                    Localization.getString("Set-up failed"),
                    Localization.getString("Network Required"));            
            }
            else{
                // The status decoded from errorDetails is only consulted when errorCode matches
                // none of the explicit cases below.
                EpmStatus status = EpmStatus.fromValue(errorDetails);
                String errMsg;
                // For example, errorCode 14 gives "Provisioning Denied" regardless of
                // errorDetails. An unlisted code whose details decode to
                // EPM_STATUS_PROV_DATA_REQUEST gives "Data Request Failed".
                switch (errorCode) {
                    case 14:
                    case 262146:
                        errMsg = "Provisioning Denied";
                        break;
                    case 16711691:
                        errMsg = "Policy Exchange failed";
                        break;
                    case 16711681: 
                        errMsg = "NOC Activation failed";
                        break;
                    default:
                        // This is a switch on an enum, so a null status from fromValue would throw
                        // NullPointerException.
                        switch (status) {
                            case EPM_STATUS_PROV_DATA_REQUEST:
                                errMsg = "Data Request Failed";
                                break;
                            case EPM_STATUS_PROV_NEGOTIATE_REQUEST:
                                errMsg = "Negotiating Request Failed";
                                break;
                            case EPM_STATUS_PROV_START_PUSH_CHANNEL:
                                errMsg = "Starting Push Channel Failed";
                                break;
                            case EPM_STATUS_PROV_CHECK_FOR_NEM:
                            case EPM_STATUS_PROV_ENTERPRISE_NOC:
                            case EPM_STATUS_WAIT_FOR_NOC_CONNECTION:
                                errMsg = "NOC Provisining Failed";
                                break;
                            default:
                                errMsg = "Provisioning with enterprise failed";
                                break;
                        }
                        break;
                }
                // errMsg is passed to Localization.getString as a key, so these English strings
                // are lookup keys as well as fallback text.
                result = new UiMessage.OperationResultMessage(UiMessage.UiEvent.UI_PROVISION_PROGRESS_RESULT, 
                    Localization.getString("Set-up failed"),
                    Localization.getString(errMsg));                    
            }
            UIStateManager.getInstance().dispatch(result);
        } else {
            handler.handleProvisionError(errorCode, errorDetails);
        }
    }      
        
    public void acknowledgeProvisionFailure() {
        // openInstruction is dereferenced unchecked, so setOpenInstruction must have been called
        // before this method. showDetails wins over autoStart: if both are true, the policy
        // manager starts and delegate selection is not opened.
        if(openInstruction.showDetails){
            GDLog.log(16, "******* GDEnterpriseProvisionUI: openedDirectly="+openInstruction.showDetails+", isActivationDelegateFlow="+openInstruction.autoStart+", so starting policy manager\n");
            startPolicyManager();
        }
        else if(openInstruction.autoStart){
            GDLog.log(16, "******* GDEnterpriseProvisionUI: isActivationDelegateFlow=true, for easy activation, showing activationDelegate UI now.\n");
            UiMessage.ScreenMessage sm=new UiMessage.ScreenMessage(UiMessage.UiScreen.UI_SCREEN_ACTIVATION_DELEGATION_SELECTION);
            UIStateManager.getInstance().openView(sm);
        }
        else{
            GDLog.log(16, "******* GDEnterpriseProvisionUI: openedDirectly=false, re-opening provision view\n");
            // The new message copies screenId, and copies allowCancel into allowBack, so the
            // reopened provision screen keeps the same screen and back behaviour as the one that
            // opened progress.
            UiMessage.ProvisionScreenMessage openProvisionMsg=new UiMessage.ProvisionScreenMessage(false, false);
            openProvisionMsg.screenId=openInstruction.screenId;
            openProvisionMsg.allowBack=openInstruction.allowCancel;
            UIStateManager.getInstance().dispatch(openProvisionMsg);
        }
    }
    
    static native void startPolicyManager();

}
