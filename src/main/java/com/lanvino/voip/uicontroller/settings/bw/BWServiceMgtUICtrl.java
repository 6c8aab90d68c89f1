/*
 * Gives the UI layer access to BroadWorks service settings (BroadWorks Anywhere, call forwarding,
 * do-not-disturb, remote office, simultaneous ring and enterprise calls) by forwarding each call
 * to the action interface of the core BroadWorks service-management controller. It is also an
 * observer of that controller and re-fires its data-changed and reload-finished callbacks to its
 * own UI observers. The constructor fetches the action interface and registers the observer, so
 * every forwarding method depends on it having run. getUICtrlEvents returns the instance itself,
 * so UI callers reach these methods through this class.
 */
package com.lanvino.voip.uicontroller.settings.bw;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlActions;
import com.lanvino.common.controller.settings.bw.IBWServiceMgtCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhere;
import com.lanvino.common.util.broadworks.object.BroadWorksAnywhereLocation;
import com.lanvino.common.util.broadworks.object.CallForwardingAlways;
import com.lanvino.common.util.broadworks.object.CallForwardingBusy;
import com.lanvino.common.util.broadworks.object.CallForwardingNoAnswer;
import com.lanvino.common.util.broadworks.object.DoNotDisturb;
import com.lanvino.common.util.broadworks.object.RemoteOffice;
import com.lanvino.common.util.broadworks.object.SimultaneousRingPersonal;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class BWServiceMgtUICtrl extends SpecUICtrl<IBWServiceMgtUICtrlObserver, IBWServiceMgtUICtrlActions, IBWServiceMgtUICtrlActions.EBWServiceMgtUIState> implements IBWServiceMgtCtrlObserver, IUIBaseType.BWServiceMgt, IBWServiceMgtUICtrlActions {

    /**
     * The core controller, kept from the constructor argument; the constructor uses it to reach
     * the BroadWorks service-management sub-controller.
     */
    private IController controller;
    /**
     * Action handle fetched once in the constructor; every getter, setter, create, delete and
     * reload method below forwards through it.
     */
    private IBWServiceMgtCtrlActions bwServiceMgtCtrlActions;

    public BWServiceMgtUICtrl(UIController aNotifier, IRealCtrlBase<IControllerObserver, IController> aControllerInterface) {
        // The cast assumes the passed controller interface also implements IController; any other
        // object makes the constructor throw ClassCastException.
        controller = (IController) aControllerInterface;
        // The UI state starts at eDefault, and nothing in this class changes it later.
        mState = EBWServiceMgtUIState.eDefault;
        bwServiceMgtCtrlActions = controller.getBWServiceMgtCtrl().getEvents();
        // Registering here is what lets onDataChanged and onReloadDataFinished below receive the
        // core controller's callbacks.
        controller.getBWServiceMgtCtrl().getObservable().attachObserver(this);
    }

    @Override
    public IBWServiceMgtUICtrlActions getUICtrlEvents() {
        return this;
    }

    @Override
    public void onUiCtrlShutDown() {
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrlInterface) {
    }

    @Override
    public void reloadAllBroadWorksData() {
        // Only starts the reload in the core controller; the finish comes back through
        // onReloadDataFinished and is relayed to UI observers.
        bwServiceMgtCtrlActions.reloadAllBroadWorksData();
    }

    @Override
    public BroadWorksAnywhere getBroadWorksAnywhere() {
        return bwServiceMgtCtrlActions.getBroadWorksAnywhere();
    }

    @Override
    public void setBroadWorksAnywhere(BroadWorksAnywhere aBroadWorksAnywhere) throws BroadWorksException {
        // Any BroadWorksException from the core controller reaches the UI caller unchanged; the
        // same holds for every setter, create, delete and call method here.
        bwServiceMgtCtrlActions.setBroadWorksAnywhere(aBroadWorksAnywhere);
    }

    @Override
    public void deleteBWBroadWorksAnywhereLocation(String aBroadWorksAnywhereLocationId) throws BroadWorksException {
        // The location id string is passed through without checks.
        bwServiceMgtCtrlActions.deleteBWBroadWorksAnywhereLocation(aBroadWorksAnywhereLocationId);
    }

    @Override
    public void createBWBroadWorksAnywhereLocation(BroadWorksAnywhereLocation aBroadWorksAnywhereLocation) throws BroadWorksException {
        bwServiceMgtCtrlActions.createBWBroadWorksAnywhereLocation(aBroadWorksAnywhereLocation);
    }

    @Override
    public CallForwardingAlways getCallForwardingAlways() {
        return bwServiceMgtCtrlActions.getCallForwardingAlways();
    }

    @Override
    public void setCallForwardingAlways(CallForwardingAlways aCallForwardingAlways) throws BroadWorksException {
        bwServiceMgtCtrlActions.setCallForwardingAlways(aCallForwardingAlways);
    }

    @Override
    public CallForwardingBusy getCallForwardingBusy() {
        return bwServiceMgtCtrlActions.getCallForwardingBusy();
    }

    @Override
    public void setCallForwardingBusy(CallForwardingBusy aCallForwardingBusy) throws BroadWorksException {
        bwServiceMgtCtrlActions.setCallForwardingBusy(aCallForwardingBusy);
    }

    @Override
    public CallForwardingNoAnswer getCallForwardingNoAnswer() {
        return bwServiceMgtCtrlActions.getCallForwardingNoAnswer();
    }

    @Override
    public void setCallForwardingNoAnswer(CallForwardingNoAnswer aCallForwardingNoAnswer) throws BroadWorksException {
        bwServiceMgtCtrlActions.setCallForwardingNoAnswer(aCallForwardingNoAnswer);
    }

    @Override
    public DoNotDisturb getDoNotDisturb() {
        return bwServiceMgtCtrlActions.getDoNotDisturb();
    }

    @Override
    public void setDoNotDisturb(DoNotDisturb aDoNotDisturb) throws BroadWorksException {
        bwServiceMgtCtrlActions.setDoNotDisturb(aDoNotDisturb);
    }

    @Override
    public RemoteOffice getRemoteOffice() {
        return bwServiceMgtCtrlActions.getRemoteOffice();
    }

    @Override
    public void setRemoteOffice(RemoteOffice aRemoteOffice) throws BroadWorksException {
        bwServiceMgtCtrlActions.setRemoteOffice(aRemoteOffice);
    }

    @Override
    public SimultaneousRingPersonal getSimultaneousRingPersonal() {
        return bwServiceMgtCtrlActions.getSimultaneousRingPersonal();
    }

    @Override
    public void setSimultaneousRingPersonal(SimultaneousRingPersonal aSimultaneousRingPersonal) throws BroadWorksException {
        bwServiceMgtCtrlActions.setSimultaneousRingPersonal(aSimultaneousRingPersonal);
    }

    @Override
    public void callEnterpriseNumber(String aEnterpriseNumber) throws BroadWorksException {
        // The number is handed to the core controller as given, with no formatting or validation
        // here.
        bwServiceMgtCtrlActions.callEnterpriseNumber(aEnterpriseNumber);
    }

    @Override
    public void onDataChanged() {
        // Callback from the core controller, passed on to this class's own observers.
        fireOnDataChanged();
    }

    private void fireOnDataChanged() {
        // Wraps the callback in an INotificationAction whose execute calls onDataChanged on the
        // observer that notifyObserver passes in.
        notifyObserver(new INotificationAction<IBWServiceMgtUICtrlObserver>() {
            @Override
            public void execute(IBWServiceMgtUICtrlObserver aObserver) {
                aObserver.onDataChanged();
            }
        });
    }

    private void fireOnReloadDataFinished() {
        notifyObserver(new INotificationAction<IBWServiceMgtUICtrlObserver>() {
            @Override
            public void execute(IBWServiceMgtUICtrlObserver aObserver) {
                aObserver.onReloadDataFinished();
            }
        });
    }

    @Override
    public void onReloadDataFinished() {
        // Reload completion from the core controller, relayed to UI observers through the same
        // notifyObserver pattern as data changes.
        fireOnReloadDataFinished();
    }
}
