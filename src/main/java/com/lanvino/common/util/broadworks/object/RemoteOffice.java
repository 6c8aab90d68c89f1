/*
 * Mutable bean for the remote office setting. The conversion reads it from and writes it to the
 * service document with the same two element names.
 */
package com.lanvino.common.util.broadworks.object;

import java.io.Serializable;

/**
 * The user's remote office: calls ring at another number (BroadWorks service RemoteOffice).
 */
public class RemoteOffice implements Serializable {
	private static final long serialVersionUID = 2303924573387275795L;

	private boolean active;
	/**
	 * Null when the document has no number; the writer then omits that element but still sends
	 * active.
	 */
	private String remoteOfficeNumber;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getRemoteOfficeNumber() {
		return remoteOfficeNumber;
	}

	public void setRemoteOfficeNumber(String remoteOfficeNumber) {
		this.remoteOfficeNumber = remoteOfficeNumber;
	}

	@Override
	public String toString() {
		return "RemoteOffice [" + "active=" + active + ", " + "remoteOfficeNumber=" + remoteOfficeNumber + "]";
	}

	@Override
	public RemoteOffice clone() {
		RemoteOffice copy = new RemoteOffice();
		copy.active = active;
		copy.remoteOfficeNumber = remoteOfficeNumber;
		return copy;
	}
}
