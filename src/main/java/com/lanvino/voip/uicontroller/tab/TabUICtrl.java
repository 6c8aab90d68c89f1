/*
 * Connects tab-level UI actions to the main activity. It can bring the main activity to the
 * foreground with an intent started from the UI controller's context. It also fires
 * onMainActDestroyed to its observers, both when told the activity was destroyed and when the UI
 * controller shuts down.
 */
package com.lanvino.voip.uicontroller.tab;

import android.content.Intent;

import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class TabUICtrl extends SpecUICtrl<ITabUICtrlObserver, ITabUICtrlEvents, ITabUICtrlEvents.ETamUIState> implements IUIBaseType.Tab, ITabUICtrlEvents{

    /**
     * Supplies the Android Context used to build and start the intent.
     */
    private UIController mUiController;

    public TabUICtrl(UIController mUiController) {
        
        super();
        this.mUiController = mUiController;
    }

    /**
     * Bring MainActivity to Foreground
     * 
     */
    @Override
    public void bringMainActToForeground() {
        Intent intent = new Intent(mUiController.getContext(), MainActivity.class);

        // Needed because the intent is started from a context that may not be an Activity; Android
        // rejects such starts without FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        // Brings an existing MainActivity instance in the task to the front instead of creating a
        // second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        
        // Tags the intent with its source, including this instance's toString.
        intent.putExtra("EXTRA_INTENT_SOURCE", "TabUiCtrl#2 intSrcThis=" + this);
        
        mUiController.getContext().startActivity(intent);
    }

    @Override
    public ITabUICtrlEvents getUICtrlEvents()
    {
        return this;
    }
    @Override
    public void onUiCtrlShutDown()
    {
        // Shutdown goes through mainActDestroyed, so observers receive onMainActDestroyed then as
        // well.
        mainActDestroyed();
    }

    @Override
    public void mainActDestroyed() {
        Log.d("TabUiCtrl", "#3# TabUiCtrl::mainActDestroyed(): firing onMainActDestroyed()");
        
        fireOnMainActDestroyed();
    }

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> aRealCtrlInterface)
    {}
    
    void fireOnMainActDestroyed(){
        notifyObserver(new INotificationAction<ITabUICtrlObserver>(){

            @Override
            public void execute(ITabUICtrlObserver aObserver) {
               aObserver.onMainActDestroyed();             
            }});
    }    
}
