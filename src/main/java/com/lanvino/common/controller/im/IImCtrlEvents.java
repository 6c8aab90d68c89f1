package com.lanvino.common.controller.im;

/**
 * Actions of the IM controller.
 */
public interface IImCtrlEvents {

	/**
	 * An IM address split at its first "@" into the user part (Address, without a URI scheme)
	 * and the domain (empty when there is none).
	 */
	public static class SplittedAddress {
		public String Address;
		public String Domain;

		public SplittedAddress(String address) {
			String user = address;
			int scheme = user.indexOf(':');
			if (scheme >= 0 && scheme < user.indexOf('@'))
				user = user.substring(scheme + 1);
			int at = user.indexOf('@');
			Address = (at >= 0) ? user.substring(0, at) : user;
			Domain = (at >= 0) ? user.substring(at + 1) : "";
		}

		public boolean hasDomain() {
			return Domain.length() > 0;
		}
	}
}
