/*
 * Delivers onAuthorized to the owning DelayedAuthorizer's activity, cast to GDStateListener, when
 * run.
 */
package com.solmetro.gd.utils;

import com.solmetro.gd.GDStateListener;

final class AuthorizeTask implements Runnable {
	final DelayedAuthorizer owner;

	AuthorizeTask(DelayedAuthorizer owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		((GDStateListener) owner.activity).onAuthorized();
	}
}
