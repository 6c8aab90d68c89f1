package com.lanvino.common.controller.accounts;

/**
 * Registration state of an account. The tag carries the details of the last change of that state,
 * e.g. the TLS certificate error of a failed registration.
 */
public enum EAccountStatus {
	Disabled,
	TryingToRegister,
	Registered,
	RegistrationFailed,
	Unregistered,
	Deregistered;

	private Object mTag;

	public boolean isRegistered() {
		return this == Registered;
	}

	public boolean isEnabled() {
		return this != Disabled;
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}
}
