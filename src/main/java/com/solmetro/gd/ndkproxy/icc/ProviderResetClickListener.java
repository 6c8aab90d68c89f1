/*
 * Dialog click handler that, on any click, cancels the callback held by the
 * ActivationDelegationProvider.
 */
package com.solmetro.gd.ndkproxy.icc;

import android.content.DialogInterface;

/** package */ final class ProviderResetClickListener implements DialogInterface.OnClickListener { 
	final ActivationDelegationProvider provider;
	
	ProviderResetClickListener(ActivationDelegationProvider provider) {
		this.provider = provider;
	}

	@Override 
	public final void onClick(DialogInterface dialog, int which) {
		provider.callback.cancel();
	} 

}
