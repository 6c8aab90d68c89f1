/*
 * Lets an object report whether it can handle an Intent, given its source and component.
 */
package com.solmetro.gt.delegation;

import android.content.ComponentName;
import android.content.Intent;

public interface IntentHandler
{
	public boolean canHandleIntent( Intent intent, boolean fromBackgroundApp, ComponentName type );
}
