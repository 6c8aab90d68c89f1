package com.lanvino.common.controller.analytics;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.analytics.generic.GenericAnalyticsController;
import com.lanvino.common.controller.analytics.rogers.RogersAnalyticsController;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Utils;

/**
 * This class is analytics controller wrapper, which determine if Rogers or 
 * Generic analytics is needed, and delegates the work to the current selected controller.
 */
public class AnalyticsController extends RCtrlBase<IAnalyticsCtrlObserver, IAnalyticsCtrlActions> implements IAnalyticsCtrlActions 
{ 
	boolean isRogersBrand = false;
	IController mController;
	ISettingsCtrlActions mSettingsCtrl;
	IAnalyticsCtrlActions mRegisteredAnalyticsCtrl;
	
	public AnalyticsController(IController controller)
	{
		super();
		mController = controller;
		mSettingsCtrl = (ISettingsCtrlActions)mController.getSettingsCtrl().getEvents();
		// The brand is checked once, by substring match on the brand name. The delegate chosen
		// here is used for the lifetime of this wrapper.
		isRogersBrand = Utils.getBrandName().contains("Rogers"); //TODO: this is hard-coded, to check for the brand name and we should change this to a normal member of Product.
		if (isRogersBrand)
		{
			mRegisteredAnalyticsCtrl = new RogersAnalyticsController(mController);
		}
		else
		{
			mRegisteredAnalyticsCtrl = new GenericAnalyticsController(mController);
		}
	}
	
	@Override
	public void shutDown() throws Throwable
	{
	}
	
	@Override
	public IAnalyticsCtrlActions getEvents() 
	{
		// Returns itself, so every action call goes through this wrapper and on to the chosen
		// delegate.
		return this;
	}
	
	@Override
	/**
	 * call collectAnalyticsData on the registered analytics collector
	 */
	public void collectAnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents evt)
	{
		// Forwards unchanged. This wrapper does no filtering or queuing of events.
		mRegisteredAnalyticsCtrl.collectAnalyticsData(evt);
	}

	@Override
	/**
	 * call collectAnalyticsData on the registered analytics collector
	 */
	public void collectAnalyticsData(AnalyticsData data) 
	{
		mRegisteredAnalyticsCtrl.collectAnalyticsData(data);
	}
}
