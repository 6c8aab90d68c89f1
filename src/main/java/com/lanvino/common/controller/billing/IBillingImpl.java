/*
 * Contract for a store-specific billing backend: create starts it with the listener that receives
 * purchase and support callbacks, and destroy stops it.
 */
package com.lanvino.common.controller.billing;

import android.content.Context;
import android.content.Intent;

import com.lanvino.common.controller.settings.ISettingsCtrlActions;

public interface IBillingImpl {

	public abstract void create(Context context, ISettingsCtrlActions settingsCtrl, IBillingImplListener listener);

	public abstract void destroy();

	public abstract void purchase(EBillingItem item, Context context);

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data);

}
