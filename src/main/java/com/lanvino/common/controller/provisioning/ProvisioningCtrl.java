package com.lanvino.common.controller.provisioning;

import com.lanvino.common.uicf.RCtrlBase;

/**
 * The provisioning controller: the observable of the provisioning login state, which the
 * controllers that load server data (the BroadWorks call log) observe.
 */
public class ProvisioningCtrl extends RCtrlBase<IProvisioningCtrlObserver, IProvisioningCtrlActions> implements IProvisioningCtrlActions {

	@Override
	public IProvisioningCtrlActions getEvents() {
		return this;
	}

	@Override
	public void shutDown() {
	}
}
