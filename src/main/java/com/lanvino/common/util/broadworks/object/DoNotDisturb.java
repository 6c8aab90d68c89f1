/*
 * Mutable bean for do-not-disturb: two flags that the conversion reads from and writes to the
 * service document.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * The user's do-not-disturb (BroadWorks service DoNotDisturb).
 */
public class DoNotDisturb implements Serializable {
	private static final long serialVersionUID = 8521066326959949186L;

	private boolean active;
	/**
	 * Written back even when false, since the writer always sends both flags.
	 */
	private boolean ringSplash;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isRingSplash() {
		return ringSplash;
	}

	public void setRingSplash(boolean ringSplash) {
		this.ringSplash = ringSplash;
	}

	@Override
	public String toString() {
		return "DoNotDisturb [" + "active=" + active + ", " + "ringSplash=" + ringSplash + "]";
	}

	@Override
	public DoNotDisturb clone() {
		DoNotDisturb copy = new DoNotDisturb();
		copy.active = active;
		copy.ringSplash = ringSplash;
		return copy;
	}
}
