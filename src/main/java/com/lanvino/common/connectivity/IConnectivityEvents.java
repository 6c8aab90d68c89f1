package com.lanvino.common.connectivity;

public interface IConnectivityEvents {

	/**
	 * Kind of mobile data network.
	 */
	public enum ECellType {
		eNone,
		eCdma,
		e1RxTT,
		e2G,
		e2_5G,
		e3G,
		e3_5G,
		e3_75G,
		e4G,
		eEvDo0,
		eEvDoA
	}
}
