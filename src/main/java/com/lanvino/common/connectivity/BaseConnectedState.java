package com.lanvino.common.connectivity;

/**
 * A state with a data connection: it learns its IP address and interface name when entered.
 */
abstract class BaseConnectedState extends BaseConnectivityState implements ConnectivityController.INetworkParams {
	protected String mIpAddr;
	protected String mIfcName;

	@Override
	public boolean onEnter() {
		super.onEnter();
		updateNetworkParams();
		return true;
	}

	@Override
	public void setIPAddress(String ipAddr) {
		mIpAddr = ipAddr;
	}

	@Override
	public void setNetworkIfcName(String ifcName) {
		mIfcName = ifcName;
	}

	protected abstract void updateNetworkParams();
}
