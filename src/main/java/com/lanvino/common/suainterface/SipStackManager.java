/*
 * Keeps one shared SIP stack manager that ties the controller, settings and accounts interfaces to
 * the registration, call, MWI and sound managers. init stores the interfaces and creates each
 * manager only if it is not yet set, and getCallManger and getSoundMgr also create theirs on
 * demand. shutdown tears down only the registration manager and drops the controller;
 * destroyInstance runs it and clears the instance, so the next getInstance builds a new one.
 */
package com.lanvino.common.suainterface;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class SipStackManager implements ISipStackManager
{

    static {Utils.loadCPLibraries();}

    private static SipStackManager mInstance            = null;
    private IController mController           = null;
    private ISettingsCtrlActions mSettingsCtrl        = null;
    private IAccountsCtrlActions mAccountsCtrl        = null;
    private RegistrationManager mRegManager         = null;
    private CallManager mCallManager          = null;
    private MwiManager mMwiManager          = null;
    private SoundManager mSoundManager        = null;

    /**
     * Builds the instance on the first call; later calls return the same object until
     * destroyInstance clears it.
     */
    public static ISipStackManager getInstance() 
    {
        if (mInstance == null)
        {
            mInstance = new SipStackManager();
        }
        return mInstance;
    }

    public static void destroyInstance()
    {
        if(mInstance != null) 
        {
            mInstance.shutdown();            
            mInstance = null;
        }
    }

    private SipStackManager() { }

    /**
     * Calling init again replaces the stored interfaces but keeps any managers already created, so
     * the registration and sound managers keep the interfaces they were first given.
     */
    @Override
    public void init(IController controller, ISettingsCtrlActions settingsCtrl, IAccountsCtrlActions accountCtrl) throws StackInitException
    {
        Log.i("SipStackManager", "init()");
        mController = controller;
        mSettingsCtrl = settingsCtrl;
        mAccountsCtrl = accountCtrl;
        
        if (mCallManager == null)
        {
            mCallManager = CallManager.getInstance();
        }
        if (mRegManager == null)
        {
            mRegManager = RegistrationManager.getInstance(controller, settingsCtrl, mAccountsCtrl); 
        }
        if (mMwiManager == null)
        {
            mMwiManager = MwiManager.getInstance();
        }
        if (mSoundManager == null)
        {
            mSoundManager = new SoundManager(mSettingsCtrl, mController);
        }
        
    }

    /**
     * Expects init to have run, since mRegManager is used without a null check; the call, MWI and
     * sound managers stay set after this.
     */
    public boolean shutdown() 
    {
        Log.i("SipStackManager", "shutdown()");
        
        mRegManager.shutDown();
        mRegManager.destroy();
        mRegManager = null;
        
        mController = null;
        
        return true;
    }

    public ICallManager getCallManger()
    {
        if(mCallManager == null) 
        {
            mCallManager = CallManager.getInstance();
        }
        return mCallManager;
    }

    public SoundManager getSoundMgr()
    {
        if (mSoundManager == null)
        {
            mSoundManager = new SoundManager(mSettingsCtrl, mController);
        }
        return mSoundManager;
    }
}
