/*
 * Holds a single UI-level flag that says whether the account-template screen should be skipped,
 * reachable through this controller's events interface. It observes no controller, and its
 * shutdown hooks do nothing.
 */
package com.lanvino.voip.uicontroller.more_tab;

import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;

public class MoreTabUiController extends SpecUICtrl<IMoreTabUiCtrlObserver, IMoreTabUiCtrlEvents, IMoreTabUiCtrlEvents.EMoreTabUiCtrlState>
                                 implements IUIBaseType.MoreTab,
                                            IMoreTabUiCtrlEvents
{
	/**
	 * Reads false until setSkipAccTemplateScreen is called, since a boolean field defaults to
	 * false.
	 */
	private boolean mSkip;
	
	public MoreTabUiController()
	{
		super();
	}
	
	@Override
	public IMoreTabUiCtrlEvents getUICtrlEvents()
	{
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
	}

    @Override
    public void onRCShuttingDown(IRealCtrlBase<? extends IRealCtrlObserver, ?> realCtrlBase) {
    }

    @Override
	public void setSkipAccTemplateScreen(boolean skip)
	{
		mSkip = skip;
	}
	
	@Override
	public boolean getSkipAccTemplateScreen()
	{
		return mSkip;
	}
}
